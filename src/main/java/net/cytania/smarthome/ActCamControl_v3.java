/*
 * Controls a single camera, picked by index from ActivityMain.devices, from one screen with
 * buttons for audio, push-to-talk intercom, arming and disarming defense after a chosen delay,
 * video quality, snapshots, recording, browsing recordings and settings. onCreate binds the
 * buttons, resolves the camera, registers this activity as its IO control listener, sends the
 * defense-state query (68) and loads three resource string arrays for the choice dialogs. Camera
 * replies come in through onResponse, which packs them into a Message for the Handler;
 * handleMessage acts only on type 69, where it updates defenseState and the defense icon. Dialog
 * item clicks write temporary selection fields that the OK buttons later read, and defenseState
 * and recording carry state between clicks. onDestroy unregisters the listener added in onCreate.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements ResponseListener so onCreate can register it with the camera and receive IO control
 * replies through onResponse.
 */
public class ActCamControl_v3 extends Activity implements ResponseListener {
	
	/**
	 * Set in onCreate to the most recently created instance; the video-quality and record-list
	 * dialogs use it as their context.
	 */
	public static ActCamControl_v3 instance = null;
	/**
	 * Index into ActivityMain.devices, taken from the "index" extra; it stays -1 when the extra is
	 * missing, and then the settings and record-list buttons do nothing.
	 */
	private int cameraIndex = -1;
	private CameraConnection device = null;
	/**
	 * Set to the same entry as device in onCreate; every command, audio, intercom and recording
	 * call goes through this reference.
	 */
	private CameraConnection activeDevice = null;
	/**
	 * Read from the "section_rfid" extra; here it is only logged.
	 */
	private String sectionRfid = "";
	private int mode = 0;
	/**
	 * Flipped on each sound button click; it picks both the icon and whether startAudio or
	 * stopAudio is called.
	 */
	private boolean soundOn = false;
	private boolean settingsOpened = false; 
	/**
	 * 0 means off and 1 means on. It is written by the type 69 reply, by the countdown finishing
	 * (1), by cancelling the countdown (0) and by disarming (0), and it decides whether the
	 * defense button shows the delay dialog or disarms.
	 */
	private byte defenseState = 0;
	private ListView listView = null;
	protected ImageButton btnSound;
	protected ImageButton btnSetup;
	protected ImageButton btnDefense;
	protected ImageButton btnSnapshot;
	protected ImageButton btnRecord;
	protected ImageButton btnRecordList;
	protected ImageButton btnVideoQuality;
	protected Button btnSpeak;
	/**
	 * Filled in onCreate from R.array.video_quality; it stays null if the resource has no items.
	 */
	private String[] videoQualityItems = null;
	private String[] defenseDelayItems = null;
	private int videoQualityIndex = -1;  // Video quality, index of current selected item
	private int lastSelection = -1;
	/**
	 * Written by item clicks and compared with videoQualityIndex on OK; both start at -1, so
	 * pressing OK without picking an item sends nothing.
	 */
	private int videoQualityTmp = -1;
	/**
	 * Also passed as the checked item, so the dialog reopens on the last pick; while it is still
	 * -1, OK matches no delay case and the countdown runs for 1 second.
	 */
	private int defenseDelayTmp = -1;

	// Recording
	private volatile boolean recording = false;
	private String[] recordListItems = null;
	/**
	 * Index picked in the record-list dialog; it starts at -1, which matches none of the three
	 * branches.
	 */
	private int recordListTmp = -1;
    
