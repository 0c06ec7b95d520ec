/*
 * Connects the buttons of an inflated fan remote view for one fan item to commands on a
 * CameraConnection, looking items up in connection.fanItems. The constructor tags each button with
 * the item's id and attaches one shared click listener and one shared long-click listener. A click
 * sends command 181 for the name button. Otherwise it maps the button to a slot and sends it
 * through SettingSender, or through ParamSender after a prompt for untrained slots of mode 2
 * items. A long click confirms either a preset (command 180) or a training run.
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

public class FanControls
{
	private ActivityLiveView_v3 liveView;
	private CameraConnection connection;
	private Context context;
	/**
	 * Every long click replaces this field. The preset confirm callback reads it when OK is
	 * pressed.
	 */
	private CommandFrame selectedItem;
	
	/**
	 * The passed view must contain the eight ids looked up below. The listener fields are already
	 * initialised before this body runs.
	 */
	public FanControls(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View dialog, CommandFrame connectionInfo)
	{
		this.context = context;
		this.connection = connection;
		this.liveView = liveView;
		this.selectedItem = connectionInfo;

		ImageButton btnPower = (ImageButton) dialog.findViewById(R.id.btn_power);
		Button bn = (Button) dialog.findViewById(R.id.btn_fan_name);
		ImageButton btnOscillate = (ImageButton) dialog.findViewById(R.id.img_oscillate);
		ImageButton btnSpeed1 = (ImageButton) dialog.findViewById(R.id.img_speed1);
		ImageButton btnSpeed2 = (ImageButton) dialog.findViewById(R.id.img_speed2);
		ImageButton btnSpeed3 = (ImageButton) dialog.findViewById(R.id.img_speed3);
		ImageButton btnMode = (ImageButton) dialog.findViewById(R.id.img_mode);
		ImageButton btnTimer = (ImageButton) dialog.findViewById(R.id.img_timer);

		// Each tag is the boxed item id, which both listeners use as the lookup key.
		btnPower.setTag(connectionInfo.getId());
		btnOscillate.setTag(connectionInfo.getId());
		btnSpeed1.setTag(connectionInfo.getId());
		btnSpeed2.setTag(connectionInfo.getId());
		btnSpeed3.setTag(connectionInfo.getId());
		btnMode.setTag(connectionInfo.getId());
		btnTimer.setTag(connectionInfo.getId());
		bn.setTag(connectionInfo.getId());

		btnPower.setOnClickListener(clickListener);
		btnPower.setOnLongClickListener(longClickListener);

		btnOscillate.setOnClickListener(clickListener);
		btnOscillate.setOnLongClickListener(longClickListener);

		btnSpeed1.setOnClickListener(clickListener);
		btnSpeed1.setOnLongClickListener(longClickListener);

		btnSpeed2.setOnClickListener(clickListener);
		btnSpeed2.setOnLongClickListener(longClickListener);

		btnSpeed3.setOnClickListener(clickListener);
		btnSpeed3.setOnLongClickListener(longClickListener);

		btnMode.setOnClickListener(clickListener);
		btnMode.setOnLongClickListener(longClickListener);

		btnTimer.setOnClickListener(clickListener);
		btnTimer.setOnLongClickListener(longClickListener);

		bn.setText(connectionInfo.getName());

		bn.setOnClickListener(clickListener);
		bn.setOnLongClickListener(longClickListener);
	}
	
	/**
	 * The slot indexes are not contiguous: power 0, oscillate 2, mode 3, timer 4, and the three
	 * speeds 19 to 21. Callers match them against schedule entries' timestamp and pass them as the
	 * slot to SettingSender and ParamSender. The name button and any other view give -1.
	 */
	private int indexForButton(int id)
	{
		switch (id) {
		case R.id.btn_power:  		return 0;
		case R.id.img_oscillate: 	return 2;
		case R.id.img_speed1: 		return 19;
		case R.id.img_speed2: 		return 20;
		case R.id.img_speed3: 		return 21;
		case R.id.img_mode: 		return 3;
		case R.id.img_timer: 		return 4;
		}
		return -1;
	}
	
	private OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			final Integer id = (Integer)v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			// Sound and a 150 ms vibration come before any check, so refused presses still give
			// feedback.
			ActivityMain.vibrator.vibrate(150);
			
			CommandFrame connectionInfo = null;
			// The first item with the tag's id is used. If none matches, the click ends.
			for (CommandFrame connInfo : FanControls.this.connection.fanItems) {
				if (connInfo.getId() == id) {
					connectionInfo = connInfo;
					break;
				}
			}
			if (connectionInfo == null) return;
			
			// Controlling requires privilege level 2
			if (!FanControls.this.liveView.hasPrivilege(FanControls.this.connection, 2)) {
				DialogHelper.showMessage(FanControls.this.context, FanControls.this.context.getText(R.string.tips), FanControls.this.context.getText(R.string.txt_auth_user_privilege_limit), FanControls.this.context.getText(R.string.btn_ok));
				return;
			}
			
			// The name button sends command 181 with the 4-byte id as its payload and bypasses the
			// slot logic.
			if (v.getId() == R.id.btn_fan_name) {
				ByteArrayBuffer stream = new ByteArrayBuffer(8);
				stream.append(ByteUtils.intToBytes(id), 0, 4);
				byte[] bytes = stream.toByteArray();
				FanControls.this.connection.sendCommand(181, bytes, bytes.length);
				return;
			}

			int idx = indexForButton(v.getId());
			if (idx == -1) return;
			
			// In mode 2 a slot needs a schedule entry whose timestamp equals its index; for
			// example, speed 2 needs timestamp 20. With no list or no match the click is dropped.
			// Entries of kind 1 send the setting at once, and other kinds prompt for training.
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
				
				if (params.kind == 1) {
					final SettingSender settingSender = new SettingSender(FanControls.this.liveView, FanControls.this.connection);
					settingSender.sendSetting(id, idx);
				}
				else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(FanControls.this.context);
					builder2.setTitle(FanControls.this.context.getText(R.string.txt_train_button_title));
					builder2.setMessage(R.string.txt_train_button_not_trained);
					// OK is on the negative button. Its callback looks up the item and the entry
					// again when pressed, and trains only if both still exist.
					builder2.setNegativeButton(FanControls.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							CommandFrame connectionInfo = null;
							for (CommandFrame connInfo : FanControls.this.connection.fanItems) {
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
							
							FanControls.this.liveView.setTrainingDevice(connectionInfo);
							final ParamSender paramSender = new ParamSender(FanControls.this.liveView, FanControls.this.connection);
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
				// Outside mode 2 the slot is sent directly, with no schedule check.
				final SettingSender settingSender = new SettingSender(FanControls.this.liveView, FanControls.this.connection);
				settingSender.sendSetting(id, idx);
			}
		}};
		
	/**
	 * Every path returns true, so the long press is consumed and no click follows. Exceptions are
	 * printed and swallowed.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener(){

		@Override
		public boolean onLongClick(View v)
		{
			try {
				System.out.println("long click");
				AlertDialog dlg;

				if (FanControls.this.connection == null)
					return true;

				if (v.getId() == R.id.btn_fan_name) {
					final Integer id = (Integer)v.getTag();
					FanControls.this.selectedItem = null;
					// Without a break, duplicate ids leave the last match in selectedItem.
					for (CommandFrame connInfo : FanControls.this.connection.fanItems) {
						if (connInfo.getId() == id) {
							FanControls.this.selectedItem = connInfo;
						}
					}
					
					if (FanControls.this.selectedItem == null) return true;
					
					// Presets need privilege level 1, while clicks need level 2.
					if (!FanControls.this.liveView.hasPrivilege(FanControls.this.connection, 1)) {
						DialogHelper.showMessage(FanControls.this.context, FanControls.this.context.getText(R.string.tips), FanControls.this.context.getText(R.string.txt_auth_user_privilege_limit), FanControls.this.context.getText(R.string.btn_ok));
						return true;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FanControls.this.context);
					builder.setTitle(FanControls.this.context.getText(R.string.txt_ptz_preset));
					builder.setMessage(FanControls.this.context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(FanControls.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The payload is 12 zero bytes with the id's bytes at the front and
							// byte 4 set to 1, sent as command 180. The id is taken from
							// selectedItem when OK is pressed.
							byte[] bytes = new byte[12];
							Arrays.fill(bytes, (byte)0);
							byte[] tmp = ByteUtils.intToBytes(FanControls.this.selectedItem.getId());
							System.arraycopy(tmp, 0, bytes, 0, tmp.length);
							bytes[4] = 1;
							FanControls.this.connection.sendCommand(180, bytes, bytes.length);								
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
				
				// For the other buttons, the item is looked up by the tag and kept in
				// selectedItem, last match winning.
				final int tag = (Integer)v.getTag();
				FanControls.this.selectedItem = null;
				for (CommandFrame connInfo : FanControls.this.connection.fanItems) {
					if (connInfo.getId() == tag) {
						FanControls.this.selectedItem = connInfo;
					}
				}
				
				if (FanControls.this.selectedItem == null) return true;
				
				final int idx = indexForButton(v.getId());

				if (idx == -1) return true;
				
				// Only mode 2 items with a schedule entry for this slot get the training prompt.
				// Otherwise the long press ends with nothing sent.
				if (FanControls.this.selectedItem.getMode() == 2) {
					if (FanControls.this.selectedItem.schedules == null)
						return true;
					
					AuthInfo params = null;
					for (AuthInfo p : FanControls.this.selectedItem.schedules) {
						if (p.timestamp == idx) {
							params = p;
							break;
						}
					}
					
					if (params == null) return true;
	
					AlertDialog.Builder builder = new AlertDialog.Builder(FanControls.this.context);
					builder.setTitle(FanControls.this.context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button);
					
					builder.setNegativeButton(FanControls.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// This lookup uses the tag captured at long-press time rather than
							// selectedItem, so a later long click does not change which fan is
							// trained.
							CommandFrame connectionInfo = null;
							for (CommandFrame connInfo : FanControls.this.connection.fanItems) {
								if (connInfo.getId() == tag) {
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
							// parameters go out.
							FanControls.this.liveView.setTrainingDevice(connectionInfo);
							final ParamSender paramSender = new ParamSender(FanControls.this.liveView, FanControls.this.connection);
							paramSender.sendParams(tag, idx);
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
