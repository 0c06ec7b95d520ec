/*
 * Shows the switch channels of one connected device in a grid and sends a toggle command when a
 * switch icon is tapped. onCreate picks the device from ActivityMain.devices by the "index" extra,
 * rebuilds the static switchItems list from ActivityMain.channelList, and binds SwitchAdapter. The
 * adapter draws each entry with an icon chosen by its sub mode. On a click it flips the sub mode,
 * builds a 20-byte frame and sends it as command 154 through the device. onResponse passes device
 * replies to messageHandler, and a long press switches learningState between 0 and 1.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class ActSwitchControl_v3 extends Activity implements ResponseListener
{
    protected Button learningButton;
    protected TextView modeText;
    private int deviceIndex = -1;
    private CameraConnection device = null;
    private String sectionRfid = "";
    /**
     * 0 means operation mode and 1 means learning mode; only longClickListener changes it.
     */
    private int learningState = 0;

    /**
     * Static, so the list outlives any one screen; onCreate empties and refills it, and adapter
     * positions index straight into it.
     */
    public static List<CommandFrame> switchItems = new ArrayList<CommandFrame>();
    private GridView gridView;
    private SwitchAdapter adapter;

    private void initViews()
    {
        gridView = (GridView) this.findViewById(R.id.gridview);
    }
    /**
     *  长按监听器
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {

        public boolean onLongClick(View v)
        {
            // Each long press flips the mode, updating the label text, its colour (red for
            // learning, blue for operation) and the button caption together.
            if (learningState == 0) {
                modeText.setText(getString(R.string.txt_learning_mode));
                modeText.setTextColor(0xEEFF1111);
                learningButton.setText(getString(R.string.btn_quit_learning));
                learningState = 1;
            } else {
                modeText.setText(getString(R.string.txt_op_mode));
                modeText.setTextColor(0xEE1111FF);
                learningButton.setText(getString(R.string.btn_into_learning));
                learningState = 0;
            }
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).
                    vibrate(250);
            Log.v("tv", "Learning");
            // Returning true marks the long press as consumed, so the view does not also run its
            // normal click handling.
            return true;
        }
    };

    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] msgData = null;
            Bundle data = msg.getData();
            // A message sent without a bundle leaves msgData null.
            if (data != null)
            {
                msgData = data.getByteArray("data");
            }

            CameraConnection _device = (CameraConnection)msg.obj;
            int cmd = msg.what;
        }
    };

    @Override
    public void onResponse(int cmd, Object obj, byte[] data)
    {
        // The reply is wrapped in a Message so it is handled on the thread that created
        // messageHandler, the one that builds this activity.
        Message msg = messageHandler.obtainMessage();

        msg.what = cmd;
        msg.obj = obj;

        // When data is null the message carries no bundle, only the command and the object.
        if(null != data)
        {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            String result = new String(data);
            msg.setData(b);
        }

        messageHandler.sendMessage(msg);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cam_v3_gridview);
        initViews();

        Log.i("Switch Control", "Oncreate!");

        Intent intent = getIntent();
        // Without the extra the index stays -1, the lookup is skipped and device remains null.
        deviceIndex = intent.getIntExtra("index", -1);
        this.adapter = new SwitchAdapter(this);

        if(deviceIndex >= 0)
        {
            device = ActivityMain.devices.get(deviceIndex);
        }

        if(null == device)
        {
            // No device for this index, so close the screen
            this.finish();
        }

        // Entries left by an earlier instance of this screen are removed before refilling.
        if(!switchItems.isEmpty())
        {
            for( CommandFrame entry : switchItems )
            {
            }
            switchItems.clear();
        }

        // Only kinds 6 and 7 are switches
        for( CommandFrame entry : ActivityMain.channelList )
        {
            if (entry.getKind() != 6 && entry.getKind() != 7)  {
                continue;
            }
            switchItems.add(entry);
        }
        gridView.setAdapter(this.adapter);
    }

    private class SwitchAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Context context;

        public SwitchAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Index 1 is drawn for sub mode 1, and index 0 for every other sub mode.
         */
        private Integer[] iconIds = {
                R.drawable.sw_btn_02,
                R.drawable.sw_btn_01,
        };

        public final class ViewHolder {
            public ImageView icon;
            public TextView title;
        }

        /**
         *  OnClickListener for image button
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The tag is the list position stored by getView.
                Integer index = (Integer) v.getTag();
                CommandFrame cmd = switchItems.get(index);
                // Frame layout is 4 id bytes, 1 state byte, then 15 zero bytes. For example, a
                // switch in sub mode 1 gets flag word 2, and the state byte is whatever getSubMode
                // returns after that call.
                ByteArrayBuffer buffer = new ByteArrayBuffer(20);
                buffer.append(ByteUtils.intToBytes(cmd.getId()), 0, 4);
                // toggle: a switch that is on (sub mode 1) gets 2, any other gets 1
                cmd.applyFlagWord((short) (cmd.getSubMode() == 1 ? 2 : 1));
                Log.i("onClick", cmd.getName() + " set to " + cmd.getSubMode());
                buffer.append(new byte[] { (byte) cmd.getSubMode() }, 0, 1);
                byte[] buf = new byte[]{0x0};

                // Pad the frame to 20 bytes
                for (int i = 0; i < 15; i++) {
                    buffer.append(buf, 0, 1);
                }
                // The frame is serialized twice here, once for the payload and once for its length
                // of 20.
                device.sendCommand(154, buffer.toByteArray(), buffer.toByteArray().length);
                // Redraws the grid so the tapped icon shows the new sub mode.
                adapter.notifyDataSetChanged();
            }
        };

        @Override
        public int getCount() {
            return switchItems.size();
        }

        @Override
        public Object getItem(int position) {
            return switchItems.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every item reports id 0, so positions alone identify entries.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup p) {
            ViewHolder holder = null;
            CommandFrame entry = (CommandFrame) getItem(position);
            if(v == null) {
                v = inflater.inflate(R.layout.act_cam_v3_btn_view, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) v.findViewById(R.id.image);
                holder.title = (TextView) v.findViewById(R.id.title);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.title.setText(entry.getName());
            v.setTag(holder);
            // Storing the position on the icon lets the one shared clickListener find which entry
            // was tapped.
            holder.icon.setTag(position);
            holder.icon.setImageResource(iconIds[entry.getSubMode() == 1 ? 1 : 0]);
            holder.icon.setOnClickListener(clickListener);
            return v;
        }
    }
}