	/**
	 * Click handler keyed on view id; bindViews attaches it only to btn_sound, so from this class
	 * only that case runs.
	 */
	private View.OnClickListener soundClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The TV key codes are prepared but not sent
			byte[] ioctrlbuf = null;
			switch (v.getId()) {
				case R.id.tvInput:
					Log.v("TV", "tvInput");
					ioctrlbuf = new byte[] { (byte)0x59, (byte)0x03 };
					break;
				case R.id.tvPowerOff:
					Log.v("TV", "Power Off");
					ioctrlbuf = new byte[] { (byte)0x59, (byte)0x04 };
					break;
				case R.id.tvMute:
					Log.v("TV", "Mute");
					ioctrlbuf = new byte[] { (byte)0x59, (byte)0x02 };
					break;
				case R.id.tv1:
					Log.v("TV", "1");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x01 };
					break;
				case R.id.tv2:
					Log.v("TV", "2");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x02 };
					break;
				case R.id.tv3:
					Log.v("TV", "3");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x03 };
					break;
				case R.id.tv4:
					Log.v("TV", "4");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x04 };
					break;
				case R.id.tv5:
					Log.v("TV", "5");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x05 };
					break;
				case R.id.tv6:
					Log.v("TV", "6");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x06 };
					break;
				case R.id.tv7:
					Log.v("TV", "7");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x07 };
					break;
				case R.id.tv8:
					Log.v("TV", "8");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x08 };
					break;
				case R.id.tv9:
					Log.v("TV", "9");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x09 };
					break;
				case R.id.tv0:
					Log.v("TV", "0");
					ioctrlbuf = new byte[] { (byte)0x96, (byte)0x0A };
					break;
				case R.id.tvUp:
					Log.v("TV", "tvUp");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x06 };
					break;
				case R.id.tvDown:
					Log.v("TV", "tvDown");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x07 };
					break;
				case R.id.tvLeft:
					Log.v("TV", "tvLeft");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x08 };
					break;
				case R.id.tvRight:
					Log.v("TV", "tvRight");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x09 };
					break;
				
				case R.id.btn_sound:
					Log.v("TV", "btn_sound");
					// With no camera the click is ignored before soundOn flips, which keeps the
					// icon and the audio state in step.
					if (activeDevice == null) return;
					
					soundOn = !soundOn;
					if (soundOn) {
						btnSound.setImageResource(R.drawable.cam_btn_1_1);
						activeDevice.startAudio();
					} else {
						btnSound.setImageResource(R.drawable.cam_btn_1_0);
						activeDevice.stopAudio();
					}
					break;
					
				case R.id.tvEnter:
					Log.v("TV", "tvEnter");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x02 };
					break;
				case R.id.tvVolUp:
					Log.v("TV", "tvVolUp");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x0C };
					break;
				case R.id.tvVolDown:
					Log.v("TV", "tvVolDown");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x0D };
					break;
				case R.id.tvChUp:
					Log.v("TV", "tvChUp");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x0E };
					break;
				case R.id.tvChDown:
					Log.v("TV", "tvChDown");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x0F };
					break;
				case R.id.tvMenu:
					Log.v("TV", "tvMenu");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x03 };
					break;
				case R.id.tvOption:
					Log.v("TV", "tvOption");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x05 };
					break;
				case R.id.tvBack:
					Log.v("TV", "tvBack");
					ioctrlbuf = new byte[] { (byte)0x49, (byte)0x04 };
					break;			
				
			}
			
		}
	};

	/**
	 * Holding the speak button runs the intercom: ACTION_DOWN starts it and ACTION_UP stops it.
	 * Returning false lets the Button still handle the touch itself.
	 */
	private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 if (event.getAction() == MotionEvent.ACTION_DOWN) {
				 if (activeDevice != null) activeDevice.startIntercom();
		     } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	 if (activeDevice != null) activeDevice.stopIntercom();
		     }
			return false;
		}
	};

	private View.OnClickListener settingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a resolved camera there is no index to pass to the settings screen.
			if (cameraIndex < 0) return;
			
			settingsOpened = true;
			
			Intent intent = new Intent(ActCamControl_v3.this, IPCSettings.class);
			intent.putExtra("P2PDev_index", cameraIndex);
			// The request code 1 result reaches onActivityResult, which only logs it.
			ActCamControl_v3.this.startActivityForResult(intent, 1);
			
		}
	};
	
	/**
	 * When defense is off, this shows a dialog for the arming delay; when defenseState is anything
	 * else, it disarms at once. The dialog is built in both cases but shown only when off.
	 */
	private View.OnClickListener defenseClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (activeDevice == null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActCamControl_v3.this);
			builder.setTitle(getText(R.string.txtDefenseDelay));   
			builder.setSingleChoiceItems(defenseDelayItems, defenseDelayTmp, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					defenseDelayTmp = which;
				}
			});
			builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                System.out.println("AlertDialog m_arrDefenseDelayCurSelTmp=" + defenseDelayTmp);
	                
	                dialog.dismiss();
	                
	                // Maps the item index 0 to 4 to a delay of 1, 30, 60, 300 or 600 seconds; for
	                // example, item 3 starts a 300 second countdown, and any other value keeps 1.
	                int dly = 1;
	                switch (defenseDelayTmp) {
	                case 0:
	                	dly = 1;
	                	break;
	                case 1:
	                	dly = 30;
	                	break;
	                case 2:
	                	dly = 60;
	                	break;
	                case 3:
	                	dly = 300;
	                	break;
	                case 4:
	                	dly = 600;
	                	break;
	                }
	                
	                startDefenseCountdown(dly);
	            }
	        });
			builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			final AlertDialog dlg = builder.create();
			
			// Only state 0 leads to the delay dialog; any nonzero state, including values other
			// than 1 copied from a reply, takes the disarm path.
			if (defenseState == 0) 
				dlg.show();
			else {
				// Stops a sounding alarm before the disarm command is sent.
				if (ActivityMain.alarmPlayer != null) ActivityMain.alarmPlayer.stop();
				
				defenseState = 0; // 0: OFF, 1: ON
				// The payload is 8 zero bytes, with byte 0 holding the new state.
				byte[] ioctrlbuf = new byte[8];
				Arrays.fill(ioctrlbuf, (byte) 0);
				ioctrlbuf[0] = defenseState;
				if (defenseState == 1)
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
				else
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
				
				// 66: set defense state
				activeDevice.sendCommand(66, ioctrlbuf, ioctrlbuf.length);
			}
		}
		
	};
	
	/**
	 * Casts getParent(), so this activity must be hosted inside an ActivitySmartHome_v3; run on
	 * its own, getParent() is null.
	 */
	private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((ActivitySmartHome_v3) getParent()).takeSnapshot();
		}
	};
	
	private View.OnClickListener videoQualityClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			builder.setTitle(getText(R.string.txtVideoQuality));   
			builder.setSingleChoiceItems(videoQualityItems, videoQualityIndex, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					videoQualityTmp = which;
				}
			});
			builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                System.out.println("AlertDialog m_arrVideoQualityCurSelTmp=" + videoQualityTmp);
	                // Sends only when the choice differs from the stored one, and stores it before
	                // sending.
	                if (videoQualityIndex != videoQualityTmp) {
	                	videoQualityIndex = videoQualityTmp;
	                	
	                	byte[] ioctrlbuf = new byte[8];
	                	Arrays.fill(ioctrlbuf, (byte) 0);
	                	// Byte 1 is set to 1 and byte 2 holds the item index plus 2, so item 0
	                	// sends 2 and item 3 sends 5; all other bytes stay zero.
	                	ioctrlbuf[1] = (byte) 1;
						ioctrlbuf[2] = (byte) (videoQualityIndex + 2);
						// 23: set video quality
	                	activeDevice.sendCommand(23, ioctrlbuf, ioctrlbuf.length);
	                }
	            }
	        });
			builder.setPositiveButton(R.string.btn_cancel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			final AlertDialog dlg = builder.create();
			dlg.show();
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there. It reads the
	 * "data" byte array that onResponse stored and the sender from msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] bData = null;
			if (data != null) bData = data.getByteArray("data");
			CameraConnection camera = (CameraConnection) msg.obj;
			switch(msg.what) {
			
			// For IOCTRL
			case 69: // defense state response
				// Skips the update when ActivityMain.liveViewFlag is 2, when the views are not
				// bound yet, or when the payload is missing or shorter than 8 bytes.
				if (ActivityMain.liveViewFlag == 2 || btnDefense == null || bData == null || bData.length < 8) break;
				// Byte 0 is copied as it is; only the value 1 shows the armed icon.
				defenseState = bData[0]; // 0: OFF, 1: ON
				if (defenseState == 1)
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
				else
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
				break;
			}
		}
	};
	
	/**
	 * Toggles recording. The stop path falls through to the "record stop" message at the end,
	 * while the start path returns after showing its own success or failure message.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean bRet = false;
			if (recording) {
				recording = false;
				activeDevice.stopRecording();
			} else {
				String filePath;
				
				// Recordings go into a folder named after the app under ActivityMain.storagePath.
				filePath = ActivityMain.storagePath + getResources().getString(R.string.app_name);
				bRet = ensureDirectory(filePath);
				if (!bRet) {
					DialogHelper.showMessage(ActCamControl_v3.this, ActCamControl_v3.this.getText(R.string.tips_failed_createdir).toString());
					return;
				}
				
				// For example, a clip started at 09:05:03 with 7 milliseconds gets a name ending
				// in _090503_7.avi, after the zero-padded date part.
				String recordPath = filePath + "/" + buildRecordFileName();

				// A return value of 0 or more counts as started; the 15 is passed through to
				// startRecording unchanged.
				int nRet = activeDevice.startRecording(recordPath, 15);

				if (nRet >= 0) {
					DialogHelper.showMessage(ActCamControl_v3.this, ActCamControl_v3.this.getText(R.string.tips_record_succ).toString());
					recording = true;

					// The media scan broadcast names the folder, not the new file.
					Uri uri = Uri.parse("file://" + filePath);
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					return;
				} else {
					recording = false;
					DialogHelper.showMessage(ActCamControl_v3.this, ActCamControl_v3.this.getText(R.string.tips_record_fail).toString());
					return;
				}
			}

			// Reached only from the stop branch, since both start outcomes return earlier.
			DialogHelper.showMessage(ActCamControl_v3.this, ActCamControl_v3.this.getText(R.string.tips_record_stop).toString());
		}
	};
	
	/**
	 * The record-list dialog offers three targets: 0 opens the local thumbnail list, 1 opens
	 * ActivityEventList with TYPE_RECORD, and 2 opens cameraRecordHistorySearch for this camera.
	 */
	private View.OnClickListener recordListClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (cameraIndex < 0) return;
			
			settingsOpened = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			builder.setTitle(getText(R.string.txt_please_select));
			// Passing -1 opens the list with no item preselected.
			builder.setSingleChoiceItems(recordListItems, -1, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					recordListTmp = which;
				}
			});
			builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) {
	                System.out.println("AlertDialog m_arrListRecordCurSel=" + recordListTmp);
	               
	                if (recordListTmp == 0) { // local file
						String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
						File file = new File(sdCardPath, getResources().getString(R.string.app_name));
						// File.list() returns null when the folder is missing or is not a
						// directory, so that case shows the "no local file" message, as an empty
						// folder does.
						String[] arrFiles = file.list();
						if (arrFiles != null && arrFiles.length > 0) {
							Intent intent = new Intent(ActCamControl_v3.this, ThumbnailVideoList.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							DialogHelper.showMessage(instance, getText(R.string.tips_no_local_file).toString());
						}
	                } else if (recordListTmp == 1) { // remote file
						Intent intent = new Intent(ActCamControl_v3.this, ActivityEventList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("P2PDev_index", cameraIndex);
						intent.putExtra("LIST_TYPE", ActivityEventList.TYPE_RECORD);
						startActivity(intent);
	                } else if (recordListTmp == 2) { // events on the camera
						Intent intent = new Intent(ActCamControl_v3.this, cameraRecordHistorySearch.class);
						intent.putExtra("P2PDev_index", cameraIndex);
						startActivity(intent);
	                }
	            }
	        });
			builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			
			final AlertDialog dlg = builder.create();
			
			dlg.show();
		}
	};
	
	/**
	 * Left empty; the setup is done in onCreate, because Android creates activities through this
	 * no-argument constructor.
	 */
	public ActCamControl_v3() {
		
	}
	
	/**
	 * Shows a cancelable dialog and runs a CountDownTimer for sec*1000 ms with 1000 ms ticks. When
	 * the timer finishes, it sets the state to armed, updates the icon, sends command 66 and
	 * closes the dialog. If the user cancels first, the timer stops and defenseState is reset to 0
	 * without sending anything.
	 */
	private void startDefenseCountdown(int sec) {  
    	AlertDialog dlg = new AlertDialog.Builder(ActCamControl_v3.this).create();  
        String message = "準備佈防!";
        final AlertDialog alertDialog = dlg;
        long delaySec = sec;
        
		final CountDownTimer timer = new CountDownTimer(delaySec*1000, 1000) {  
            
            public void onFinish() {
            	Log.v("CountDownTimer", "onFinish");
            	
            	byte[] ioctrlbuf = new byte[8];
            	Arrays.fill(ioctrlbuf, (byte) 0);
            	defenseState = 1; // 0: OFF, 1: ON
            	ioctrlbuf[0] = defenseState;
            	if (defenseState == 1)
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
				else
					btnDefense.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
            	
            	// 66: set defense state
            	activeDevice.sendCommand(66, ioctrlbuf, ioctrlbuf.length);
            	
            	alertDialog.dismiss();
            }  
            
            public void onTick(long millisUntilFinished) {  
            	Log.v("onTick", millisUntilFinished + "");
            	// Whole seconds come from integer division, so 29500 ms left shows as 29.
            	alertDialog.setMessage(" [ " + activeDevice.username + " ] 將在 " + millisUntilFinished / 1000 + " 秒後佈防!");
            }  
        };  
        
        dlg.setTitle(getText(R.string.txtDefenseDelay));
        dlg.setMessage(message);
        dlg.setCancelable(true);
        // Covers the back key and touches outside the dialog; the button below covers an explicit
        // tap, and both stop the timer so onFinish never arms.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                timer.cancel();
                
                defenseState = 0;
            }
        });
        dlg.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                timer.cancel();
                
                defenseState = 0;
            }
        });
        dlg.show();    
        
        // The timer starts only after the dialog is on screen, since onTick and onFinish write to
        // it.
        timer.start();
    }
    
	/**
	 * Results from the settings screen are only logged, not applied.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ActCamControl_v3", "** onActivityResult **");
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the current content view; every
	 * button listener in the class is attached here.
	 */
	private void bindViews() {
        btnSound = (ImageButton) findViewById(R.id.btn_sound);
        btnSetup = (ImageButton) findViewById(R.id.btn_setup);
        btnSpeak = (Button) findViewById(R.id.btn_speak);
        btnDefense = (ImageButton) findViewById(R.id.btn_defense);
        btnSnapshot = (ImageButton) findViewById(R.id.btn_snapshot);
        btnRecord = (ImageButton) findViewById(R.id.btn_record);
        btnRecordList = (ImageButton) findViewById(R.id.btn_record_list);
        btnVideoQuality = (ImageButton) findViewById(R.id.btn_video_quality);

        btnSound.setOnClickListener(soundClickListener);
        btnSetup.setOnClickListener(settingsClickListener);
        btnSpeak.setOnTouchListener(talkTouchListener);
        btnDefense.setOnClickListener(defenseClickListener);
        btnSnapshot.setOnClickListener(snapshotClickListener);
        btnRecord.setOnClickListener(recordClickListener);
        btnRecordList.setOnClickListener(recordListClickListener);
        btnVideoQuality.setOnClickListener(videoQualityClickListener);
    }
	
	/**
	 * Builds the name as year, month and day, then hour, minute and second, then milliseconds,
	 * with underscores between the groups and .avi at the end. Calendar.MONTH counts from zero,
	 * hence the +1; the two-digit fields get a leading zero below 10, while milliseconds stay
	 * unpadded.
	 */
	private static String buildRecordFileName() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millisecond = calendar.get(Calendar.MILLISECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10)
			sb.append('0');
		sb.append(month);
		if (day < 10)
			sb.append('0');
		sb.append(day);
		sb.append('_');
		if (hour < 10)
			sb.append('0');
		sb.append(hour);
		if (minute < 10)
			sb.append('0');
		sb.append(minute);
		if (second < 10)
			sb.append('0');
		sb.append(second);
		sb.append('_');
		sb.append(millisecond);
		sb.append(".avi");
		return sb.toString();
	}
	
	/**
	 * Sends command 68 with 8 zero bytes; the reply is handled as type 69 in handleMessage.
	 */
	private void requestDefenseStatus() {
		if (activeDevice == null) return;
		
		byte[] ioctrlbuf = new byte[8];
		Arrays.fill(ioctrlbuf, (byte) 0);
		// 68: query defense state
    	activeDevice.sendCommand(68, ioctrlbuf, ioctrlbuf.length);
	}

	/**
	 * Moves a camera reply onto the Handler: the type becomes what, the sender becomes obj, and
	 * any payload goes under "data". With no payload, handleMessage finds no "data" array and case
	 * 69 stops at its null check.
	 */
	@Override
	public void onResponse(int type, Object obj, byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = obj;
		
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Creates one directory level with mkdir, so the parent must already exist; it returns false
	 * only when a SecurityException is thrown.
	 */
	protected boolean ensureDirectory(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (SecurityException e) {
				System.out.println(e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * The order matters here: views are bound first, then the camera is resolved and registered,
	 * then the defense state is queried, and last the dialog item arrays are loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		setContentView(R.layout.cam_v3);
		
		Log.i("onCreate", "onCreate@@@@@@@@@@@@@@@@@@@@");
		
		bindViews();
		
		Intent intent = getIntent();
        cameraIndex = intent.getIntExtra("index", -1);
        sectionRfid = intent.getStringExtra("section_rfid");
        
        Log.v("ActTVControl", "section_rfid=" + sectionRfid);
        
        // Registers this activity for replies; onDestroy removes it again.
        if (cameraIndex >= 0) {
			device = ActivityMain.devices.get(cameraIndex);
			activeDevice = device;
			activeDevice.addIOCtrlListener(this);
        }
        
        // Without a device the activity is finished, but the rest of onCreate still runs.
        if (device == null) this.finish();
        
        requestDefenseStatus();
		
		// Video quality items
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ActCamControl_v3.this, R.array.video_quality, android.R.layout.simple_spinner_item);

		// Copies the adapter's items into a plain String array for setSingleChoiceItems; with zero
		// items the array stays null and the loop does not run.
		int iContentLength = adapter.getCount();
		if (iContentLength > 0) {
			videoQualityItems = new String[iContentLength];
		}
		for (int i = 0; i < iContentLength; i++) {
			videoQualityItems[i] = (adapter.getItem(i)).toString();
		}
				
		// Defense delay items
		adapter = ArrayAdapter.createFromResource(ActCamControl_v3.this, R.array.defense_delay, android.R.layout.simple_spinner_item);

		iContentLength = adapter.getCount();
		if (iContentLength > 0) {
			defenseDelayItems = new String[iContentLength];
		}
		for (int i = 0; i < iContentLength; i++) {
			defenseDelayItems[i] = (adapter.getItem(i)).toString();
		}
		
		// Record list items
		adapter = ArrayAdapter.createFromResource(ActCamControl_v3.this, R.array.list_record, android.R.layout.simple_spinner_item);

		iContentLength = adapter.getCount();
		if (iContentLength > 0) {
			recordListItems = new String[iContentLength];
		}
		for (int i = 0; i < iContentLength; i++) {
			recordListItems[i] = (adapter.getItem(i)).toString();
		}

	}

	/**
	 * Pairs with addIOCtrlListener in onCreate, so the camera stops delivering replies to this
	 * activity once it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (activeDevice != null)
			activeDevice.removeIOCtrlListener(this);
		super.onDestroy();
	}

}
