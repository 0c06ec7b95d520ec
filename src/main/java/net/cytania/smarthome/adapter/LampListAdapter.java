/*
 * Supplies list rows for the lamp entries in the connection's lampItems list, and turns taps and
 * slider drags on those rows into level commands. When the activity's control button is 5 and its
 * selected token is non-negative, getCount and getItem walk lampItems and keep only entries whose
 * token matches, so both must apply the same filter for positions to line up. getView binds one
 * entry per row and attaches listeners. On each event a listener looks the entry up again by the
 * id stored in the view tag and checks privilege. It then either hands entries with ExtA 100 or
 * 101 to the activity's offline handling or sends command 154 with a 20-byte payload. The slider
 * listeners of every row share the adapter-wide fields sentLevel and pendingLevel.
 */
package net.cytania.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingSwitchEdit;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class LampListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private CameraConnection home = null;
	
	private Context context;
	private ActivityLiveView_v3 activity;
	
	/**
	 * Last level sent from a slider; it starts at -1 and is shared by every row, so dragging one
	 * lamp's slider moves the throttle baseline for all others too.
	 */
	private int sentLevel = -1;
	/**
	 * Level most recently reached by a drag, seeded in onStartTrackingTouch, updated in
	 * onProgressChanged and sent on release by onStopTrackingTouch.
	 */
	private int pendingLevel = -1;
	
	public LampListAdapter(Context context, ActivityLiveView_v3 activity, CameraConnection home) {
		this.context = context;
		this.activity = activity;
		this.home = home;
		inflater = LayoutInflater.from(context);
	}
 
	@Override
	public int getCount() {
		if ( home == null ) {
			return 0;
		}
		// In filtered mode only entries whose token equals the selected token are counted, and
		// getItem applies the same test so counts and positions agree; tokens [3,5,3] with
		// selected token 3 give a count of 2.
		if( activity.getCtrlBtn() == 5 && activity.getSelectedToken() >= 0 ){
			int count = 0;
			for( CommandFrame list: home.lampItems ){
				if( list.getToken() == activity.getSelectedToken() ){
					count ++;
				}
			}
			return count;
		}
		else{
			return home.lampItems.size();
		}
	}
 
	@Override
	public Object getItem(int position) {
		if ( home == null ) {
			return null;
		}
		// Returns the position-th matching entry: with tokens [3,5,3] and selected token 3,
		// position 1 passes the first match (count becomes 1) and returns the third entry.
		if( activity.getCtrlBtn() == 5 && activity.getSelectedToken() >= 0 ){
			int count = 0;
			for( CommandFrame list: home.lampItems ){
				if( list.getToken() == activity.getSelectedToken() ){
					if( count == position ){
						return list;
					}
					else{
						count ++;
					}
				}
			}
		}
		else{
			return home.lampItems.get( position );
		}
		
		// Reached only in filtered mode when fewer than position+1 entries match, giving null.
		return null;
	}
 
	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are identified through the entry id stored in view tags
		// instead.
		return 0;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommandFrame alarmFrame = (CommandFrame) getItem( position );
		LampViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered; the holder caches child
		// lookups in the row's tag so recycled rows skip findViewById.
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.liveview_ctrl_lamp_item, null);
			holder = new LampViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
			holder.adjValue = (TextView) convertView.findViewById(R.id.tv_adj_value);
			holder.seekBarLayout = (RelativeLayout) convertView.findViewById(R.id.rl_lamp_item_seekbar);
			holder.timerIcon = (ImageView) convertView.findViewById( R.id.item_icon_time );
			holder.signalIcon = (ImageView) convertView.findViewById( R.id.item_icon_signal );
			
			TextView tvSceneOn = (TextView) convertView.findViewById( R.id.item_icon_scene_on );
			TextView tvSceneOff = (TextView) convertView.findViewById( R.id.item_icon_scene_off );
			// Scene indicators are hidden once at inflation and this adapter never shows them.
			tvSceneOn.setVisibility( View.GONE );
			tvSceneOff.setVisibility( View.GONE );
			
			convertView.setTag( holder );
		} 
		else {
			holder = (LampViewHolder) convertView.getTag();
		}
		
		// Kind 192 hides the slider, signal and timer icons; kinds 16 and 22 show the slider;
		// other kinds hide only the slider. Each branch sets visibility explicitly because rows
		// are recycled across entries of different kinds.
		if ( alarmFrame.getKind() == 192 ) {
			holder.seekBarLayout.setVisibility( View.GONE );
			holder.signalIcon.setVisibility( View.INVISIBLE );
			holder.timerIcon.setVisibility( View.INVISIBLE );
		}
		else {
			if ( alarmFrame.getKind() == 16 || alarmFrame.getKind() == 22 ) {
				holder.seekBarLayout.setVisibility( View.VISIBLE );
				holder.seekBar.setVisibility( View.VISIBLE );
				holder.adjValue.setVisibility( View.VISIBLE );
			}
			else {
				holder.seekBarLayout.setVisibility( View.GONE );
			}
			holder.signalIcon.setVisibility( View.VISIBLE );
			holder.timerIcon.setVisibility(View.VISIBLE);
		}
		
		holder.name.setText(alarmFrame.getName());
		// ExtA picks the signal icon: 0, 100 and 101 give the empty icon, 1 to 3 give rising
		// levels, and any other value gives the full icon.
		switch( alarmFrame.getExtA () )
		{
		case 0x00:
		case 100:
		case 101:
			holder.signalIcon.setImageResource( R.drawable.wifi_00 );
			break;
		case 0x01:
			holder.signalIcon.setImageResource( R.drawable.wifi_20 );
			break;
		case 0x02:
			holder.signalIcon.setImageResource( R.drawable.wifi_40 );
			break;
		case 0x03:
			holder.signalIcon.setImageResource( R.drawable.wifi_80 );
			break;
		default:
			holder.signalIcon.setImageResource( R.drawable.wifi_full );
			break;
		}
		// Masking with 0xFF reads the signed subMode byte as 0 to 255, e.g. a byte of -1 becomes
		// 255, so level cannot be negative here.
		int level = alarmFrame.getSubMode() & 0xFF;
		if(level < 0)
			level = 0;
		if ( alarmFrame.getKind() == 192 ) {
			if ( level != 0 ) {
				context.getResources().getDrawable(R.drawable.switch_background2);
				holder.icon.setImageResource(R.drawable.adjlight_on);
			} else {
				context.getResources().getDrawable(R.drawable.switch_background);
				holder.icon.setImageResource(R.drawable.adjlight_off);
				level = 0;
			}
		} else {
			// For kinds other than 192 the lamp shows off, with level forced to 0, when the level
			// is 0 or ExtA is 0, 100 or 101; e.g. level 200 with ExtA 101 still shows off and a
			// slider at 0.
			if ( level == 0 || alarmFrame.getExtA() == 0 || alarmFrame.getExtA() == 100 || alarmFrame.getExtA() == 101  ) {
				context.getResources().getDrawable(R.drawable.switch_background);
				level  = 0;
				holder.icon.setImageResource(R.drawable.adjlight_off);
			} else {
				context.getResources().getDrawable(R.drawable.switch_background2);
				holder.icon.setImageResource(R.drawable.adjlight_on);
			}
		}
		
		// The icon tag carries the entry id, so the click handler finds the current entry in
		// lampItems even after this row is rebound to another entry.
		holder.icon.setTag( Integer.valueOf(alarmFrame.getId() ));
		holder.icon.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				int itemID = (Integer)v.getTag();
				CommandFrame alarmFrame = null;
				Iterator<CommandFrame> it = home.lampItems.iterator();
				while (it.hasNext()) {
					CommandFrame item = it.next();
					if ( item.getId() == itemID ) {
						alarmFrame = item;
						break;
					}
				}
				// If the entry has left lampItems since binding, the tap does nothing.
				if ( alarmFrame == null ) {
					return;
				}
				
				// Switching needs privilege 2; without it a limit message is shown and nothing is
				// sent.
				if(!activity.hasPrivilege( home, 2)){
					DialogHelper.showMessage( context, context.getText(R.string.tips),
							context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok) );
					return;
				}
				if ( alarmFrame.getExtA() == 100 || alarmFrame.getExtA() == 101 ) {
					activity.handleOfflineDevice(alarmFrame.getId());
				} else {
					ActivityMain.vibrator.vibrate( 150 );
					byte subMode = alarmFrame.getSubMode();
					// toggle: on becomes 0, off becomes full level
					int value = 255;
					// Any non-zero level counts as on: subMode 0x80 reads as 128 and sends 0,
					// while subMode 0 sends 255.
					if ( (subMode & 0xFF) != 0 ) {
						value = 0;
					}
					// Kind 192 entries are updated locally through applyFlagWord and passed to
					// showGroupControl instead of being sent as command 154.
					if ( alarmFrame.getKind() == 192 ) {
						alarmFrame.applyFlagWord((short)value);
						activity.showGroupControl(alarmFrame.getId(), (byte)value);	
					} else {
						// Payload is 20 bytes: 4 id bytes from ByteUtils.intToBytes, one level
						// byte, then 15 zeros.
						ByteArrayBuffer bab = new ByteArrayBuffer(20);
						// id
						bab.append( ByteUtils.intToBytes(alarmFrame.getId()), 0, 4);
						Log.i("ActivityListView_v3", "ListAdapter_Light item_onoff onClick, play adjlamp "+ value );
						// level
						bab.append( new byte[] { (byte)value }, 0, 1);
						// zero padding
						byte[] zero = new byte[] { 0 };
						for (int i = 0; i < 15; i++) {
							bab.append(zero, 0, 1);
						}
						home.sendCommand(154, bab.toByteArray(), bab.toByteArray().length);		
					}
				}
			}
		});
		
		// Slider binding and the timer listener apply only to kinds 16 and 22; the off rule here
		// repeats the one above with the same inputs, so level and icon come out unchanged.
		if ( alarmFrame.getKind() == 16 || alarmFrame.getKind() == 22 ) {
			if ( level == 0 || alarmFrame.getExtA() == 0 || alarmFrame.getExtA() == 100 || alarmFrame.getExtA() == 101 ) {
				context.getResources().getDrawable(R.drawable.switch_background);
				level  = 0;
				holder.icon.setImageResource(R.drawable.adjlight_off);
			} else {
				context.getResources().getDrawable(R.drawable.switch_background2);
				holder.icon.setImageResource(R.drawable.adjlight_on);
			}
			
			holder.seekBarLayout.setVisibility( View.VISIBLE );
			holder.adjValue.setVisibility( View.VISIBLE );
			holder.seekBar.setEnabled(true);
			// The 0 to 255 range matches the masked level, so setProgress shows the stored level
			// directly; the seekbar tag holds the entry id for the listeners.
			holder.seekBar.setMax(255);
			holder.seekBar.setProgress(level);
			holder.seekBar.setTag( Integer.valueOf(alarmFrame.getId() ));
			String mLevel = String.format("%d", level);
			holder.adjValue.setText( mLevel );
			
			// Final copy lets the listener update this row's value label.
			final LampViewHolder tmpHolder = holder;
			
			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic progress changes report fromUser false and are ignored, so only
					// user drags reach the send logic.
					if ( fromUser == false ) {
						return;
					}
					
					int itemID = (Integer)seekBar.getTag();
					CommandFrame frame = null;
					Iterator<CommandFrame> it = home.lampItems.iterator();
					while (it.hasNext()) {
						CommandFrame item = it.next();
						if ( item.getId() == itemID ) {
							frame = item;
							break;
						}
					}
					if ( frame == null ) {
						return;
					}
					
					if(!activity.hasPrivilege( home, 2)){
						DialogHelper.showMessage( context, context.getText(R.string.tips),
								context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok) );
						return;
					}
					
					if ( frame.getExtA() == 100 || frame.getExtA() == 101 ) {
						activity.handleOfflineDevice(frame.getId());
					} 
					else {
						// A drag to 0 is raised to 1, so drag updates never carry level 0.
						if( progress == 0 ){
							progress = 1;
						}
						
						// diff stays 0 until a first level has been sent; the sentLevel < 0 test
						// below then forces that first send.
						int diff = 0;
						if( sentLevel >= 0 ){
							diff = Math.abs( progress - sentLevel );
						}
						else{
							// no level sent yet
						}
						
						String mLevel = String.format("%d", progress);
						if( tmpHolder.adjValue.getVisibility() == View.VISIBLE ){
							tmpHolder.adjValue.setText( mLevel );
						}
						
						pendingLevel = progress;
						// only send when the level moved by at least 10 since the last send
						if( diff >= 10 || sentLevel < 0 ){
							sentLevel = progress;
							if(! activity.isTestMode()) {
								// Drag payload: 4 id bytes, level, one zero, the flag byte, then
								// 13 zeros, 20 bytes in all like the other sends.
								ByteArrayBuffer bab = new ByteArrayBuffer(20);
								// id
								bab.append(ByteUtils.intToBytes(frame.getId()), 0, 4);
								Log.i("ActivityListView_v3", "SeekBar onProgressChanged, play adjlamp "+ sentLevel);
								// level
								bab.append(new byte[] { (byte)sentLevel }, 0, 1);
								byte[] zero = new byte[] { 0 };
								bab.append(zero, 0, 1);
								// flag byte 0x80
								bab.append(new byte[] { (byte)(-128) }, 0, 1);
								for (int i = 0; i < 13; i++) {
									bab.append(zero, 0, 1);
								}
								home.sendCommand(154, bab.toByteArray(), bab.toByteArray().length);
							}		
							else {
								// In test mode nothing is sent; the level goes through
								// applyFlagWord and setLampLevel for kinds 16 and 22 with third
								// argument 0, where the release handler passes 1.
								alarmFrame.applyFlagWord((short)(byte) pendingLevel);
								activity.setLampLevel((byte)16, (byte)sentLevel, (byte)0x00, (byte)0x00);	
								activity.setLampLevel((byte)22, (byte)sentLevel, (byte)0x00, (byte)0x00);
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if ( activity.isTestMode() ) {
						ActivityMain.vibrator.vibrate( 150 );
					}
					// Seeding pendingLevel means a touch without movement still sends the current
					// progress on release; setScanScroll(false) lasts for the drag, and every exit
					// path of onStopTrackingTouch sets it back to true.
					pendingLevel = seekBar.getProgress();
					activity.getSubPager().setScanScroll(false);
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int itemID = (Integer)seekBar.getTag();
					
					CommandFrame alarmFrame = null;
					Iterator<CommandFrame> it = home.lampItems.iterator();
					while (it.hasNext()) {
						CommandFrame item = it.next();
						if ( item.getId() == itemID ) {
							alarmFrame = item;
							break;
						}
					}
					// Scroll is restored before the early return, so an entry that has vanished
					// cannot leave it disabled.
					if ( alarmFrame == null ) {
						activity.getSubPager().setScanScroll(true);
						return;
					}
					
					activity.getSubPager().setScanScroll(true);
					// Here a missing privilege returns without showing a message.
					if(!activity.hasPrivilege( home, 2)){
						return ;
					}
					
					if ( alarmFrame.getExtA() == 100 || alarmFrame.getExtA() == 101 ) {
						activity.handleOfflineDevice(alarmFrame.getId());
					}
					else{
						// Release sends pendingLevel regardless of the 10-step throttle, so the
						// final slider position is always transmitted; this payload has no flag
						// byte, unlike drag sends.
						sentLevel = pendingLevel;
						activity.getSubPager().setScanScroll(true);
						if(! activity.isTestMode()) {
							ByteArrayBuffer bab = new ByteArrayBuffer(20);
							// id
							bab.append(ByteUtils.intToBytes(alarmFrame.getId()), 0, 4);
							Log.i("ActivityListView_v3", "SeekBar onStopTrackingTouch, play adjlamp "+pendingLevel );
							bab.append(new byte[] { (byte)pendingLevel }, 0, 1);
							// zero padding
							byte[] zero = new byte[] { 0 };
							for (int i = 0; i < 15; i++) {
								bab.append(zero, 0, 1);
							}
							home.sendCommand(154, bab.toByteArray(), bab.toByteArray().length);		
						}
						else {
							activity.setLampLevel((byte)16, (byte)pendingLevel, (byte)0x01, (byte)0x00);	
							activity.setLampLevel((byte)22, (byte)pendingLevel, (byte)0x01, (byte)0x00);	
						}
					}
				}
			});
			
			holder.timerIcon.setImageResource( R.drawable.timer );
			holder.timerIcon.setTag(Integer.valueOf(alarmFrame.getId()));
			holder.timerIcon.setOnClickListener( timerClickListener );
		}
		return convertView;
	}
	
	/**
	 * Shared by every row's timer icon; it reads the entry id from the clicked view's tag.
	 */
	private View.OnClickListener timerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int itemID = (Integer)v.getTag();
				CommandFrame alarmFrame = null;
				Iterator<CommandFrame> it = home.lampItems.iterator();
				while (it.hasNext()) {
					CommandFrame item = it.next();
					if ( item.getId() == itemID ) {
						alarmFrame = item;
						break;
					}
				}
				if ( alarmFrame == null ) {
					return;
				}
				// Opening the timer editor checks privilege 1, while switching and dimming check
				// 2.
				if(!activity.hasPrivilege( home, 1)){
					DialogHelper.showMessage( context, context.getText(R.string.tips),
							context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok) );
					return;
				}
				int viewID = v.getId();
				if (viewID == R.id.item_icon_time) {
					// The edit screen receives the whole entry as an extra and is started with
					// request code 5.
					Intent lampEdit = new Intent( context, IPCSettingSwitchEdit.class);
					lampEdit.putExtra( "intent_smartdevice_object", alarmFrame );
					activity.startActivityForResult( lampEdit, 5 );
				}
		}
	};
	
	/**
	 * Child views of one lamp row, cached in the row's tag by getView.
	 */
	public final class LampViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView adjValue;
		public SeekBar seekBar;
		public RelativeLayout seekBarLayout;
		public ImageView timerIcon;
		public ImageView signalIcon;
	}
}
