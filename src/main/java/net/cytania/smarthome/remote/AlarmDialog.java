/*
 * Connects the buttons of an inflated remote-control view for one robot-vacuum item to commands
 * sent over a CameraConnection. The constructor tags every button with the item's id and attaches
 * one shared click listener and one shared long-click listener. Both listeners use that tag to
 * look the item up again in connection.robotVacuumItems, so they act on the list as it is at the
 * moment of the press. A click sends command 181 or a slot setting. A long click opens a
 * confirmation that sends command 180 or starts training. The selectedItem field is shared and is
 * read again when a confirmation is accepted.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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

public class AlarmDialog
{
	private ActivityLiveView_v3 liveView;
	private CameraConnection connection;
	private Context context;
	/**
	 * Starts as the constructor's item. Every long click replaces it or clears it to null. The
	 * preset confirm callback reads it when OK is pressed, not when the dialog opened, so a later
	 * long click changes which item that callback uses.
	 */
	private CommandFrame selectedItem;
	
	/**
	 * The passed view must contain all twelve button ids looked up below. The listener fields can
	 * be used here because field initialisers run before the constructor body.
	 */
	public AlarmDialog(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View dialog, CommandFrame connectionInfo)
	{
		this.context = context;
		this.connection = connection;
		this.liveView = liveView;
		this.selectedItem = connectionInfo;

		Button bn = (Button) dialog.findViewById(R.id.btn_name);
		ImageButton btnStart = (ImageButton) dialog.findViewById(R.id.btn_start);
		ImageButton btnHeavy = (ImageButton) dialog.findViewById(R.id.btn_heavy_clean);
		ImageButton btnCharge = (ImageButton) dialog.findViewById(R.id.btn_charge);
		ImageButton btn30min = (ImageButton) dialog.findViewById(R.id.btn_30_min);
		ImageButton btn60min = (ImageButton) dialog.findViewById(R.id.btn_60_min);
		ImageButton btn120min = (ImageButton) dialog.findViewById(R.id.btn_120_min);
		ImageButton btnAuto = (ImageButton) dialog.findViewById(R.id.btn_auto);
		ImageButton btnUp = (ImageButton) dialog.findViewById(R.id.btn_up);
		ImageButton btnDown = (ImageButton) dialog.findViewById(R.id.btn_down);
		ImageButton btnLeft = (ImageButton) dialog.findViewById(R.id.btn_left);
		ImageButton btnRight = (ImageButton) dialog.findViewById(R.id.btn_right);
		
		// Each tag is the boxed item id. Both listeners cast it back to Integer and use it as the
		// lookup key.
		bn.setTag(connectionInfo.getId());
		btnStart.setTag(connectionInfo.getId());
		btnHeavy.setTag(connectionInfo.getId());
		btnCharge.setTag(connectionInfo.getId());
		btn30min.setTag(connectionInfo.getId());
		btn60min.setTag(connectionInfo.getId());
		btn120min.setTag(connectionInfo.getId());
		btnAuto.setTag(connectionInfo.getId());
		btnLeft.setTag(connectionInfo.getId());
		btnRight.setTag(connectionInfo.getId());
		btnUp.setTag(connectionInfo.getId());
		btnDown.setTag(connectionInfo.getId());
		
		bn.setText(connectionInfo.getName());
		
		btnStart.setOnClickListener(clickListener);
		btnStart.setOnLongClickListener(longClickListener);
		
		btnHeavy.setOnClickListener(clickListener);
		btnHeavy.setOnLongClickListener(longClickListener);
		
		btnCharge.setOnClickListener(clickListener);
		btnCharge.setOnLongClickListener(longClickListener);
		
		btn30min.setOnClickListener(clickListener);
		btn30min.setOnLongClickListener(longClickListener);
		
		btn60min.setOnClickListener(clickListener);
		btn60min.setOnLongClickListener(longClickListener);
		
		btn120min.setOnClickListener(clickListener);
		btn120min.setOnLongClickListener(longClickListener);
		
		btnAuto.setOnClickListener(clickListener);
		btnAuto.setOnLongClickListener(longClickListener);
		
		btnUp.setOnClickListener(clickListener);
		btnUp.setOnLongClickListener(longClickListener);
		
		btnDown.setOnClickListener(clickListener);
		btnDown.setOnLongClickListener(longClickListener);
		
		btnLeft.setOnClickListener(clickListener);
		btnLeft.setOnLongClickListener(longClickListener);
		
		btnRight.setOnClickListener(clickListener);
		btnRight.setOnLongClickListener(longClickListener);
		
		bn.setOnClickListener(clickListener);
		bn.setOnLongClickListener(longClickListener);
	}
	
	/**
	 * Maps a view id to a slot index. Callers use the index to find the schedule entry whose
	 * timestamp equals it, and pass it as the slot to SettingSender and ParamSender; for example
	 * btn_left gives 7. The name button is not mapped and gives -1, which callers treat as nothing
	 * to do.
	 */
	private int indexForButton(int id)
	{
		switch (id) {
		case R.id.btn_start: 		return 0;
		case R.id.btn_heavy_clean: 	return 1;
		case R.id.btn_charge: 		return 2;
		case R.id.btn_30_min: 		return 3;
		case R.id.btn_60_min: 		return 4;
		case R.id.btn_120_min: 		return 5;
		case R.id.btn_auto: 		return 6;
		case R.id.btn_left: 		return 7;
		case R.id.btn_right: 		return 8;
		case R.id.btn_up: 			return 9;
		case R.id.btn_down: 		return 10;
		}
		return -1;
	}
	
	private OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			final Integer id = (Integer)v.getTag();
			// The click sound and a 150 ms vibration come before any check, so a press that is
			// later refused still gives feedback.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150);
			CommandFrame connectionInfo = null;
			// The first item with this id is used. If none matches, the click ends here.
			for (CommandFrame connInfo : AlarmDialog.this.connection.robotVacuumItems) {
				if (connInfo.getId() == id) {
					connectionInfo = connInfo;
					break;
				}
			}
			if (connectionInfo == null) return;
			
			// Controlling requires privilege level 2
			if (!AlarmDialog.this.liveView.hasPrivilege(AlarmDialog.this.connection, 2)) {
				DialogHelper.showMessage(AlarmDialog.this.context, AlarmDialog.this.context.getText(R.string.tips), AlarmDialog.this.context.getText(R.string.txt_auth_user_privilege_limit), AlarmDialog.this.context.getText(R.string.btn_ok));
				return;
			}
			
			// The name button sends command 181 with the 4-byte id as its whole payload and skips
			// the slot logic.
			if (v.getId() == R.id.btn_name) {
				ByteArrayBuffer stream = new ByteArrayBuffer(8);
				stream.append(ByteUtils.intToBytes(id), 0, 4);
				byte[] bytes = stream.toByteArray();
				AlarmDialog.this.connection.sendCommand(181, bytes, bytes.length);
				return;
			}
			
			int idx = indexForButton(v.getId());
			if (idx == -1) return;
			
			// Mode 2 items act only on slots that have a schedule entry whose timestamp equals the
			// slot index. For example, btn_up (slot 9) needs an entry with timestamp 9. With a
			// null list or no match, the click ends silently.
			if (connectionInfo.getMode() == 2) {
				if (connectionInfo.schedules == null)
					return;
				
				AuthInfo params = null;
				for (AuthInfo p : connectionInfo.schedules) {
					if (p.timestamp == idx) {
						params = p;
						break;
					}
				}
				
				if (params == null) return;
				
				// An entry of kind 1 sends the setting at once. Any other kind shows a prompt
				// whose OK starts training for this slot.
				if (params.kind == 1) {
					final SettingSender settingSender = new SettingSender(AlarmDialog.this.liveView, AlarmDialog.this.connection);
					settingSender.sendSetting(id, idx);
				}
				else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(AlarmDialog.this.context);
					builder2.setTitle(AlarmDialog.this.context.getText(R.string.txt_train_button_title));
					builder2.setMessage(R.string.txt_train_button_not_trained);
					// The OK label sits on the negative button and Cancel on the positive one, so
					// training runs from the negative slot. The callback repeats the item and
					// entry lookups when pressed. It returns silently if either has gone since the
					// prompt opened.
					builder2.setNegativeButton(AlarmDialog.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							CommandFrame connectionInfo = null;
							for (CommandFrame connInfo : AlarmDialog.this.connection.robotVacuumItems) {
								if (connInfo.getId() == id) {
									connectionInfo = connInfo;
									break;
								}
							}
							
							if (connectionInfo == null) return;
							if (connectionInfo.schedules == null)
								return;
							
							AuthInfo params = null;
							for (AuthInfo p : connectionInfo.schedules) {
								if (p.timestamp == idx) {
									params = p;
									break;
								}
							}
							
							if (params == null) return;
							
							// The live view is told which item is being trained before the
							// parameters are sent.
							AlarmDialog.this.liveView.setTrainingDevice(connectionInfo);
							final ParamSender paramSender = new ParamSender(AlarmDialog.this.liveView, AlarmDialog.this.connection);
							paramSender.sendParams(id, idx);
						}});
					builder2.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}});
					builder2.create().show();
				}
			}
			else {
				// Items in any mode other than 2 send the setting for the slot without consulting
				// schedules.
				final SettingSender settingSender = new SettingSender(AlarmDialog.this.liveView, AlarmDialog.this.connection);
				settingSender.sendSetting(id, idx);
			}
		}};
		
	/**
	 * Every path returns true, which marks the long press as consumed, so Android does not also
	 * deliver a click for it. Any exception raised during the lookups or dialog setup is printed
	 * and swallowed.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener(){

		@Override
		public boolean onLongClick(View v)
		{
			try {
				System.out.println("long click");
				AlertDialog dlg;

				if (AlarmDialog.this.connection == null)
					return true;

				if (v.getId() == R.id.btn_name) {
					final Integer id = (Integer)v.getTag();
					AlarmDialog.this.selectedItem = null;
					// There is no break here, so with duplicate ids the last matching item ends up
					// in selectedItem. The click path keeps the first match instead.
					for (CommandFrame connInfo : AlarmDialog.this.connection.robotVacuumItems) {
						if (connInfo.getId() == id) {
							AlarmDialog.this.selectedItem = connInfo;
						}
					}
					
					if (AlarmDialog.this.selectedItem == null) return true;
					
					// Setting a preset needs only privilege level 1, while a click needs level 2.
					if (!AlarmDialog.this.liveView.hasPrivilege(AlarmDialog.this.connection, 1)) {
						DialogHelper.showMessage(AlarmDialog.this.context, AlarmDialog.this.context.getText(R.string.tips), AlarmDialog.this.context.getText(R.string.txt_auth_user_privilege_limit), AlarmDialog.this.context.getText(R.string.btn_ok));
						return true;
					}
					
					// This builder uses the static ActivityLiveView_v3.instance as its context
					// instead of the stored context.
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);
					builder.setTitle(AlarmDialog.this.context.getText(R.string.txt_ptz_preset));
					builder.setMessage(AlarmDialog.this.context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(AlarmDialog.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The 12-byte payload is zero-filled, with the bytes of selectedItem's
							// id at the start and byte 4 set to 1. It is sent as command 180, and
							// the id is read when OK is pressed.
							byte[] bytes = new byte[12];
							Arrays.fill(bytes, (byte)0);
							byte[] tmp = ByteUtils.intToBytes(AlarmDialog.this.selectedItem.getId());
							System.arraycopy(tmp, 0, bytes, 0, tmp.length);
							bytes[4] = 1;
							AlarmDialog.this.connection.sendCommand(180, bytes, bytes.length);								
						}});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}});
					
					dlg = builder.create();
					dlg.show();
					return true;
				}
				
				// For the other buttons, the same last-match lookup fills selectedItem before the
				// slot is resolved.
				final int tag = (Integer)v.getTag();
				AlarmDialog.this.selectedItem = null;
				for (CommandFrame connInfo : AlarmDialog.this.connection.robotVacuumItems) {
					if (connInfo.getId() == tag) {
						AlarmDialog.this.selectedItem = connInfo;
					}
				}
				
				if (AlarmDialog.this.selectedItem == null) return true;
				
				final int idx = indexForButton(v.getId());
				if (idx == -1) return true;

				// Only mode 2 items with a schedule entry for this slot get the training prompt.
				// In every other case the long press is consumed and nothing is sent.
				if (AlarmDialog.this.selectedItem.getMode() == 2) {
					if (AlarmDialog.this.selectedItem.schedules == null)
						return true;
					
					AuthInfo params = null;
					for (AuthInfo p : AlarmDialog.this.selectedItem.schedules) {
						if (p.timestamp == idx) {
							params = p;
							break;
						}
					}
					
					if (params == null) return true;
	
					AlertDialog.Builder builder = new AlertDialog.Builder(AlarmDialog.this.context);
					builder.setTitle(AlarmDialog.this.context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button);
					
					builder.setNegativeButton(AlarmDialog.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// When OK is pressed, the item is found again by selectedItem's id and
							// its schedule entry is checked again before training starts.
							CommandFrame connectionInfo = null;
							for (CommandFrame connInfo : AlarmDialog.this.connection.robotVacuumItems) {
								if (connInfo.getId() == AlarmDialog.this.selectedItem.getId()) {
									connectionInfo = connInfo;
									break;
								}
							}
							
							if (connectionInfo == null) return;
							if (connectionInfo.schedules == null)
								return;
							
							AuthInfo params = null;
							for (AuthInfo p : connectionInfo.schedules) {
								if (p.timestamp == idx) {
									params = p;
									break;
								}
							}
							
							if (params == null) return;
							
							
							AlarmDialog.this.liveView.setTrainingDevice(connectionInfo);
							final ParamSender paramSender = new ParamSender(AlarmDialog.this.liveView, AlarmDialog.this.connection);
							// The id comes from selectedItem at confirm time, while idx is the
							// slot captured when the long press happened.
							paramSender.sendParams(AlarmDialog.this.selectedItem.getId(), idx);
						}});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}});
					
					dlg = builder.create();
					dlg.show();
				}
				
				
			} catch (Exception e) {
				System.out.println(e);
			}
			return true;
		}};
}
