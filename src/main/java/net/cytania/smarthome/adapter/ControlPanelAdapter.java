/*
 * Builds rows for a control-panel list from the session's shared controlPanelItems list, and turns
 * taps on each row's eight buttons into commands sent over that session. getCount and getItem read
 * the live view's current button and selected token on every call, so they must use the same
 * filter to agree on positions. getView asks getItem for the frame at a position, sets its name
 * and an icon chosen from getExtA, and tags every button with the frame id. The shared click
 * listener looks that id up again in the full list, requires privilege level 2, and sends a
 * 20-byte payload with command 154.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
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

public class ControlPanelAdapter extends BaseAdapter {

	private Context context = null; 
	private LayoutInflater inflater = null;
	/**
	 * Supplies both the rows shown and the channel for outgoing commands; the adapter reads
	 * session.controlPanelItems directly rather than keeping a copy.
	 */
	private CameraConnection session = null;
	/**
	 * Read on every call for the current control button, the selected token, the privilege check
	 * and offline handling, so its state decides what the list shows.
	 */
	private ActivityLiveView_v3 liveView = null;
	
	/**
	 * Holds the row's child views so that recycled rows can skip the findViewById lookups; it is
	 * stored as the row view's tag.
	 */
	public final class ViewHolder{
		public ImageView signalIcon;
		public TextView nameText;
		public TextView romanticButton;
		public TextView readButton;
		public TextView onOffButton;
		public TextView leftLightButton;
		public TextView entranceButton;
		public TextView leisureButton;
		public TextView nightLightButton;
		public TextView rightLightButton;
	}
	
	public ControlPanelAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection session){
		this.context = context;
		this.liveView = liveView;
		this.session = session;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Card 5 with a selected token shows only the items carrying that token
		if ( liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0 ) {			
			int cnt = 0;
			// Example: items with tokens 3, 1, 3 and selected token 3 give a count of 2.
			for(CommandFrame f : session.controlPanelItems) {
				if ( f.getToken() == liveView.getSelectedToken() ) 
					cnt ++;
			}
			
			return cnt;
		
		} else
		
			return session.controlPanelItems.size();
	}

	@Override
	public Object getItem(int position) {
		if ( session == null )
			return null;
		
		// Same filter as getCount, so position counts only matching items: with tokens 3, 1, 3 and
		// token 3 selected, position 1 returns the third item.
		if ( liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0 ) {			
			int pos = 0;
			for(CommandFrame f : session.controlPanelItems) {
				if ( f.getToken() == liveView.getSelectedToken() ) {
					if ( pos == position )
						return f;
					
					pos ++;
				}
			}
			
			return null;
		
		} else
		
			return session.controlPanelItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the frame id carried in the button tags is what identifies a
		// row.
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommandFrame frame = (CommandFrame)getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			// Typefaces and holder fields are set only when a new row is inflated; recycled rows
			// reuse them through the tag.
			convertView = inflater.inflate(R.layout.lv_controlpanel_item, null);
			convertView.setTag(holder = new ViewHolder());
			holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
			holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			holder.romanticButton = (TextView) convertView.findViewById(R.id.item_romantic);
			holder.romanticButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.readButton = (TextView) convertView.findViewById(R.id.item_read);
			holder.readButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.onOffButton = (TextView) convertView.findViewById(R.id.item_onoff);
			holder.onOffButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.leftLightButton = (TextView) convertView.findViewById(R.id.item_leftlight);
			holder.leftLightButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.entranceButton = (TextView) convertView.findViewById(R.id.item_entrance);
			holder.entranceButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.leisureButton = (TextView) convertView.findViewById(R.id.item_leisure);
			holder.leisureButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.nightLightButton = (TextView) convertView.findViewById(R.id.item_nightlight);
			holder.nightLightButton.setTypeface(ActivityMain.cytaniaTypeface);
			holder.rightLightButton = (TextView) convertView.findViewById(R.id.item_rightlight);			
			holder.rightLightButton.setTypeface(ActivityMain.cytaniaTypeface);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs for both new and recycled rows, so each shown value must be set here or a recycled
		// row would keep the previous frame's values.
		holder.nameText.setText(frame.getName());

		holder.signalIcon.setVisibility(View.VISIBLE);
		
		// Values 0 to 3 pick the four graded icons, 100 and 101 share the lowest icon, and any
		// other value gets the full icon.
		switch ( frame.getExtA() ) {
		
		case 0:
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
			
		case 100:
		case 101:
			holder.signalIcon.setImageResource(R.drawable.wifi_00);
			break;
			
		default:
			holder.signalIcon.setImageResource(R.drawable.wifi_full);
			break;
		}
				
		int id = frame.getId();
		// Storing the frame id rather than the position lets onClick search the full list whatever
		// filter is active.
		holder.romanticButton.setTag(id);
		holder.romanticButton.setOnClickListener(buttonClickListener);
		holder.readButton.setTag(id);
		holder.readButton.setOnClickListener(buttonClickListener);
		holder.onOffButton.setTag(id);
		holder.onOffButton.setOnClickListener(buttonClickListener);
		holder.leftLightButton.setTag(id);
		holder.leftLightButton.setOnClickListener(buttonClickListener);
		holder.entranceButton.setTag(id);
		holder.entranceButton.setOnClickListener(buttonClickListener);
		holder.leisureButton.setTag(id);
		holder.leisureButton.setOnClickListener(buttonClickListener);
		holder.nightLightButton.setTag(id);
		holder.nightLightButton.setOnClickListener(buttonClickListener);
		holder.rightLightButton.setTag(id);
		holder.rightLightButton.setOnClickListener(buttonClickListener);

		return convertView;
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Vibrates before any check, so refused or ignored taps still give feedback.
			ActivityMain.vibrator.vibrate(150);
			
			
			int id = (Integer)v.getTag();

			if ( session == null )
				return;
			
			// Users below level 2 see a message and nothing is sent.
			if ( !liveView.hasPrivilege(session, 2) ) {
				DialogHelper.showMessage(context
						, context.getText(R.string.tips)
						, context.getText(R.string.txt_auth_user_privilege_limit)
						, context.getText(R.string.btn_ok));
				
				return;
			}
					
			CommandFrame frame = null; 
			// Linear search of the unfiltered list; if ids repeat, the first match is used.
			for(CommandFrame f : session.controlPanelItems) {
				if ( f.getId() == id ) {
					frame = f;
					break;
				}
			}
			
			if ( frame == null )
				return;
			
			// These two extA values go to the live view's offline handling, and no command is
			// sent.
			if ( frame.getExtA() == 100 || frame.getExtA() == 101 ) {
				liveView.handleOfflineDevice(frame.getId());
				return;
			}
			
			
			// Payload: 4-byte device id, 1-byte command, 15 zero bytes
			ByteArrayBuffer bbuffer = new ByteArrayBuffer(20);
			bbuffer.append(ByteUtils.intToBytes(frame.getId()), 0, 4);
			
			int cmd = 0;
			// Each button view id maps to one command byte; a view id not listed leaves cmd at 0.
			switch ( v.getId() ) {
			case R.id.item_onoff:
				cmd = -72;
				break;
			case R.id.item_romantic:
				cmd = -74;
				break;
			case R.id.item_read:
				cmd = -73;
				break;
			case R.id.item_leftlight:
				cmd = -79;
				break;		
			case R.id.item_entrance:
				cmd = -78;
				break;
			case R.id.item_leisure:
				cmd = -77;
				break;
			case R.id.item_nightlight:
				cmd = -76;
				break;
			case R.id.item_rightlight:
				cmd = -75;
				break;
			}
			
			// The cast keeps the low 8 bits, so -72 goes out as byte 0xB8.
			bbuffer.append(new byte[]{(byte) cmd}, 0, 1);
			
			byte[] bpayload = new byte[]{0x00};			
			// Pads the payload to 20 bytes in total: 4 for the id, 1 for the command and 15 zero
			// bytes.
			for(int i=0; i<15; i++) {
				bbuffer.append(bpayload, 0, 1);
			}
						
			// The length passed equals the size of the 20-byte array.
			session.sendCommand(
					154, 
					bbuffer.toByteArray(), 
					bbuffer.toByteArray().length);										
		}
	};
}
