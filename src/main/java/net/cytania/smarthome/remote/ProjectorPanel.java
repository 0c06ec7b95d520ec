/*
 * Wires one projector's remote-control buttons to commands sent over a camera connection. The
 * constructor tags each button with the device id and attaches a shared click listener and
 * long-click listener. Each listener uses that tag to find the device again in
 * session.projectorItems, checks the user's privilege through the live view, and maps the button's
 * view id to a command code with toCommandCode. A tap on the name button sends command 181. Other
 * taps send the code, or, for a mode-2 device whose entry is not marked trained, offer training.
 * Long clicks either confirm sending command 180 or offer training, and they share the
 * selectedDevice field with their dialogs.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class ProjectorPanel {
	
	/**
	 * Used both for resource strings and as the owner of most dialogs.
	 */
	private Context context;
	private CameraConnection session;
	private ActivityLiveView_v3 liveView;
	/**
	 * Starts as the constructor's device and is overwritten by every long click. The long-click OK
	 * handlers read it only when pressed, so they act on whatever device the latest long click
	 * found.
	 */
	private CommandFrame selectedDevice;
		
	/**
	 * Handles taps on every wired button. Sound and vibration play before any check, so they
	 * happen even when the tap is later ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The constructor sets this tag to the device id on each button it wires.
			final Integer id = (Integer) v.getTag();
			
			v.playSoundEffect(SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150);
			
			CommandFrame pjt = null;
			
			// Looks the device up again rather than using the constructor's pjt, so a tap on a
			// device no longer in the list does nothing.
			for(CommandFrame item: session.projectorItems) {
				if(item.getId() == id){
					pjt = item;
					break;
				}
			}
			
			if(null == pjt) return;
				
			// Taps need privilege level 2, while a long press needs level 1.
			if(! liveView.hasPrivilege(session, 2)) {
				DialogHelper.showMessage(context, context.getText(R.string.tips),
						context.getText(R.string.txt_auth_user_privilege_limit),
						context.getText(R.string.btn_ok));
				
				return;
			}
		
			// The name button skips command mapping and sends command 181 with the id as a 4-byte
			// payload. The buffer may start at 8 bytes, but only 4 are appended, so data.length is
			// 4.
			if(v.getId() == R.id.btn_pjt_name) {
				ByteArrayBuffer bab = new ByteArrayBuffer(8);
				byte[] id_byte = ByteUtils.intToBytes(id);
				bab.append(id_byte, 0, 4);
				
				byte[] data = bab.toByteArray();
				session.sendCommand(181, data, data.length);
			} else {
				// For example, the power-off button maps to 0x01. An unmapped view id gives -1 and
				// the tap is dropped.
				final int command = toCommandCode(v.getId());

				if(command == -1) return;
			
				// For mode 2, the device's schedules list serves as per-button records, matched by
				// a timestamp equal to the command code.
				if(pjt.getMode() == 2) { //trainable button
					if(null == pjt.schedules) return;
					
					AuthInfo cur = null;
					for(AuthInfo item: pjt.schedules) {
						if(item.timestamp == command) {
							cur = item;
							break;
						}
					}
					
					if(null == cur) return;
				
					// Entries with kind 1 are sent as a normal setting, and any other kind leads
					// to the training prompt.
					if(cur.kind == 1) { //already trained
						SettingSender sender = new SettingSender(liveView, session);
						sender.sendSetting(id, command);
					} else {					
						final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
						dlg.setTitle(context.getText(R.string.txt_train_button_title));
						dlg.setMessage(R.string.txt_train_button_not_trained);
						
						// The negative button is labelled OK and confirms. It repeats both lookups
						// at confirmation time, so training starts only if the device and its
						// entry still exist in the session then.
						dlg.setNegativeButton(context.getText(R.string.btn_ok), new AlertDialog.OnClickListener() {
					
							public void onClick(DialogInterface dialog, int which) {
								CommandFrame searched = null;
								for(CommandFrame item: session.projectorItems){
									if(item.getId() == id){
										searched = item;
										break;
									}
								}
								
								if(null == searched) return;
								if(searched.schedules == null) return;
								
								AuthInfo searchedItem = null;
								for(AuthInfo item: searched.schedules) {
									if(item.timestamp == command) {
										searchedItem = item;
										break;
									}
								}
								
								if(null == searchedItem) return;
						
								// Marks the device as being trained on the live view before the
								// training parameters go out.
								liveView.setTrainingDevice(searched);
								ParamSender sender = new ParamSender(liveView, session);
								sender.sendParams(id, command);
							}
						});
						
						// The positive button is labelled cancel and only closes the dialog.
						dlg.setPositiveButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						AlertDialog alert = dlg.create();
						alert.show();
					}
				} else {
					//other modes send the command directly
					SettingSender sender = new SettingSender(liveView, session);
					sender.sendSetting(id, command);
				}
			}
		}
	};
		
	/**
	 * Returns true on every path, including errors, so Android treats the long press as consumed
	 * and does not also deliver a click.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			try{
				System.out.println("long click");
				// Only the long-click path guards against a null session.
				if(null == session) return true;
				
				AlertDialog alert;
		
				if(v.getId() == R.id.btn_pjt_name) {
					int id = (Integer) v.getTag();
					selectedDevice = null;
								
					// This loop has no break, so with duplicate ids the last match wins, whereas
					// the tap handler takes the first.
					for(CommandFrame item: session.projectorItems) {
						if(item.getId() == id) {
							selectedDevice = item;
						}
					}
					
					if(null == selectedDevice) return true;
								
					if(!liveView.hasPrivilege(session, 1)) {
						DialogHelper.showMessage(context, context.getText(R.string.tips),
								context.getText(R.string.txt_auth_user_privilege_limit),
								context.getText(R.string.btn_ok));

						return true;
					}
								
					// This dialog is built on the static live-view instance rather than on
					// context.
					final AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityLiveView_v3.instance);
					dlg.setTitle(context.getText(R.string.txt_ptz_preset));
					dlg.setMessage(context.getText(R.string.txt_set_sh_preset));
								
					dlg.setNegativeButton(context.getText(R.string.btn_ok), new AlertDialog.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Lays out a 12-byte payload: the id bytes at the start, byte 4 set to
							// 1, and every other byte zero.
							byte[] data = new byte[12];
							Arrays.fill(data, (byte)0x00);
							
							byte[] id_byte = ByteUtils.intToBytes(selectedDevice.getId());
							System.arraycopy(id_byte, 0, data, 0, id_byte.length);
							data[4] = 1;
					
							// Uses selectedDevice as it stands when OK is pressed, which may
							// differ if another long click happened while the dialog was open.
							session.sendCommand(180, data, data.length);
						}
					});
							
				    dlg.setPositiveButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
					});

				    alert = dlg.create();
				} else {
					int id = (Integer) v.getTag();
					selectedDevice = null;
					
					for(CommandFrame item: session.projectorItems) {
						if(item.getId() == id) {
							selectedDevice = item;
						}
					}
					
					if(null == selectedDevice) return true;
					
					// Uses the same view-id mapping as a tap, so an unmapped button ignores the
					// long press.
					final int command = toCommandCode(v.getId());
					if(command == -1) return true;
					
					// Devices in any mode other than 2 ignore long presses on command buttons.
					if(selectedDevice.getMode() != 2) return true;//trainable button only
					if(null == selectedDevice.schedules) return true;

					AuthInfo cur = null;
					for(AuthInfo item: selectedDevice.schedules) {
						if(item.timestamp == command) {
							cur = item;
							break;
						}
					}
					
					// Unlike a tap, this path does not check kind, so an already trained button
					// can be trained again.
					if(null == cur) return true;
			
					final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
					dlg.setTitle(context.getText(R.string.txt_train_button_title));
					
					dlg.setMessage(R.string.txt_train_button);
			
					dlg.setNegativeButton(context.getText(R.string.btn_ok), new AlertDialog.OnClickListener() {
				
						public void onClick(DialogInterface dialog, int which) {
							CommandFrame searched = null;
							for(CommandFrame item: session.projectorItems){
								// Matches on selectedDevice's id at confirmation time, not on the
								// id seen at long-press time.
								if(item.getId() == selectedDevice.getId()){
									searched = item;
									break;
								}
							}
							
							if(null == searched) return;
							if(searched.schedules == null) return;
							
							AuthInfo searchedItem = null;
							for(AuthInfo item: searched.schedules) {
								if(item.timestamp == command) {
									searchedItem = item;
									break;
								}
							}
							
							if(null == searchedItem) return;
					
							liveView.setTrainingDevice(searched);
							ParamSender sender = new ParamSender(liveView, session);
							// Sends the id of the device found again, which equals
							// selectedDevice's id at that moment.
							sender.sendParams(searched.getId(), command);
						}
					});
					
					dlg.setPositiveButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
					});
							
					alert = dlg.create();
				}
			
				alert.show();

			} catch(Exception e) {
				System.out.println(e);
			}
			
			return true;
		}
	};
					
	/**
	 * pjt must be non-null because its id and name are read at once. Every looked-up button must
	 * exist in view, since each result is used without a null check.
	 */
	public ProjectorPanel(Context context, ActivityLiveView_v3 liveView, CameraConnection session, View view, CommandFrame pjt) {
		this.context = context;
		this.session = session;
		this.liveView = liveView;
		this.selectedDevice = pjt;
		
		ImageButton btn_pjt_power_on = (ImageButton)view.findViewById(R.id.btn_power_on);
		ImageButton btn_pjt_power_off = (ImageButton)view.findViewById(R.id.btn_power_off);
		
		Button btn_pjt_name = (Button)view.findViewById(R.id.btn_pjt_name);
		ImageButton btn_pjt_vol_inc = (ImageButton)view.findViewById(R.id.btn_pjt_vol_inc);
		ImageButton btn_pjt_vol_dec = (ImageButton)view.findViewById(R.id.btn_pjt_vol_dec);
		ImageButton btn_pjt_mute = (ImageButton)view.findViewById(R.id.btn_pjt_mute);
		ImageButton btn_pjt_menu = (ImageButton)view.findViewById(R.id.btn_pjt_menu);
		ImageButton btn_pjt_source = (ImageButton)view.findViewById(R.id.btn_pjt_source);
		ImageButton btn_pjt_back = (ImageButton)view.findViewById(R.id.btn_pjt_back);
		ImageButton btn_pjt_zoom_inc = (ImageButton)view.findViewById(R.id.btn_pjt_zoom_inc);
		ImageButton btn_pjt_zoom_dec = (ImageButton)view.findViewById(R.id.btn_pjt_zoom_dec);
		
		Button btn_tv_left = (Button)view.findViewById(R.id.btn_tv_left);
		Button btn_tv_right = (Button)view.findViewById(R.id.btn_tv_right);
		Button btn_tv_up = (Button)view.findViewById(R.id.btn_tv_up);
		Button btn_tv_down = (Button)view.findViewById(R.id.btn_tv_down);
		Button btn_tv_ok = (Button)view.findViewById(R.id.btn_tv_ok);
				
		ImageButton btn_pjt_pause = (ImageButton)view.findViewById(R.id.btn_pjt_pause);
		ImageButton btn_pjt_auto = (ImageButton)view.findViewById(R.id.btn_pjt_auto);
		ImageButton btn_pjt_bright = (ImageButton)view.findViewById(R.id.btn_pjt_bright);
		
		// Each button carries the same device id, so the listeners can be shared across buttons
		// and panels and still recover which device was pressed.
		btn_pjt_name.setTag(Integer.valueOf(pjt.getId()));
		
		btn_pjt_power_on.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_power_off.setTag(Integer.valueOf(pjt.getId()));
		
		btn_pjt_vol_inc.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_vol_dec.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_mute.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_menu.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_zoom_inc.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_zoom_dec.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_source.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_back.setTag(Integer.valueOf(pjt.getId()));
		
		btn_tv_left.setTag(Integer.valueOf(pjt.getId()));
		btn_tv_up.setTag(Integer.valueOf(pjt.getId()));
		btn_tv_right.setTag(Integer.valueOf(pjt.getId()));
		btn_tv_down.setTag(Integer.valueOf(pjt.getId()));
		btn_tv_ok.setTag(Integer.valueOf(pjt.getId()));

		btn_pjt_auto.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_pause.setTag(Integer.valueOf(pjt.getId()));
		btn_pjt_bright.setTag(Integer.valueOf(pjt.getId()));
		
		btn_pjt_power_on.setOnClickListener(clickListener);
		btn_pjt_power_on.setOnLongClickListener(longClickListener);
		
		btn_pjt_power_off.setOnClickListener(clickListener);
		btn_pjt_power_off.setOnLongClickListener(longClickListener);
		
		btn_pjt_vol_inc.setOnClickListener(clickListener);
		btn_pjt_vol_inc.setOnLongClickListener(longClickListener);
		
		btn_pjt_vol_dec.setOnClickListener(clickListener);
		btn_pjt_vol_dec.setOnLongClickListener(longClickListener);
		
		btn_pjt_mute.setOnClickListener(clickListener);
		btn_pjt_mute.setOnLongClickListener(longClickListener);
		
		btn_pjt_menu.setOnClickListener(clickListener);
		btn_pjt_menu.setOnLongClickListener(longClickListener);
		
		btn_pjt_source.setOnClickListener(clickListener);
		btn_pjt_source.setOnLongClickListener(longClickListener);
		
		btn_pjt_back.setOnClickListener(clickListener);
		btn_pjt_back.setOnLongClickListener(longClickListener);
		
		btn_pjt_zoom_inc.setOnClickListener(clickListener);
		btn_pjt_zoom_inc.setOnLongClickListener(longClickListener);
		
		btn_pjt_zoom_dec.setOnClickListener(clickListener);
		btn_pjt_zoom_dec.setOnLongClickListener(longClickListener);
		
		btn_tv_left.setOnClickListener(clickListener);
		btn_tv_left.setOnLongClickListener(longClickListener);
		
		btn_tv_right.setOnClickListener(clickListener);
		btn_tv_right.setOnLongClickListener(longClickListener);
		
		btn_tv_up.setOnClickListener(clickListener);
		btn_tv_up.setOnLongClickListener(longClickListener);
		
		btn_tv_down.setOnClickListener(clickListener);
		btn_tv_down.setOnLongClickListener(longClickListener);
		
		btn_tv_ok.setOnClickListener(clickListener);
		btn_tv_ok.setOnLongClickListener(longClickListener);

		btn_pjt_pause.setOnClickListener(clickListener);
		btn_pjt_pause.setOnLongClickListener(longClickListener);
		
		btn_pjt_auto.setOnClickListener(clickListener);
		btn_pjt_auto.setOnLongClickListener(longClickListener);
		
		btn_pjt_bright.setOnClickListener(clickListener);
		btn_pjt_bright.setOnLongClickListener(longClickListener);

		// The name button shows the device name and gets both listeners like the command buttons.
		// Its view id is not mapped in toCommandCode, so the listeners special-case it.
		btn_pjt_name.setText(pjt.getName());
		btn_pjt_name.setOnClickListener(clickListener);
		btn_pjt_name.setOnLongClickListener(longClickListener);
	}
	
	/**
	 * Maps a button's view id to a one-byte command code and returns -1 for any other view. The
	 * codes do not follow the button layout: for example, btn_tv_ok maps to 0x0a and btn_pjt_back
	 * to 0x0f. The same code serves as the timestamp key into a mode-2 device's schedules.
	 */
	private int toCommandCode(int id) {
		int out = -1;
		
		switch(id) {
		case R.id.btn_power_on:
			out = 0x00;
			break;
		case R.id.btn_power_off:
			out = 0x01;
			break;
		case R.id.btn_pjt_vol_inc:
			out = 0x10;
			break;
		case R.id.btn_pjt_vol_dec:
			out = 0x11;
			break;
		case R.id.btn_pjt_mute:
			out = 0x12;
			break;
		case R.id.btn_pjt_menu:
			out = 0x09;
			break;
		case R.id.btn_pjt_source:
			out = 0x04;
			break;
		case R.id.btn_pjt_back:
			out = 0x0f;
			break;
		case R.id.btn_pjt_zoom_inc:
			out = 0x07;
			break;
		case R.id.btn_pjt_zoom_dec:
			out = 0x08;
			break;
		case R.id.btn_tv_left:
			out = 0x0c;
			break;
		case R.id.btn_tv_right:
			out = 0x0d;
			break;
		case R.id.btn_tv_up:
			out = 0x0b;
			break;
		case R.id.btn_tv_down:
			out = 0x0e;
			break;
		case R.id.btn_tv_ok:
			out = 0x0a;
			break;
		case R.id.btn_pjt_auto:
			out = 0x13;
			break;
		case R.id.btn_pjt_pause:
			out = 0x14;
			break;
		case R.id.btn_pjt_bright:
			out = 0x15;
			break;
		}
		
		return out;
	}
}
