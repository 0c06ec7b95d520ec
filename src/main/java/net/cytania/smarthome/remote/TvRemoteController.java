/*
 * Turns a TV remote layout into commands for one television item held by a camera session. The
 * constructor tags every button with that item's id and attaches the shared click and long-click
 * listeners. A tap checks the user's privilege, then sends a name command, sends a stored key, or
 * offers to train an untrained key. A long press offers to save a preset for the name button, or
 * to retrain a key. Every handler looks the television up again in session.televisionItems by the
 * tag's id, so it works from the list as it is at that moment.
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

public class TvRemoteController {
	private ActivityLiveView_v3 liveView;
	private Context context;
	/**
	 * Gives access to the list of television items and to sendCommand, which every outgoing
	 * command goes through.
	 */
	private CameraConnection session;
	/**
	 * Set from the constructor's item, then overwritten by each long-press lookup; the preset
	 * dialog's OK handler reads whatever it holds when pressed.
	 */
	private CommandFrame selectedTv;
	
	/**
	 * Shared by every remote button; the button is identified by its view id and the television by
	 * its tag.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The tag is the item id set in the constructor; if a view without an Integer tag
			// reached here, the cast would throw.
			final Integer id = (Integer)v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			// Uses the static vibrator of ActivityMain, so that field must be set before any
			// button is tapped.
			ActivityMain.vibrator.vibrate(150);
						
			// If the id is no longer in the session's list, for example because the item was
			// removed, the tap does nothing after the click feedback.
			CommandFrame tv = null;
			for (CommandFrame item : session.televisionItems) {
				if (item.getId() == id) {
					tv = item;
					break;
				}
			}
			if (tv == null) return ;
			
			// A tap needs privilege level 2, while the preset long press asks for level 1; on
			// failure the user only sees a message.
			if (!liveView.hasPrivilege(session, 2)) {
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit) , context.getText(R.string.btn_ok));
				return;
			}
			
			// The name button sends command 181 with a 4-byte payload holding just the id; the
			// buffer starts at capacity 8 but only 4 bytes are appended, so the sent length is 4.
			if (v.getId() == R.id.btn_tv_name) {
				ByteArrayBuffer byteBuffer = new ByteArrayBuffer(8);
				byteBuffer.append(ByteUtils.intToBytes(id), 0, 4);
				session.sendCommand(181, byteBuffer.toByteArray(), byteBuffer.toByteArray().length);
				return;
			}
			
			final int keyCode = keyCodeForView(v.getId());
			// -1 means the view has no key code; 0 is a real code (volume down), so the test must
			// stay against -1.
			if (keyCode == -1) return ;
			
			// In mode 2 a key can only be sent once it has a matching schedule entry; every other
			// mode sends the key straight away.
			if (tv.getMode() == 2) {
				if (tv.schedules == null) return ;
				
				AuthInfo scheduleItem = null;
				// Entries are matched by their timestamp field against the key code; the first
				// match wins.
				for (AuthInfo item : tv.schedules) {
					if (item.timestamp == keyCode) {
						scheduleItem = item;
						break;
					}
				}
				if (scheduleItem == null) return ;
				
				// Kind 1 is sent at once; any other kind leads to a prompt to train the key first.
				if (scheduleItem.kind == 1) {
					SettingSender ss = new SettingSender(liveView, session);
					ss.sendSetting(id, keyCode);
					
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button_not_trained);
					// The OK action sits on the negative button and Cancel on the positive one, so
					// their places in the dialog are swapped from the usual layout.
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // The outer tv and scheduleItem are reassigned, so they are not
                            // effectively final and the inner class cannot capture them. They are
                            // looked up again from the final id and keyCode when OK is pressed,
                            // which also copes with a list that changed while the dialog was open.
                            CommandFrame tv = null;
                            for (CommandFrame item : session.televisionItems) {
                                if (item.getId() == id) {
                                    tv = item;
                                    break;
                                }
                            }
                            if (tv == null || tv.schedules == null) return ;

                            AuthInfo scheduleItem = null;
                            for (AuthInfo item : tv.schedules) {
                                if (item.timestamp == keyCode) {
                                    scheduleItem = item;
                                    break;
                                }
                            }
                            if (scheduleItem == null) return ;
                            
                            // The training device is set before the parameters are sent, so the
                            // live view already knows which television the training reply belongs
                            // to.
                            liveView.setTrainingDevice(tv);

                            ParamSender ps = new ParamSender(liveView, session);
                            ps.sendParams(id, keyCode);
						}
					});
					
					// Cancel has an empty handler; the dialog closes itself and nothing is sent.
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
				
			} else {
				// Modes other than 2 skip the schedule lookup, so every button with a key code
				// sends its setting.
				SettingSender ss = new SettingSender(liveView, session);
				ss.sendSetting(id, keyCode);
			}
		}
	};
	
	/**
	 * Builds at most one dialog per long press: a preset prompt for the name button, or a training
	 * prompt for a key.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			try {
				System.out.println("long click");
				
				// Returns true even when there is nothing to do, which still consumes the press.
				if (session == null) {
					return true;
				}
				
				AlertDialog.Builder alertDialog = null;
				
				if (v.getId() == R.id.btn_tv_name) {
					final int id = (Integer)v.getTag();
					
					selectedTv = null;
				    // The result goes into the selectedTv field rather than a local, because the
				    // OK handler below reads it from there.
				    for (CommandFrame item : session.televisionItems) {
				        if (item.getId() == id) {
				            selectedTv = item;
				            break;
				        }
				    }
				    if (selectedTv == null) return true;
					
					// Only the preset branch checks privilege; the training branch below shows its
					// dialog without a privilege check.
					if (!liveView.hasPrivilege(session, 1)) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit) , context.getText(R.string.btn_ok));
						return true;
					}
					alertDialog = new AlertDialog.Builder(context);
					alertDialog.setTitle(context.getText(R.string.txt_ptz_preset));
					alertDialog.setMessage(context.getText(R.string.txt_set_sh_preset));
					alertDialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            // Command 180 carries 12 bytes: the id from intToBytes in the first
				            // bytes (4 of them for an int), byte 4 set to 1, and the rest zero.
				            byte[] bytes = new byte[12];
				            Arrays.fill(bytes, (byte)0);				            
				            
				            // Reads selectedTv when OK is pressed, so a later long press that
				            // changed the field before then decides which id is sent.
				            byte[] tmpBytes = ByteUtils.intToBytes(selectedTv.getId());
				            System.arraycopy(tmpBytes, 0, bytes, 0, tmpBytes.length);
				            
				            bytes[4] = 1;
				            session.sendCommand(180, bytes, bytes.length);
						}
					});
					
					alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
				} else {
				
					final int id = (Integer)v.getTag();

                    selectedTv = null;
                    // This loop has no break, so if two items share the id the last one wins,
                    // unlike the other lookups.
                    for (CommandFrame item : session.televisionItems) {
                        if (item.getId() == id) {
                            selectedTv = item;
                        }
                    }
                    if (selectedTv == null) return true;
                    
                    final int keyCode = keyCodeForView(v.getId());
                    // Training is only offered for mode 2 items and for views with a key code;
                    // anything else just consumes the press.
                    if (keyCode == -1 || selectedTv.getMode() != 2) {
                        return true;
                    }
                    if (selectedTv.schedules == null) {
                        return true;
                    }
                    
                    // Unlike a tap, the kind is not checked here, so a key that is already trained
                    // can be trained again.
                    AuthInfo scheduleItem = null;
                    for (AuthInfo item : selectedTv.schedules) {
                        if (item.timestamp == keyCode) {
                            scheduleItem = item;
                            break;
                        }
                    }
                    if (scheduleItem == null) return true;
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button);
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same fresh lookup as the tap's training dialog, since scheduleItem
                            // in the outer scope is not effectively final either.
                            CommandFrame tv = null;
                            for (CommandFrame item : session.televisionItems) {
                                if (item.getId() == id) {
                                    tv = item;
                                    break;
                                }
                            }
                            if (tv == null || tv.schedules == null) return ;

                            AuthInfo scheduleItem = null;
                            for (AuthInfo item : tv.schedules) {
                                if (item.timestamp == keyCode) {
                                    scheduleItem = item;
                                    break;
                                }
                            }
                            if (scheduleItem == null) return ;
                            
                            liveView.setTrainingDevice(tv);

                            ParamSender ps = new ParamSender(liveView, session);
                            ps.sendParams(id, keyCode);
                        }
                    });
                    
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
                    
                    // Both branches leave a builder in alertDialog so that one show call covers
                    // them.
                    alertDialog = builder;
				}
				
				// Reached only with a non-null builder, because every path that does not assign
				// one returns before this line.
				alertDialog.create().show();
				
			} catch (Exception e) {
				System.out.println(e);
			}
			
			// Returning true marks the long press as handled, so Android does not also deliver a
			// click to clickListener.
			return true;
		}
	};
	
	/**
	 * The rootView must contain every id looked up below; a missing one gives null, and the first
	 * setTag on it throws.
	 */
	public TvRemoteController(Context _context, ActivityLiveView_v3 _liveView, CameraConnection _session, View rootView, CommandFrame item) {
		this.context = _context;
		this.session = _session;
		this.liveView = _liveView;
		
		this.selectedTv = item;
		
		ImageButton btnPower = (ImageButton) rootView.findViewById(R.id.power);
		
		Button btnTVHeader = (Button) rootView.findViewById(R.id.btn_tv_name);
		Button btnTVChUp = (Button) rootView.findViewById(R.id.btn_tv_ch_inc);
		Button btnTVChDown = (Button) rootView.findViewById(R.id.btn_tv_ch_dec);
		Button btnTVVolUp = (Button) rootView.findViewById(R.id.btn_tv_vol_inc);
		Button btnTVVolDown = (Button) rootView.findViewById(R.id.btn_tv_vol_dec);
		
		Button btnTVLeft = (Button) rootView.findViewById(R.id.btn_tv_left);
		Button btnTVRight = (Button) rootView.findViewById(R.id.btn_tv_right);
		Button btnTVUp = (Button) rootView.findViewById(R.id.btn_tv_up);
		Button btnTVDown = (Button) rootView.findViewById(R.id.btn_tv_down);
		Button btnTVOk = (Button) rootView.findViewById(R.id.btn_tv_ok);
		
		ImageButton btnTVAv = (ImageButton) rootView.findViewById(R.id.btn_tv_av);
		ImageButton btnTVMenu = (ImageButton) rootView.findViewById(R.id.btn_tv_menu);
		ImageButton btnTVHome = (ImageButton) rootView.findViewById(R.id.btn_tv_home);
		ImageButton btnTVMute = (ImageButton) rootView.findViewById(R.id.btn_tv_mute);
		ImageButton btnTVBack = (ImageButton) rootView.findViewById(R.id.btn_tv_back);
		
		
		ImageButton btnTV1 = (ImageButton) rootView.findViewById(R.id.btn_tv_1);
		ImageButton btnTV2 = (ImageButton) rootView.findViewById(R.id.btn_tv_2);
		ImageButton btnTV3 = (ImageButton) rootView.findViewById(R.id.btn_tv_3);
		ImageButton btnTV4 = (ImageButton) rootView.findViewById(R.id.btn_tv_4);
		ImageButton btnTV5 = (ImageButton) rootView.findViewById(R.id.btn_tv_5);
		ImageButton btnTV6 = (ImageButton) rootView.findViewById(R.id.btn_tv_6);
		ImageButton btnTV7 = (ImageButton) rootView.findViewById(R.id.btn_tv_7);
		ImageButton btnTV8 = (ImageButton) rootView.findViewById(R.id.btn_tv_8);
		ImageButton btnTV9 = (ImageButton) rootView.findViewById(R.id.btn_tv_9);
		ImageButton btnTV0 = (ImageButton) rootView.findViewById(R.id.btn_tv_0);
		ImageButton btnTVBackspace = (ImageButton) rootView.findViewById(R.id.btn_tv_backspace);
		ImageButton btnTVChange = (ImageButton) rootView.findViewById(R.id.btn_tv_change);
		
		// Every button gets the same id, so all of them act on the constructor's item even though
		// the handlers look it up again.
		btnTVHeader.setTag(selectedTv.getId());
		
		btnPower.setTag(selectedTv.getId());
		
		btnTVChUp.setTag(selectedTv.getId());
		btnTVChDown.setTag(selectedTv.getId());
		btnTVVolUp.setTag(selectedTv.getId());
		btnTVVolDown.setTag(selectedTv.getId());
		
		btnTVLeft.setTag(selectedTv.getId());
		btnTVUp.setTag(selectedTv.getId());
		btnTVRight.setTag(selectedTv.getId());
		btnTVDown.setTag(selectedTv.getId());
		btnTVOk.setTag(selectedTv.getId());
		
		btnTVAv.setTag(selectedTv.getId());
		btnTVMenu.setTag(selectedTv.getId());
		btnTVHome.setTag(selectedTv.getId());
		btnTVBack.setTag(selectedTv.getId());
		btnTVMute.setTag(selectedTv.getId());
		
		btnTV1.setTag(selectedTv.getId());
		btnTV2.setTag(selectedTv.getId());
		btnTV3.setTag(selectedTv.getId());
		btnTV4.setTag(selectedTv.getId());
		btnTV5.setTag(selectedTv.getId());
		btnTV6.setTag(selectedTv.getId());
		btnTV7.setTag(selectedTv.getId());
		btnTV8.setTag(selectedTv.getId());
		btnTV9.setTag(selectedTv.getId());
		btnTV0.setTag(selectedTv.getId());
		btnTVBackspace.setTag(selectedTv.getId());
		btnTVChange.setTag(selectedTv.getId());
		
		// The header shows the item's name; the same two listener instances are shared by all
		// buttons.
		btnTVHeader.setText(selectedTv.getName());
        btnTVHeader.setOnClickListener(clickListener);
        btnTVHeader.setOnLongClickListener(longClickListener);
		
		btnPower.setOnClickListener(clickListener);
		btnPower.setOnLongClickListener(longClickListener);
		
		btnTVChUp.setOnClickListener(clickListener);
		btnTVChUp.setOnLongClickListener(longClickListener);
		
		btnTVChDown.setOnClickListener(clickListener);
		btnTVChDown.setOnLongClickListener(longClickListener);
		
		btnTVVolUp.setOnClickListener(clickListener);
		btnTVVolUp.setOnLongClickListener(longClickListener);
		
		btnTVVolDown.setOnClickListener(clickListener);
		btnTVVolDown.setOnLongClickListener(longClickListener);
		
		btnTVLeft.setOnClickListener(clickListener);
		btnTVLeft.setOnLongClickListener(longClickListener);
		
		btnTVRight.setOnClickListener(clickListener);
		btnTVRight.setOnLongClickListener(longClickListener);
		
		btnTVUp.setOnClickListener(clickListener);
		btnTVUp.setOnLongClickListener(longClickListener);
		
		btnTVDown.setOnClickListener(clickListener);
		btnTVDown.setOnLongClickListener(longClickListener);
		
		btnTVOk.setOnClickListener(clickListener);
		btnTVOk.setOnLongClickListener(longClickListener);
		
		btnTVAv.setOnClickListener(clickListener);
		btnTVAv.setOnLongClickListener(longClickListener);
		
		btnTVMenu.setOnClickListener(clickListener);
		btnTVMenu.setOnLongClickListener(longClickListener);
		
		btnTVHome.setOnClickListener(clickListener);
		btnTVHome.setOnLongClickListener(longClickListener);
		
		btnTVBack.setOnClickListener(clickListener);
		btnTVBack.setOnLongClickListener(longClickListener);
		
		btnTVMute.setOnClickListener(clickListener);
		btnTVMute.setOnLongClickListener(longClickListener);
		
		btnTV1.setOnClickListener(clickListener);
		btnTV1.setOnLongClickListener(longClickListener);
		
		btnTV2.setOnClickListener(clickListener);
		btnTV2.setOnLongClickListener(longClickListener);
		
		btnTV3.setOnClickListener(clickListener);
		btnTV3.setOnLongClickListener(longClickListener);
		
		btnTV4.setOnClickListener(clickListener);
		btnTV4.setOnLongClickListener(longClickListener);
		
		btnTV5.setOnClickListener(clickListener);
		btnTV5.setOnLongClickListener(longClickListener);
		
		btnTV6.setOnClickListener(clickListener);
		btnTV6.setOnLongClickListener(longClickListener);
		
		btnTV7.setOnClickListener(clickListener);
		btnTV7.setOnLongClickListener(longClickListener);
		
		btnTV8.setOnClickListener(clickListener);
		btnTV8.setOnLongClickListener(longClickListener);
		
		btnTV9.setOnClickListener(clickListener);
		btnTV9.setOnLongClickListener(longClickListener);
		
		btnTV0.setOnClickListener(clickListener);
		btnTV0.setOnLongClickListener(longClickListener);
		
		btnTVBackspace.setOnClickListener(clickListener);
		btnTVBackspace.setOnLongClickListener(longClickListener);
		
		btnTVChange.setOnClickListener(clickListener);
		btnTVChange.setOnLongClickListener(longClickListener);
	}
	
	/**
	 * For example, btn_tv_vol_inc gives 4 and the power button gives 5, while an unlisted view
	 * such as btn_tv_name falls through to the default and gives -1.
	 */
	private int keyCodeForView(int id) {
        // Maps a remote button's view id to its key code; -1 if the view has none.
	    
	    int keyCode = -1;
	    // Case labels must be constant expressions, so this switch only compiles where the R.id
	    // fields are final.
	    switch (id) {
        case R.id.btn_tv_ch_inc:
            keyCode = 1;
            break;
        case R.id.btn_tv_menu:
            keyCode = 2;
            break;
        case R.id.btn_tv_ch_dec:
            keyCode = 3;
            break;
        case R.id.btn_tv_vol_inc:
            keyCode = 4;
            break;
        case R.id.power:
            keyCode = 5;
            break;
        case R.id.btn_tv_mute:
            keyCode = 6;
            break;
        case R.id.btn_tv_1:
            keyCode = 7;
            break;
        case R.id.btn_tv_2:
            keyCode = 8;
            break;
        case R.id.btn_tv_3:
            keyCode = 9;
            break;
        case R.id.btn_tv_4:
            keyCode = 10;
            break;
        case R.id.btn_tv_5:
            keyCode = 11;
            break;
        case R.id.btn_tv_6:
            keyCode = 12;
            break;
        case R.id.btn_tv_7:
            keyCode = 13;
            break;
        case R.id.btn_tv_8:
            keyCode = 14;
            break;
        case R.id.btn_tv_9:
            keyCode = 15;
            break;
        // Codes do not follow button order: 0 maps to 17 while btn_tv_change takes 16, so each
        // mapping must be checked on its own.
        case R.id.btn_tv_0:
            keyCode = 17;
            break;
        case R.id.btn_tv_change:
            keyCode = 16;
            break;
        case R.id.btn_tv_back:
            keyCode = 19;
            break;
        case R.id.btn_tv_up:
            keyCode = 21;
            break;
        case R.id.btn_tv_left:
            keyCode = 22;
            break;
        case R.id.btn_tv_right:
            keyCode = 23;
            break;
        case R.id.btn_tv_down:
            keyCode = 24;
            break;
        case R.id.btn_tv_home:
            keyCode = 25;
            break;
        // Volume down takes 0, which is why "no code" is marked with -1 and not 0.
        case R.id.btn_tv_vol_dec:
            keyCode = 0;
            break;
        case R.id.btn_tv_ok:
            keyCode = 20;
            break;
        case R.id.btn_tv_av:
            keyCode = 18;
            break;
        // Backspace uses 37, apart from the 0–25 range used by the other buttons.
        case R.id.btn_tv_backspace:
            keyCode = 37;
            break;
        default:
            break;
        }
	    
	    return keyCode;
	}
}
