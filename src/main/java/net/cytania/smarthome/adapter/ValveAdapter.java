package net.cytania.smarthome.adapter;

import android.content.Context;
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
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

/** The valves of the gateway (device list kind 12): open (1) and close (2), as the valve screen sends them. */
public class ValveAdapter extends BaseAdapter {
    private Context context = null;
    private ActivityLiveView_v3 liveView = null;
    private LayoutInflater inflater = null;

    private CameraConnection data = null;

    public ValveAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection data) {
        this.context = context;
        this.liveView = liveView;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (data == null) { return 0; }

        if (liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0) {
            int count = 0;
            for (CommandFrame cf : data.valveItems) {
                if (cf.getToken() == liveView.getSelectedToken()) {
                    count ++;
                }
            }
            return count;
        }

        return data.valveItems.size();
    }

    @Override
    public Object getItem(int i) {
        if (data == null) { return null; }

        if (liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0) {
            int index = 0;
            for (CommandFrame cf : data.valveItems) {
                if (cf.getToken() == liveView.getSelectedToken()) {
                    if (index == i) {
                        return cf;
                    }
                    index++;
                }
            }

            return null;
        }

        return data.valveItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        ValveViewHolder holder = null;
        final CommandFrame cf = (CommandFrame) getItem(i);

        if (view == null) {
            view = inflater.inflate(R.layout.auto_bed, null);
            holder = new ValveViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (TextView) view.findViewById(R.id.tv_icon);
            holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
            holder.icon.setText(R.string.ifont_lv_switch_valve);
            holder.openButton = (TextView) view.findViewById(R.id.tv_open);
            holder.openButton.setText(R.string.btn_open);
            holder.closeButton = (TextView) view.findViewById(R.id.tv_close);
            holder.closeButton.setText(R.string.btn_close);
            holder.signalIcon = (ImageView) view.findViewById(R.id.item_icon_signal);
            view.findViewById(R.id.item_icon_time).setVisibility(View.GONE);
            holder.openButton.setOnClickListener(clickListener);
            holder.closeButton.setOnClickListener(clickListener);
            view.setTag(holder);
        } else {
            holder = (ValveViewHolder) view.getTag();
        }

        holder.name.setText(cf.getName());
        holder.openButton.setTag(R.id.tag_dev_id, cf.getId());
        holder.closeButton.setTag(R.id.tag_dev_id, cf.getId());
        // main type 1 closes only, 2 opens only
        holder.openButton.setVisibility(cf.getMainType() == 1 ? View.GONE : View.VISIBLE);
        holder.closeButton.setVisibility(cf.getMainType() == 2 ? View.GONE : View.VISIBLE);

        switch (cf.getExtA()) {
            case 0:
            case 100:
            case 101:
                holder.signalIcon.setImageResource(R.drawable.wifi_00);
                break;
            case 1:
                holder.signalIcon.setImageResource(R.drawable.wifi_20);
                break;
            case 2:
                holder.signalIcon.setImageResource(R.drawable.wifi_40);
                break;
            case 3:
                holder.signalIcon.setImageResource(R.drawable.wifi_80);
                break;
            default:
                holder.signalIcon.setImageResource(R.drawable.wifi_full);
                break;
        }

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer devId = (Integer) v.getTag(R.id.tag_dev_id);
            if (data == null) { return; }
            if (!liveView.hasPrivilege(data, 2)) {
                DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                return;
            }

            v.playSoundEffect(SoundEffectConstants.CLICK);

            CommandFrame cf = null;
            for (CommandFrame cfs : data.valveItems) {
                if (cfs.getId() == devId) {
                    cf = cfs;
                    break;
                }
            }
            if (cf == null) { return; }

            if (cf.getExtA() == 100 || cf.getExtA() == 101) {
                liveView.handleOfflineDevice(cf.getId());
                return;
            }

            ActivityMain.vibrator.vibrate(150);
            ByteArrayBuffer baf = new ByteArrayBuffer(20);
            byte[] tValue = {0};
            byte[] fValue = {1};
            byte[] command = {(byte) (v.getId() == R.id.tv_open ? 1 : 2)};

            baf.append(ByteUtils.intToBytes(devId), 0, 4);
            baf.append(command, 0, 1);
            baf.append(tValue, 0, 1);
            baf.append(tValue, 0, 1);
            baf.append(tValue, 0, 1);
            for (int z = 0; z < 12; z ++) {
                baf.append(fValue, 0, 1);
            }

            data.sendCommand(154, baf.toByteArray(), baf.toByteArray().length);
        }
    };

    public final class ValveViewHolder {
        public TextView name;
        public TextView icon;
        public TextView openButton;
        public TextView closeButton;
        public ImageView signalIcon;
    }
}
