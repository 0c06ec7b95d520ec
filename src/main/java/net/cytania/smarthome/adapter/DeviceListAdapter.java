/*
 * Shows the auto-bed entries of a CameraConnection as list rows and turns taps on their buttons
 * into device commands. getCount and getItem read data.autoBedItems. When the live view's control
 * button value is 5 and its selected token is not negative, they keep only frames with that token;
 * otherwise they use the whole list. getView binds a row and stores the frame id in each button's
 * tag. One shared click listener reads that id back, finds the frame again and checks privileges,
 * then sends a 20-byte payload with command 154, opens the timer editor, or passes offline nodes
 * to the live view.
 */
package net.cytania.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingSwitchEdit;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class DeviceListAdapter extends BaseAdapter {
    private Context context = null;
    private ActivityLiveView_v3 liveView = null;
    private LayoutInflater inflater = null;

    /**
     * Source of autoBedItems and the command channel; when it is null the adapter reports no rows,
     * getItem returns null and clicks do nothing.
     */
    private CameraConnection data = null;

    public DeviceListAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection data) {
        this.context = context;
        this.liveView = liveView;
        this.data = data;
        inflater =  LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (data == null) { return 0; }

        // Filtered mode counts only frames whose token equals the selected token, e.g. tokens [3,
        // 5, 3] with token 3 selected give 2. getItem must use the same test so that positions
        // line up with this count.
        if (liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0) {
            //情景模式
            int count = 0;
            for (CommandFrame cf : data.autoBedItems) {
                if (cf.getToken() == liveView.getSelectedToken()) {
                    count ++;
                }
            }
            return count;
        }

        return data.autoBedItems.size();
    }

    @Override
    public Object getItem(int i) {
        if (data == null) { return null; }

        // Counts only matching frames, so position i maps to the i-th match: with tokens [3, 5, 3]
        // and token 3 selected, getItem(1) returns the third frame. A position past the last match
        // gives null.
        if (liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0) {
            int index = 0;
            //情景模式
            for (CommandFrame cf : data.autoBedItems) {
                if (cf.getToken() == liveView.getSelectedToken()) {
                    if (index == i) {
                        return cf;
                    }
                    index++;
                }
            }

            return null;
        }

        return data.autoBedItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        DeviceViewHolder holder = null;
        final CommandFrame cf = (CommandFrame) getItem(i);

        // Views, typefaces and listeners are set up only when a row is inflated. A recycled row
        // already carries its holder in its tag and the shared listener. That listener keeps no
        // per-row state, because the id travels in the button tags.
        if(view == null){
            view = inflater.inflate(R.layout.auto_bed, null);
            holder = new DeviceViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (TextView) view.findViewById(R.id.tv_icon);
            holder.icon.setTypeface(ActivityMain.cytaniaTypeface);

            holder.openButton = (TextView) view.findViewById(R.id.tv_open);
            holder.openButton.setTypeface(ActivityMain.cytaniaTypeface);
            holder.closeButton = (TextView) view.findViewById(R.id.tv_close);
            holder.closeButton.setTypeface(ActivityMain.cytaniaTypeface);
            holder.signalIcon = (ImageView) view.findViewById(R.id.item_icon_signal);
            holder.timeIcon = (ImageView) view.findViewById(R.id.item_icon_time);
            holder.openButton.setOnClickListener(clickListener);
            holder.closeButton.setOnClickListener(clickListener);
            holder.timeIcon.setOnClickListener(clickListener);
            view.setTag(holder);

        }else{
            holder = (DeviceViewHolder) view.getTag();
        }

        view.getLayoutParams();
        float size = 0.0f;
        // Picks a pixel text size for the button glyphs from the screen width: below 720 gives
        // 50px, 720 to 1079 gives 70px (e.g. width 800), and 1080 or more gives 100px.
        if (ActivityMain.screenWidth < 720) {
            size = 50.0f;
        } else if (ActivityMain.screenWidth < 1080) {
            size = 70.0f;
        } else {
            size = 100.0f;
        }
        holder.openButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        holder.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        holder.name.setText(cf.getName());

        view.setTag(holder);
        // The id tags are rewritten on every bind because a recycled row may have shown another
        // frame; clickListener relies on them to find the frame.
        holder.openButton.setTag(R.id.tag_dev_id, cf.getId());
        holder.openButton.setTypeface(ActivityMain.cytaniaTypeface);
        holder.closeButton.setTag(R.id.tag_dev_id, cf.getId());
        holder.closeButton.setTypeface(ActivityMain.cytaniaTypeface);
        holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
        holder.timeIcon.setTag(R.id.tag_dev_id, cf.getId());

        // extA selects the signal drawable. 0, 100 and 101 show wifi_00, 1 to 3 show wifi_20,
        // wifi_40 and wifi_80, and any other value shows wifi_full.
        switch (cf.getExtA()) {
            case 0: //没网络
                holder.signalIcon.setImageResource(R.drawable.wifi_00);
                break;
            case 100: //表示无线路由和无线节点断开链接
            case 101: {//表示无线路由和无线节点断开为2MAC链接
                holder.signalIcon.setImageResource(R.drawable.wifi_00);
            }
            break;
            case 1: //信号差
                holder.signalIcon.setImageResource(R.drawable.wifi_20);
                break;
            case 2: //信号中
                holder.signalIcon.setImageResource(R.drawable.wifi_40);
                break;
            case 3: //信号好
                holder.signalIcon.setImageResource(R.drawable.wifi_80);
                break;
            default:
                holder.signalIcon.setImageResource(R.drawable.wifi_full);
                break;
        }

        return view;
    }
    /**
     * Shared by the open, close and timer views of every row; it works only through the
     * R.id.tag_dev_id tag set in getView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer devId = (Integer) v.getTag(R.id.tag_dev_id);
            if (data == null) { return; }
            // Every action first needs hasPrivilege(data, 2); the timer action also needs
            // hasPrivilege(data, 1) further down.
            if (!liveView.hasPrivilege(data, 2)) {
                DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                return;
            }

            v.playSoundEffect(SoundEffectConstants.CLICK);

            CommandFrame cf = null;
            // Looks the frame up again by id rather than by row position, so a tap still finds its
            // frame after the list changes; an id that is no longer present ends the click.
            for (CommandFrame cfs : data.autoBedItems) {
                if (cfs.getId() == devId) {
                    cf = cfs;
                    break;
                }
            }
            if (cf == null) {return;}

            // The same extA values drawn as wifi_00 in getView; such taps go to
            // handleOfflineDevice and send no command.
            if (cf.getExtA() == 100 || cf.getExtA() == 101) {
                //节点表示已经关机或者断开连接情况
                liveView.handleOfflineDevice(cf.getId());
                return;
            }

            // Payload layout: 4 bytes of device id, 1 command byte (1 open, 2 close), three zero
            // bytes, then twelve bytes of 1. That makes 4 + 1 + 3 + 12 = 20 bytes, the buffer's
            // initial capacity.
            ByteArrayBuffer baf = new ByteArrayBuffer(20);
            byte[] tValue = {0};
            byte[] fValue = {1};
            byte[] openValue = {1};
            byte[] closeValue = {2};


            baf.append(ByteUtils.intToBytes(devId), 0, 4); //设备ID
            switch (v.getId()) {

                case R.id.tv_open: {
                    ActivityMain.vibrator.vibrate(150);

                    baf.append(openValue, 0, 1); //开关命令
                    baf.append(tValue, 0, 1);//发送命令类型
                    baf.append(tValue, 0, 1);
                    baf.append(tValue, 0, 1);
                    // Passes 1 to the frame's applyFlagWord, matching the open command byte,
                    // before anything is sent.
                    cf.applyFlagWord((short) 1);
                } break;
                case R.id.tv_close: {
                    ActivityMain.vibrator.vibrate(150);
                    baf.append(closeValue, 0, 1); //开关命令
                    baf.append(tValue, 0, 1); //发送命令类型 default
                    baf.append(tValue, 0, 1);
                    baf.append(tValue, 0, 1);
                    cf.applyFlagWord((short) 2);
                } break;
                case R.id.item_icon_time: {
                    //打开定时器设置
                    if (!liveView.hasPrivilege(data, 1)) {
                        DialogHelper.showMessage(context, context.getText(R.string.tips),
                                context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                        return;
                    }
                    // The frame travels as an extra, and the result returns to liveView under
                    // request code 10. This case returns, so the payload built so far is dropped
                    // unsent.
                    Intent intent = new Intent(context, IPCSettingSwitchEdit.class);
                    intent.putExtra("intent_smartdevice_object", cf);
                    //启动窗口
                    liveView.startActivityForResult(intent, 10);
                } return;
                default:
                    // Any other view id sends nothing.
                    return;
            }

            for (int z = 0; z < 12; z ++) {
                baf.append(fValue, 0, 1); //无用
            }

            // toByteArray is called twice, once for the data and once for its length; both
            // describe the same 20 bytes.
            data.sendCommand(154, baf.toByteArray(), baf.toByteArray().length);
            return;
        }
    };

    public final class DeviceViewHolder{
        public TextView name;
        public TextView icon;
        public TextView openButton;
        public TextView closeButton;
        public ImageView signalIcon;
        public ImageView timeIcon;
    }
}
