/*
 * Shows a live or recorded camera stream in an upper panel, with tabs of device-control activities
 * below it. Camera callbacks (onResponse, onImageResult) and the screen-lock check in onTick2
 * become Messages for messageHandler. That handler updates status text, controls, notifications,
 * RFID/section data and the tab list on the main thread. onCreate reads the intent extras and
 * takes the camera from ActivityMain.devices. It then registers this activity as frame and
 * IO-control listener, builds views and tabs, requests the device list and starts AV on a
 * background thread. keepAlive ticks drive FPS updates. releaseCamera undoes the listener
 * registration, stops AV and finishes the activity; the static instance and sectionId are read
 * from elsewhere.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Status;
import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecordResp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.cytania.liveview.TouchedView;

import org.apache.http.util.ByteArrayBuffer;

public class ActivitySmartHome extends TabActivity implements GestureDetector.OnGestureListener, 
	RepeatingTask.TickListener, ImageLoadCallback, ResponseListener {
	
	/**
	 * Retry timer created by the session-closed branch; its own tick cancels it once the camera is
	 * gone or connState reaches 2110.
	 */
	private CountDownTimer disconnectTimer = null;
	/**
	 * Set in onCreate and used by showDefenseDelayDialog as the dialog context.
	 */
	public static ActivitySmartHome instance;
	LocalActivityManager localActivityManager;
	GestureDetector gestureDetector;
	Bundle savedBundle;
	private LinearLayout liveViewLayout = null;
	private LinearLayout topLayout = null;
	private LinearLayout collectionLayout;
	private TouchedView liveView = null;
	private int pendingState = -1;
	/**
	 * The stream currently shown; starts as the same object as camera, but changeCamera replaces
	 * it with another camera picked in camListSpinner.
	 */
	private CameraConnection currentCamera = null;
	private int index = -1;
	/**
	 * The device picked by the "index" extra; commands (device list, join, arming, camera UID) are
	 * sent through it even after currentCamera changes.
	 */
	private CameraConnection camera = null;
	private CountDownTimer joinCountDown = null;
	private TextView camNameText = null;
	private TextView statusText = null;
	private TextView resolutionText = null;
	private TextView sessionInfoText = null;
	private Button snapshotButton = null;
	private Button soundButton = null;
	private Button recordButton = null;
	private Button intercomButton = null;
	private Button backButton = null;
	protected Button extraButtonA = null;
	protected Button extraButtonB = null;
	private Button defenseButton = null;
	private Spinner camIndexSpinner = null;
	/**
	 * Playback toggle; starts true because playback begins in the playing state, and the play-end
	 * status sets it back to false.
	 */
	private boolean isPlaying = true;
	private TextView latestEventText = null;
	private ImageView previewImage = null;
	/**
	 * The first onItemSelected after the listener is set only flips this flag, so the initial
	 * selection does not trigger switchCamera.
	 */
	private boolean spinnerReady = false;
	private boolean soundOn = true;
	private boolean recording = false;
	/**
	 * 0 shows as "P2P", 1 as "RLY", anything else as an empty mode; taken from arg2 of the
	 * frame-rate message.
	 */
	private int connectionType = -1;
	private int frameCount = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	/**
	 * Frames counted since the last FPS update; written under the instance lock by countFrame and
	 * updateFps, which are called from different threads.
	 */
	private int frameCounter = 0;
	/**
	 * fps times 100 rendered as a decimal string by formatFps; shown in the session info line.
	 */
	private String fpsText = "0.00";
	private String playbackTimeText = "";
	private AlertDialog joinDialog = null;
	private int defenseDelayIndex = 0;
	/**
	 * Hex string computed in the RFID branch of messageHandler and passed to every tab activity as
	 * "section_rfid".
	 */
	public String sectionRfid = "";
	private String roomName = "";
	/**
	 * Calls onTick2 on each tick; start(2000) is used everywhere, which matches the 2 seconds
	 * passed to updateFps.
	 */
	protected RepeatingTask keepAlive = new RepeatingTask(this);
	/**
	 * 0 means not armed: the delay dialog only opens at 0, and the arming countdown sets it to 1.
	 */
	public int defenseState = 0;
	private String[] defenseDelayOptions = null;
	/**
	 * Index chosen in the delay dialog; -1 leaves no item checked, and the value survives between
	 * dialogs so the last choice is preselected.
	 */
	private int selectedDelay = -1;

	
	private TabHost tabHost;
	private TabWidget tabWidget;
	protected HideThread hideThread = null;
	/**
	 * Counts tabs added so far; buildTabs uses 0 to add the camera tab once, and onFling wraps
	 * around it.
	 */
	int tabCount = 0;
	int currentTab = 0;
	View camLayout;

	/**
	 * From the "LiveViewType" extra, default 1; the value 2 selects the playback behaviour
	 * throughout.
	 */
	int liveViewType;
	public static int sectionId;
	private TimerTask sessionTimerTask;
	private Timer sessionTimer;
	/**
	 * Tab host height saved before the camera panel is hidden in portrait, restored when it is
	 * shown again; savedWidth does the same in landscape.
	 */
	private int savedHeight = 0;
	private int savedWidth = 0;
	ProgressDialog loadingDialog;
	private Spinner camListSpinner = null;
	MediaPlayer mediaPlayer = null;
	
	
	/**
	 * In playback mode the button pauses or resumes the recording; otherwise it saves the last
	 * frame as a JPEG, like takeSnapshot.
	 */
	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (ActivityMain.liveViewFlag == 2) {
				isPlaying = !isPlaying;
				if (isPlaying) {
					// Command 2 resumes and 1 pauses; the playback-status branch of messageHandler
					// reports cmd 2 as playing and 1 as paused.
					currentCamera.sendPlayback(2);
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
				} else {
					currentCamera.sendPlayback(1);
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_play);
				}
			} else {
				String msg;
				if (isExternalStorageMounted()) {
					// Snapshots go to a SmartHome folder on external storage; a SecurityException
					// on mkdir leaves the method without any message.
					File storeDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome");
					if (!storeDir.exists()) try {
						storeDir.mkdir();
					} catch (SecurityException se) { return; }
					final String dirPath = storeDir.getAbsoluteFile().toString();
					final String filePath = dirPath + "/" + buildSnapshotFileName();
					final Bitmap image = (liveView != null) ? liveView.getLastFrame() : null;
					// No frame yet (view missing or no image) counts as a failed save and shows
					// tips_snapshot0.
					final boolean ok = (image != null) ? saveBitmap(filePath, image) : false;
					if (ok) {
						msg = getText(R.string.tips_snapshot1).toString();
						Uri uri = Uri.parse("file://"+filePath);
						// Asks the media scanner to index the new file so gallery apps list it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
					} else {
						msg = getText(R.string.tips_snapshot0).toString();
					}
				} else {
					msg = getText(R.string.tips_save1).toString();
				}
				DialogHelper.showMessage(ActivitySmartHome.this, msg);
			}
		}
	};

	/**
	 * Flips soundOn first and then makes the icon and the camera audio match the new value.
	 */
	private View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (currentCamera == null)
				return;
			soundOn = !soundOn;
			if (soundOn) {
				soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_on));
				currentCamera.startAudio();
			} else {
				soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
				currentCamera.stopAudio();
			}
		}
	};

	/**
	 * Flips the recording flag and calls enableSound or disableSound on the camera; the rec_start
	 * icon marks the recording state.
	 */
	private View.OnClickListener recordListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (currentCamera == null)
				return;
			recording = !recording;
			if (recording) {
				recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_rec_start));
				currentCamera.enableSound();
			} else {
				recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_rec_stop));
				currentCamera.disableSound();
			}
		}
	};

	/**
	 * Push-to-talk: press starts the intercom and release stops it; returning false lets the
	 * button's own touch handling run too.
	 */
	private View.OnTouchListener intercomTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				if (currentCamera != null)
					currentCamera.startIntercom();
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				if (currentCamera != null)
					currentCamera.stopIntercom();
			}
			return false;
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(final View v) {
			releaseCamera();
		}
	};

	protected View.OnClickListener joinListener = new View.OnClickListener() {
		public void onClick(final View v) {
			switch (v.getId()) {
			// called when btnAllowJoin clicked
			case R.id.btnAllowJoin:
				// Sends a one-byte payload with command 8466 through camera, then shows a dialog
				// that counts down the 60-second join window.
				ByteArrayBuffer baf = new ByteArrayBuffer(1);
				byte[] b = { 0x3c };
				baf.append(b, 0, b.length);
				camera.sendCommand(8466, baf.toByteArray(), baf.toByteArray().length);

				AlertDialog.Builder altDialog = new AlertDialog.Builder(ActivitySmartHome.this);
				joinDialog = altDialog.create();
				joinDialog.setTitle("Zigbee Allow Join");
				joinDialog.setMessage("The Zigbee network allow join now. (in 60 sec)");
				joinDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						joinCountDown.cancel();
					}
				});
				joinDialog.show();
				// start count down
				joinCountDown = new CountDownTimer(60000, 1000) {
					public void onTick(long millisUntilFinished) {
						joinDialog.setMessage("The Zigbee network allow join now. (" + millisUntilFinished / 1000 + " sec)");
					}

					public void onFinish() {
						joinCountDown.cancel();
						joinDialog.dismiss();
					}
				}.start();
				break;
			// The intent built first is replaced by the launcher intent of an installed package;
			// when that package is absent the lookup returns null and nothing starts.
			case R.id.btnSIP:
				Intent mIntent = new Intent("android.intent.action.MAIN");
				mIntent.setClass(getApplicationContext(), ActivitySmartHome.class);
				PackageManager pm = getPackageManager();
				mIntent = pm.getLaunchIntentForPackage("com.dnake");
				if (mIntent == null)
					break;
				mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivityForResult(mIntent, 0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opens the arming delay dialog, first asking for the security password when camType (set by
	 * the 8277 branch) is 1.
	 */
	private View.OnClickListener defenseListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (currentCamera == null)
				return;
			// some devices require the security password first
			if (camera.camType == 1)
				showPasswordDialog();
			else
				showDefenseDelayDialog();
		}
	};

	/**
	 * Runs on the main thread. what is the type code from onResponse, onImageResult or onTick2,
	 * obj is the reporting camera, and the optional payload sits in the bundle under "data". Each
	 * branch ends in super.handleMessage.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			String text;
			final Bundle bundle = msg.getData();
			final byte[] data = (bundle != null) ? bundle.getByteArray("data") : null;
			final CameraConnection eventCamera = (CameraConnection)msg.obj;
			switch (msg.what) {
			// Sends command 8275 with a single zero byte; the battery branch below handles
			// messages of that same type.
			case 1:
				final byte[] zeroData = new byte[1];
				Arrays.fill(zeroData, (byte) 0);
				camera.sendCommand(8275, zeroData, zeroData.length);
				break;
			case 12: // event notify
				System.out.println("*** ActivityLiveView ***, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY");
				if (data == null)
					break;
				// Payload layout read here: alarm type as an int at offset 4, an 8-byte time at
				// offset 8 and a flag byte at 23, so at least 24 bytes are assumed.
				int alarmType = ByteUtils.readIntAt(data, 4);
				byte[] timeData = new byte[8];
				System.arraycopy(data, 8, timeData, 0, 8);
				Ex_DayTime_t eventTime = new Ex_DayTime_t(timeData);
				int eventFlag = data[23] & 0xFF;
				showEventNotification(eventCamera, eventFlag, alarmType, eventTime.getTimeInMillis());
				break;
			case 4113: // RFID code
				// The text before the first "&&" is a hex user id; sectionId is added to its value
				// and the sum re-encoded as hex, e.g. "1a0" with sectionId 3 gives 0x1a3, stored
				// as "1a3".
				String rfSep[] = new String(data).trim().split("&&");
				camera.userId = rfSep[0];
				Log.v("RFID","Got RFID:"+camera.userId);
				int rfidVal = Integer.parseInt(camera.userId, 16) + sectionId;
				sectionRfid = Integer.toString(rfidVal,16);
				break;
			case 4114: // section info
				String sectionStr = new String(data);
				Log.v("ActivitySmartHome - RF_GET_SECTION",sectionStr.trim());
				// The second "&&" field is a device id. The loop counts only camera-type ("c")
				// devices, so iidx matches positions in camListSpinner, which onCreate fills with
				// the same filter. For example, with devices [c, s, c] a match on the third entry
				// selects position 1.
				String[] tmpSeps = sectionStr.trim().split("&&");
				if (tmpSeps.length > 1) {
					Log.v("ActivitySmartHome get camera did:",tmpSeps[1]);
					int iidx = 0;
					for(CameraConnection temp : ActivityMain.devices) {
						if (temp.deviceType.equalsIgnoreCase("c")) {
							if (temp.pendingUid.equalsIgnoreCase(tmpSeps[1])) 
								camListSpinner.setSelection(iidx);						
							iidx++;
						}
					}
					// With no current camera and at least one camera-type device present,
					// currentCamera becomes the first entry of ActivityMain.devices.
					if (currentCamera == null) {
						for(CameraConnection temp : ActivityMain.devices) {
							if (temp.deviceType.equalsIgnoreCase("c")) {
								currentCamera = ActivityMain.devices.get(0);
								break;
							}
						}
					}
					
				}					
				break;				
			// Posted by onTick2 while the keyguard is active; the session is torn down and the
			// activity finishes.
			case 5000:
				System.out.println("INFO_CODE_ANDROID_SCREEN_LOCK");
				releaseCamera();
				break;
			// arg1 is the frame count and arg2 the connection type, giving e.g. "P2P, N=120,
			// 14.50FPS"; the resolution line, e.g. "1280X720", is only set once width and height
			// are non-zero.
			case 65536: // video frame rate
				frameCount = msg.arg1;
				connectionType = msg.arg2;
				String p2pMode = "";
				if (connectionType == 0)
					p2pMode = "P2P";
				else if (connectionType == 1)
					p2pMode = "RLY";

				// Set Resolution
				if (frameWidth != 0 && frameHeight != 0) {
					String resolution = String.format("%dX%d", frameWidth, frameHeight);
					if (resolutionText != null)
						resolutionText.setText(resolution);
				}
				text = String.format("%s, N=%d, %sFPS", p2pMode, frameCount, fpsText);
				if (sessionInfoText != null)
					sessionInfoText.setText(text);
				break;
			// Stores the new width and height, then rebuilds both info lines with the last known
			// connection type and frame count.
			case 65537: // video resolution
				frameWidth = msg.arg1;
				frameHeight = msg.arg2;
				p2pMode = "";
				if (connectionType == 0)
					p2pMode = "P2P";
				else if (connectionType == 1)
					p2pMode = "RLY";

				// Set Resolution
				if (frameWidth != 0 && frameHeight != 0) {
					String resolution = String.format("%dX%d", frameWidth, frameHeight);
					if (resolutionText != null)
						resolutionText.setText(resolution);
				}
				text = String.format("%s, N=%d, %sFPS", p2pMode, frameCount, fpsText);
				if (sessionInfoText != null)
					sessionInfoText.setText(text);


				break;
			// The wrong-password, wrong-DID and connect-failed branches all disable the stream
			// controls and differ only in the status text.
			case 2104: // wrong password
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recordButton != null)
					recordButton.setEnabled(false);
				if (intercomButton != null)
					intercomButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null) 
					statusText.setText(getText(R.string.info_connect_wrong_pwd));					
				break;
			case 2103: // wrong DID
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recordButton != null)
					recordButton.setEnabled(false);
				if (intercomButton != null)
					intercomButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null)
					statusText.setText(getText(R.string.info_connect_wrong_did));	
				break;
			// Reconnects at once, then retries every 3 s for up to 1000000 ms (about 333 ticks).
			// The timer stops when camera is null or connState reaches 2110. Cancel only closes
			// the dialog and leaves those stop conditions in charge.
			case 2106: // session closed
				Log.v("CONN_INFO_SESSION_CLOSED", "CONN_INFO_SESSION_CLOSED**************");
				camera.startConnect(5);
				
				final AlertDialog dialog = new AlertDialog.Builder(ActivitySmartHome.this).create();
				disconnectTimer = new CountDownTimer(1000000,3000){
					@Override
					public void onFinish() {
						Log.v ("CountDownTimer", "onFinish");						
						final byte [] data = new byte [8];
						Arrays.fill(data, (byte) 0);					
						dialog.dismiss();						
					}

					@Override
					public void onTick(long millisUntilFinished) {
						if (camera == null)
						{
							disconnectTimer.cancel();
							dialog.dismiss();
							return;
						}
						camera.startConnect(5);
						
						if (camera.connState >= 2110) {
							dialog.dismiss();
							disconnectTimer.cancel();
						}
												
						dialog.setMessage(" [ "+camera.username+" ] reconnecting!");
					}				
				};				
				dialog.setTitle("Device Disconnected!");
				dialog.setMessage("reconnecting!");
				dialog.setCancelable(true);
				dialog.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				dialog.show();
				disconnectTimer.start();
				break;
			case 2110: // connected
					if (statusText != null)
						statusText.setText(getText(R.string.info_connected));	
					break;	
			case 2102: // no network
				if (statusText != null) 
					statusText.setText(getText(R.string.tips_no_network));
				break;
			case 2105: // connect failed
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recordButton != null)
					recordButton.setEnabled(false);
				if (intercomButton != null)
					intercomButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null) 	
					statusText.setText(getText(R.string.info_connect_fail));
				break;
			// The payload is decimal text; unparsable text counts as 0, and any value other than
			// 2, e.g. "1", raises the battery notification and updates the latest-event line.
			case 8275: // battery state
				String batteryStr = new String(data);
				int batteryState;
				try {
					batteryState = Integer.valueOf(batteryStr.trim());
				} catch (NumberFormatException ex) {
					System.out.println("Could not parse " + ex);
					batteryState = 0;
				}
				if (batteryState != 2) {
					showZigbeeNotification(camera, "Bettery Issue!", 0, true, 0);
					if (latestEventText != null)
						latestEventText.setText("Latest Event - Bettery Issue");
				}
				break;
			// The list fills ActivityMain.channelList. Tabs are rebuilt only when exactly the
			// camera tab exists, i.e. onCreate built the tabs before any channels were known.
			case 117: // device list
				parseDeviceList(data);
				if (tabCount==1)
					buildTabs(savedBundle);
				break;
			// Ignored in live mode and for payloads under 12 bytes. cmd 1 is paused, 2 playing and
			// 4 end; at end the play icon returns so the next tap resumes. cmd 0 with a negative
			// result is a failure.
			case 8: // playback status
				if (ActivityMain.liveViewFlag == 1)
					break;				
				if (data == null || (data != null && data.length < 12))
					break;
				Ex_IOCTRLPlayRecordResp search = new Ex_IOCTRLPlayRecordResp(data, 0);
				if (search.getCmd() == 1) {
					text = String.format("%s, %s", getText(R.string.playback_paused).toString(), playbackTimeText);
					statusText.setText(text);
				} else if (search.getCmd() == 2) {
					text = String.format("%s, %s", getText(R.string.playback_playing).toString(), playbackTimeText);
					statusText.setText(text);
				} else if (search.getCmd() == 4) {
					text = String.format("%s, %s", getText(R.string.playback_play_end).toString(), playbackTimeText);
					statusText.setText(text);
					isPlaying = false;
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_play);
					Toast.makeText(ActivitySmartHome.this, getText(R.string.playback_play_end).toString(), Toast.LENGTH_SHORT).show();
				} else if (search.getCmd() == 0) {
					if (search.getResult() < 0) {
						text = String.format("%s, %s", getText(R.string.playback_fail).toString(), playbackTimeText);
						statusText.setText(text);
					}
				}
				System.out.println(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd=" + search.getCmd() +
					", result=" + search.getResult());
				break;

		    // arg2 is the reported channel; it is compared first so a repeated report leaves the
		    // spinner untouched.
		    case 65538: // camera index
		    	if (currentCamera.camIndex != msg.arg2) {
		    		currentCamera.camIndex = msg.arg2;
		    		camIndexSpinner.setSelection(msg.arg2);
		    	}
		    	break;
		    // "##"-separated text. The first field replaces deviceName, which showPasswordDialog
		    // compares against, only when longer than 2 characters. The second field sets camType,
		    // and camType 1 requires that password before arming.
		    case 8277:  // get security password
				final String[] zbPwdSeps = (new String(data)).trim().split("##");
				if (zbPwdSeps[0].trim().length() > 2)
					camera.deviceName = zbPwdSeps[0].trim(); // set "password"
				camera.camType = Integer.valueOf(zbPwdSeps[1].trim());
				System.out.println ("ZE_GET_SECURITY_PASSWORD:"+camera.deviceName+","+camera.camType);
				break;
			}
			super.handleMessage(msg);
		}
	};


	
	/**
	 * After an 8-byte Status header, record x starts at 8+size*x, with size 76 or 92 for version
	 * 1. For example, version 1 and x=2 read bytes 192 to 284. Records are appended to
	 * channelList, and any exception is printed and the rest skipped. The return value is always
	 * 0.
	 */
	private int parseDeviceList(byte[] data) {
		try {
			Status status = new Status(data);
			int size = 76;
			if (status.getVersion() == 1)
				size = 92;
			for (int x = 0; x < status.getCount(); x++) {
				int offset = 8+size*x;
				CommandFrame device = new CommandFrame(Arrays.copyOfRange(data, offset, offset + size), 0, false);
				ActivityMain.channelList.add(device);
				System.out.println(" ** id:"+device.getId()+", :"+device.getName()+", devType:"+device.getKind());
			}
		} catch (Exception ex) {
			System.out.println("Exception: "+ex);
		}
		return 0;
	}	
	
	
	/**
	 * Inflates the tab indicator layout and puts the label into its text view.
	 */
	private static View createTabView(Context context, String text) 
	{
		View tabView = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
		tv.setText(text);
		return tabView;
	}	
	
	/**
	 * Posts notification id 0, so a new event replaces the previous event notification. Tapping it
	 * opens ActivityLiveView for this camera with FromEventNotify set. alarmType indexes the
	 * alarm_type string array. Exceptions are printed and swallowed, so an index outside that
	 * array shows nothing.
	 */
	private void showEventNotification(CameraConnection camera, int eventFlag, int alarmType, long whenTime)
	{
		NotificationManager manager=(NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);
		try
		{
			Intent intentDownload=new Intent(this,ActivityLiveView.class);
			intentDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intentDownload.putExtra("index", ActivityMain.indexOfDevice(camera));
			intentDownload.putExtra("FromEventNotify",true);
            PendingIntent appIntent=PendingIntent.getActivity(ActivitySmartHome.this, 0, intentDownload,PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notify=new Notification();
            // The notification's "when" is the event time moved back one calendar month, while the
            // text shows the current time.
            Calendar mCalendar = Calendar.getInstance();  
            mCalendar.setTimeZone(TimeZone.getDefault());  
            mCalendar.setTimeInMillis(whenTime);  
            mCalendar.add (Calendar.MONTH, -1);
			notify.icon=R.drawable.ez_launcher;
			notify.tickerText=String.format(getText(R.string.ntfIncomingEvent).toString(),
					camera.username);
			notify.when=mCalendar.getTimeInMillis();
			// Auto-cancel removes it when tapped; no-clear keeps it through a clear-all.
			notify.flags|=Notification.FLAG_AUTO_CANCEL;
			notify.flags|=Notification.FLAG_NO_CLEAR;
            String strTimeFormat = "MM-dd hh:mm:ss";
			String[] alarmTypes  = getResources().getStringArray(R.array.alarm_type);
            CharSequence strTm = DateFormat.format(strTimeFormat,new Date().getTime());
			String strPrintMsg = String.format("!!!  [ %s ]  [ %s ]  [ %s ]",strTm.toString(),camera.username,alarmTypes[alarmType]);
			Notification shown=new Notification.Builder(ActivitySmartHome.this)
				.setContentTitle(notify.tickerText)
				.setContentText(strPrintMsg)
				.setSmallIcon(notify.icon)
				.setTicker(notify.tickerText)
				.setWhen(notify.when)
				.setContentIntent(appIntent)
				.build();
			shown.flags|=notify.flags;
			manager.notify(0, shown);
			if (latestEventText != null)
				latestEventText.setText(strPrintMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	/**
	 * Posts under id 1, separate from event notifications (id 0), so a new message of this kind
	 * replaces only the previous one. The text carries the current time, the camera name and
	 * zbMessage.
	 */
	private void showZigbeeNotification(CameraConnection camera, String zbMessage, 
			long whenTime, boolean ring, int id)
	{	
		Log.v("*** SmartHome showNotification_Zigbee:", zbMessage);
		NotificationManager manager=(NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);
		try
		{
			Intent intentDownload=new Intent(this,ActivityLiveView.class);
			intentDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intentDownload.putExtra("index", ActivityMain.indexOfDevice(camera));
			intentDownload.putExtra("FromEventNotify",true);
            PendingIntent appIntent=PendingIntent.getActivity(ActivitySmartHome.this, 0, intentDownload,PendingIntent.FLAG_UPDATE_CURRENT);
			
            Calendar mCalendar = Calendar.getInstance();  
            mCalendar.setTimeZone(TimeZone.getDefault());  
            mCalendar.setTimeInMillis(whenTime);  
            mCalendar.add (Calendar.MONTH, -1);
			
            String strTimeFormat = "MM-dd hh:mm:ss";
			String[] alarmTypes  = getResources().getStringArray(R.array.alarm_type);
            CharSequence strTm = DateFormat.format(strTimeFormat,new Date().getTime());
			String strPrintMsg = String.format("!!!  [ %s ]  [ %s ]  [ %s ]",strTm.toString(),camera.username,zbMessage);
			
			
			Notification notify=new Notification.Builder(ActivitySmartHome.this)
				.setContentTitle(String.format(getText(R.string.ntfIncomingEvent).toString(), camera.username))
				.setContentText(strPrintMsg)
				.setSmallIcon(R.drawable.ez_launcher)
				.build();
			
			notify.flags|=Notification.FLAG_AUTO_CANCEL;
			notify.flags|=Notification.FLAG_NO_CLEAR;
			
			manager.notify(1, notify);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
		
	}

	
	/**
	 * Shows a dialog counting down delaySeconds, one tick per second. When it finishes, it sets
	 * defenseState to 1, switches the icon and sends command 8531 with an 8-byte payload whose
	 * first byte is that state. Cancelling by button or back key stops the timer, so nothing is
	 * sent.
	 */
	private void startDefenseCountdown(int delaySeconds)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final CountDownTimer disarmTimer = new CountDownTimer(delaySeconds*1000,1000){
			@Override
			public void onFinish() {
				Log.v ("CountDownTimer", "onFinish");
				final byte [] data = new byte [8];
				Arrays.fill(data, (byte) 0);
				defenseState = 1;
				data[0] = (byte)(defenseState & 0xFF);
				if (defenseState >= 1)
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
				else
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
				camera.sendCommand (8531, data, data.length);
				dialog.dismiss();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				dialog.setMessage(" [ "+camera.username+" ] 將在 "+(millisUntilFinished/1000)+" 秒後佈防!");
			}				
		};
		dialog.setTitle(getText(R.string.txtDefenseDelay));
		dialog.setMessage("準備佈防!");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				disarmTimer.cancel();
				defenseDelayIndex = 0;
			}
		});
		dialog.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				disarmTimer.cancel();
				defenseDelayIndex = 0;
			}
		});
		dialog.show();
		disarmTimer.start();		
	}	
	
	
	/**
	 * Rebuilds the tab host on a fresh LocalActivityManager. The camera tab is added only while
	 * tabCount is 0. With channels present, a switch tab follows, plus one TV tab per kind-0
	 * channel carrying its id. For example, kinds [0,3,0] give camera, switch, TV(first id),
	 * TV(third id).
	 */
	private void buildTabs(Bundle savedInstanceState) {
		Resources res = getResources();
		Log.v("buildTabPages", "buildTabPages");
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabWidget=(TabWidget)findViewById(android.R.id.tabs);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab changes play a click and vibrate for 200 ms.
				camLayout.playSoundEffect(SoundEffectConstants.CLICK);
				Vibrator vr=(Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				vr.vibrate(200);
			}
		});
		localActivityManager=new LocalActivityManager(this,false);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);
		tabWidget.setDividerDrawable(R.drawable.tab_divider);
		
		if (tabCount == 0) {
			addTab(new TextView(this), getString(R.string.func_cam),0);
		}
		if (ActivityMain.channelList.size() > 0) {
			addTab(new TextView(this), getString(R.string.func_sw),0);
			for (CommandFrame temp : ActivityMain.channelList)			
			{
				if (temp.getKind() != 0) continue;
				
				Log.i("setupTab","tv");
				
				addTab(new TextView(this), getString(R.string.func_tv),temp.getId());					
			}
		}

		tabHost.setCurrentTab(0);
	}
	
	
	/**
	 * Counts the tab, then picks the activity by comparing the label with the localized tab names;
	 * the first match wins and unknown labels open the settings activity. The Intent passed to
	 * setContent last is the content actually used.
	 */
	private void addTab(final View tabContentView, String tabIndicator,int aid) {
		View tabIndicatorView = createTabView(tabHost.getContext(), tabIndicator);
		tabCount ++;
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabIndicator)
				.setIndicator(tabIndicatorView)
				.setContent(new TabHost.TabContentFactory() {
					
					@Override
					public View createTabContent(String tag) {
						return tabContentView;
					}
				});
		
		Intent temp = null;
		
		Log.i("setupTab","setupTabsetupTabsetupTabsetupTab");
		
		if (tabIndicator.equalsIgnoreCase(getString(R.string.func_sw))) 
				temp = new Intent(this, ActSwitchControl_v3.class);
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_tv)))
				temp = new Intent(this, ActTVControl_v3.class); 	
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_cam)))
			temp = new Intent(this, ActCamControl_v3.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_ac)))
			temp = new Intent(this, ActACControl_v3.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_door)))
			temp = new Intent(this,ActListDoor.class);
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_curtain)))
			temp = new Intent(this, ActListCurtain.class);
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_ac)))
			temp = new Intent(this, ActACControl.class);		
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_tv)))
			temp = new Intent(this, ActTVControl_v3.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_stb)))
			temp = new Intent(this, ActSTBControl.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_dvd)))
			temp = new Intent(this, ActDVDControl.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_speaker)))
			temp = new Intent(this, ActSpeakerControl.class); 
		else if (tabIndicator.equalsIgnoreCase(getString(R.string.func_projector)))
			temp = new Intent(this, ActProjectorControl.class); 
		else
			temp = new Intent(this, ActSmartHomeSetting.class); 
		
		
		// put some parameter to the sub Activity for identity and communication
		temp.putExtra("index", index);
		// Every tab activity gets the device index, section id, section RFID and its own channel
		// id as "devID".
		temp.putExtra("section_id", sectionId);
		temp.putExtra("section_rfid", sectionRfid);
		temp.putExtra("devID", aid);
		tabSpec.setContent(temp);
		tabHost.addTab(tabSpec);

	}	
	
	/**
	 * Binds the live-view widgets and their listeners and sets the playback or snapshot icon. With
	 * a current camera it fills the status lines, attaches the stream to the live view and
	 * registers for frames and IO-control data.
	 */
	private void initViews(int liveViewType) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		liveViewLayout = (LinearLayout) findViewById(R.id.view_linear_layout);
		
		camNameText = (TextView) findViewById(R.id.text_cam_name);
		statusText = (TextView) findViewById(R.id.text_status);
		resolutionText = (TextView) findViewById(R.id.text_reso);
		sessionInfoText = (TextView) findViewById(R.id.text_session_info);
		soundButton = (Button) findViewById(R.id.img_sound);
		recordButton = (Button) findViewById(R.id.img_manu_rec);
		intercomButton = (Button) findViewById(R.id.img_intercomm);
		backButton = (Button) findViewById(R.id.img_back);
		snapshotButton = (Button) findViewById(R.id.img_snapshot);
		camIndexSpinner = (Spinner) findViewById(R.id.spinnerCamIndex);	
		topLayout = (LinearLayout)findViewById(R.id.linearLayout_top);
		collectionLayout = (LinearLayout)findViewById(R.id.linear_collection);
		
		if (liveViewType == 2)
			snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
		else
			snapshotButton.setBackgroundResource(R.drawable.btn_selor_snapshot);
		
		soundButton.setOnClickListener(soundListener);
		recordButton.setOnClickListener(recordListener);
		intercomButton.setOnTouchListener(intercomTouchListener);
		backButton.setOnClickListener(backListener);
		snapshotButton.setOnClickListener(snapshotListener);
		int orientation = ((WindowManager)ActivitySmartHome.this.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getOrientation();
		topLayout.setVisibility(View.VISIBLE);
		
		
		if (currentCamera != null) {
			camNameText.setText(currentCamera.username);
			String text;
			// Below 2110 the connection status itself is shown; at 2110 or above the text depends
			// on live (1) or playback (2) mode.
			if (currentCamera.connState < 2110) {
				text = ActivityMain.getConnectStatusText(this, currentCamera.connState);
				statusText.setText(text);
			} else {
				switch (liveViewType) {
					case 1:
						text = ActivityMain.getConnectStatusText(this, 2110);
						statusText.setText(text);
					break;
					case 2:
						text = String.format("%s, %s", getText(R.string.playback_playing).toString(), playbackTimeText);
						statusText.setText(text);
						break;
				}
			}
			resolutionText.setText("Unknown");
			sessionInfoText.setText("Unknown, N=0, 0.00FPS");
			liveView = (TouchedView) findViewById(R.id.view_live_smarthome);
			currentCamera.stopVideoStream(false);
			liveView.attachCamera(currentCamera, 0);
			currentCamera.addFrameListener(this);
			currentCamera.addIOCtrlListener(this);
		}else{
			Log.v("m_curCamera is NULL", "m_curCamera is NULL *****************");
		}
		// Channel changes only switch cameras in live mode, and only after the first, initial
		// selection has set spinnerReady.
		camIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				System.out.println( " spinnerCamIndex.setOnItemSelectedListener, id=" + id);
				if (ActivityMain.liveViewFlag == 1) {
					if (spinnerReady)
						currentCamera.switchCamera(position, soundOn);
					if (!spinnerReady)
						spinnerReady = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/**
	 * type becomes what, sessionCode arg1 and bitmapResult arg2, matching how the frame-rate and
	 * resolution branches read them.
	 */
	@Override
	public void onImageResult(int type, Object camera, int sessionCode, int bitmapResult) {
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.arg1 = sessionCode;
		msg.arg2 = bitmapResult;
		msg.obj = camera;
		messageHandler.sendMessage(msg);
		
	}
	
	@Override
	public void onBitmapReady(Bitmap bitmap) {
		countFrame();
	}
	

	/**
	 * Synchronized with the block in updateFps so frames counted during a reset are not lost.
	 */
	public synchronized void countFrame() {
		++frameCounter;
	}
	
	/**
	 * Called every 2 s by keepAlive; the 2 must match that period for the FPS value to be correct.
	 */
	@Override
	public void onTick2() {
		updateFps(2);
		if (isScreenLocked(this)) {
			Message msg = messageHandler.obtainMessage();
			msg.what = 5000;
			msg.obj = currentCamera;
			messageHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Full teardown runs only when both camera references are set; the activity finishes in either
	 * case.
	 */
	private void releaseCamera() {
		if (liveView != null)
			liveView.detachCamera();
		if (currentCamera != null && camera != null) {
			currentCamera.removeIOCtrlListener(this);
			currentCamera.removeFrameListener(this);
			currentCamera.stopAV();
			keepAlive.stop();
			camera.removeIOCtrlListener(this);
			camera.removeFrameListener(this);
			currentCamera = null;
			camera = null;
			if (sessionTimer != null) {
				sessionTimer.cancel();
				sessionTimer.purge();
				sessionTimer = null;
			}

			if (sessionTimerTask != null) {
				sessionTimerTask.cancel();
				sessionTimerTask = null;
			}
			ActivitySmartHome.this.finish();
		} else
			ActivitySmartHome.this.finish();
	}

	/**
	 * Compares the entry case-insensitively with camera.deviceName (set by the 8277 branch).
	 * Submit sits on the negative button slot and Cancel on the positive one.
	 */
	private void showPasswordDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = inflater.inflate(R.layout.checksecpwd, null);
		final EditText pwdInput = (EditText) textEntryView.findViewById(R.id.pwd);
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setView(textEntryView, 4, 0, 4, 0);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (pwdInput.getText().toString().equalsIgnoreCase(camera.deviceName)) { 
					dialog.dismiss();
					showDefenseDelayDialog();
				} else {
					String msg = "Wrong Password!";
					DialogHelper.showMessage(ActivitySmartHome.this, msg);
				}
			}
		});
		dlg.setButton (DialogInterface.BUTTON_POSITIVE, getText(R.string.txt_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Maps the chosen index to seconds: 0→1, 1→30, 2→60, 3→300, 4→600, and no choice (-1) also
	 * gives 1. The dialog shows only when not armed; when armed, opening it instead stops
	 * ActivityMain.alarmPlayer if one exists.
	 */
	private void showDefenseDelayDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(instance);
		alertDlg.setTitle(getText(R.string.txtDefenseDelay));
		alertDlg.setSingleChoiceItems (defenseDelayOptions, selectedDelay, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				selectedDelay = which;
			}
		});
		alertDlg.setNegativeButton (getText(R.string.btn_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				System.out.println("AlertDialog m_arrDefenseDelayCurSelTmp="+selectedDelay);
				dialog.dismiss();
				int delay = 1;
				switch (selectedDelay) {
				case 0: // 0 second
					delay = 1;
					break;
				case 1: // 30 seconds
					delay = 30;
					break;
				case 2: // 60 seconds
					delay = 60;
					break;
				case 3: // 300 seconds
					delay = 300;
					break;
				case 4: // 600 seconds
					delay = 600;
					break;
				default:
					break;
				}
				startDefenseCountdown(delay);
			}
		});
		alertDlg.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		final AlertDialog dialog = alertDlg.create();
		if (defenseState == 0)
			dialog.show();
		else if (ActivityMain.alarmPlayer != null)
			ActivityMain.alarmPlayer.stop();
	}

	/**
	 * Uses the keyguard state to tell whether the device is locked.
	 */
	public static final boolean isScreenLocked(Context ctx) {
		KeyguardManager km = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Builds yyyyMMdd_HHmmss_ms.jpg from the current time; milliseconds are not padded, e.g.
	 * 9:05:02 and 45 ms end in "_090502_45.jpg".
	 */
	private static String buildSnapshotFileName () {
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH)+1;
		int day = calendar.get (Calendar.DAY_OF_MONTH);
		int hour = calendar.get (Calendar.HOUR_OF_DAY);
		int minute = calendar.get (Calendar.MINUTE);
		int second = calendar.get (Calendar.SECOND);
		int milliSecond = calendar.get (Calendar.MILLISECOND);
		
		StringBuffer sb = new StringBuffer ();
		sb.append (year);
		if (month < 10)
			sb.append ('0');
		sb.append (month);
		if (day < 10)
			sb.append ('0');
		sb.append (day);
		sb.append ('_');
		if (hour < 10)
			sb.append ('0');
		sb.append (hour);
		if (minute < 10)
			sb.append ('0');
		sb.append (minute);
		if (second < 10)
			sb.append ('0');
		sb.append (second).append ("_").append (milliSecond);
		sb.append (".jpg");
		
		return (sb.toString());
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Writes JPEG at quality 80; a null or empty path, or any exception, returns false, and the
	 * stream is closed on that failure path.
	 */
	private boolean saveBitmap(String path, Bitmap image) {
		if (path != null && path.length() > 0) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path);
				image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
				return (true);
			} catch (Exception e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				return (false);
			}
		} else
			return (false);
	}

	/**
	 * Same save path and messages as the snapshot button in live mode, callable from outside the
	 * button.
	 */
	public void takeSnapshot() {
		String msg;
		if (isExternalStorageMounted()) {
			File storeDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome");
			if (!storeDir.exists()) try {
				storeDir.mkdir();
			} catch (SecurityException se) { return; }
			final String dirPath = storeDir.getAbsoluteFile().toString();
			final String filePath = dirPath + "/" + buildSnapshotFileName();
			final Bitmap image = (liveView != null) ? liveView.getLastFrame() : null;
			final boolean ok = (image != null) ? saveBitmap(filePath, image) : false;
			if (ok) {
				Uri uri = Uri.parse("file://"+filePath);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
				msg = getText(R.string.tips_snapshot1).toString();
			} else {
				msg = getText(R.string.tips_snapshot0).toString();
			}
		} else {
			msg = getText(R.string.tips_save1).toString();
		}
		DialogHelper.showMessage(this, msg);
	}

	/**
	 * Inserts a decimal point two digits from the right: 1450 gives "14.50", 45 gives "0.45", 7
	 * gives "0.07" and 0 gives "0.00".
	 */
	protected String formatFps(long fpsX100) {
		StringBuffer sb = new StringBuffer(Long.toString(fpsX100));
		int length = sb.length();
		if (length > 2)
			sb.insert(length - 2, '.');
		else
			sb.insert(0, length == 2 ? "0." : "0.0");
		return (sb.toString());
	}
	
	/**
	 * Integer fps times 100 over the interval, e.g. 29 frames in 2 s gives 1450, shown as "14.50";
	 * a non-positive interval is ignored so nothing divides by zero.
	 */
	public void updateFps(long timeInSec) {
		if (timeInSec <= 0) return;
		long fpsX100;
		synchronized (this) {
			fpsX100 = frameCounter * 100 / timeInSec;
			frameCounter = 0;
		}
		fpsText = formatFps(fpsX100);
	}

	/**
	 * Called off the main thread; the payload travels in the bundle under "data", and a null
	 * payload leaves no bundle, so the handler then reads data as null.
	 */
	@Override
	public void onResponse(int type, Object camera, byte[] data) {
		final Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = camera;
		if (data != null) {
			final Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			String s = new String(data);
			Log.v("SmartHome onRecvIOCtrlData:", msg.what + " - " + s.trim());		
			msg.setData(bundle);
		} else
			Log.v("SmartHome onRecvIOCtrlData:", "data is null!!!!");
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Payload: 1 byte section number, 128 zero bytes, the UID bytes zero-padded to 32, then 8 zero
	 * bytes. For example, a 20-byte UID gives 1+128+20+12+8 = 169 bytes; a UID over 32 bytes gets
	 * no padding. It is sent with command 4370.
	 */
	public void sendCameraUid(int secNum, String deviceUID) {
		Log.v("setCamUid", "Set Section:"+secNum+", DID:"+deviceUID);
		ByteArrayBuffer baf = new ByteArrayBuffer(169);
		byte[] b = { (byte)secNum };
		baf.append(b, 0, b.length);
		byte[] zero = { (byte)0 };			
		for (int i = 0; i < 64; i++) {
			baf.append(zero, 0, zero.length);
		}
		for (int i = 0; i < 64; i++) {
			baf.append(zero, 0, zero.length);
		}   
		baf.append(deviceUID.getBytes(), 0, deviceUID.getBytes().length);

		for (int i = 0; i < (32-deviceUID.getBytes().length); i++)
		{
			baf.append(zero, 0, zero.length);
		}
		for (int i = 0; i < 8; i++)
		{
			baf.append(zero, 0, zero.length); 
		}
		camera.sendCommand(4370, baf.toByteArray(), baf.toByteArray().length);    		
	}
	
	/**
	 * Stops the shown stream, then finds the camera-type device with this name. count indexes the
	 * full device list while camIdx counts only cameras, so the spinner selection matches
	 * camListSpinner. If nothing matches, the stopped previous camera stays current and its
	 * pendingUid is sent.
	 */
	public void changeCamera(String name) {
		Log.v("**** changeCamera", "change to ["+name+"]");
		if (liveView != null)
			liveView.detachCamera();
		currentCamera.removeFrameListener(this);
		currentCamera.stopAV();
		keepAlive.stop();
		if (liveView != null)
			liveView.setImageDrawable (null);
		int count = 0;
		int camIdx = 0;
		for (CameraConnection cam : ActivityMain.devices) {
			if (cam.deviceType.equalsIgnoreCase("c")) {
				if (cam.username.equals(name)) {
					currentCamera = ActivityMain.devices.get(count);
					this.applyCameraState(true);
					Log.v("cam_list.setSelection",""+camIdx);
					camListSpinner.setSelection(camIdx);
					
				}
			}
			if (cam.deviceType.equalsIgnoreCase("c"))
				camIdx++;
			count++;
		}											
		sendCameraUid(sectionId,currentCamera.pendingUid);
	}	
	
	/**
	 * Needs a non-null currentCamera, which the later lines use without a check. Failed states
	 * (2103–2105) disable the controls. Any other state enables them, registers the listeners,
	 * starts AV when allowConnect is true and restarts keepAlive.
	 */
	public void applyCameraState(boolean allowConnect) {
		if (liveView != null)
			liveView.setImageDrawable (null);
		if (currentCamera != null) {
			if (currentCamera.connState == 2105 ||
					currentCamera.connState == 2103 ||
					currentCamera.connState == 2104) {
				snapshotButton.setEnabled(false);
				soundButton.setEnabled(false);
				recordButton.setEnabled(false);
				intercomButton.setEnabled(false);
				camIndexSpinner.setEnabled(false);
				if (liveView != null)
					liveView.setImageDrawable (null);
			} else {
				if (ActivityMain.liveViewFlag == 2) {
					camIndexSpinner.setEnabled(false);
					soundButton.setVisibility(View.INVISIBLE);
					recordButton.setVisibility(View.INVISIBLE);
					intercomButton.setVisibility(View.INVISIBLE);
				} else
					camIndexSpinner.setEnabled(true);
				snapshotButton.setEnabled(true);
				soundButton.setEnabled(true);
				recordButton.setEnabled(true);
				currentCamera.stopVideoStream(false);
				currentCamera.addFrameListener(this);
				currentCamera.addIOCtrlListener(this);
				if (allowConnect)
					currentCamera.startAV(ActivityMain.liveViewFlag, (byte)0, 0);
				keepAlive.start(2000);
			}
			// The intercom button is hidden whatever the connection state.
			intercomButton.setVisibility(View.INVISIBLE);
		}				
		camIndexSpinner.setSelection(0);
		String text;
		camNameText.setText(currentCamera.username);
		if (currentCamera.connState < 2110) {
			text = ActivityMain.getConnectStatusText(this, currentCamera.connState);
			statusText.setText(text);
			statusText.setTextColor(Color.GREEN);
		} else {
			switch (ActivityMain.liveViewFlag) {
			case 1:
				text = ActivityMain.getConnectStatusText(this, 2110);
				statusText.setText(text);
				statusText.setTextColor(Color.GREEN);
				break;
			case 2:
				text = String.format("%s, %s", getText(R.string.playback_playing).toString(), playbackTimeText);
				statusText.setText(text);
				statusText.setTextColor(Color.RED);
				break;
			}
		}
		resolutionText.setText("Unknown");
		sessionInfoText.setText("Unknown, N=0, 0.00FPS");
		liveView = (TouchedView) findViewById(R.id.view_live_smarthome);
		if (liveView != null)
			liveView.setImageDrawable (null);
		else
			Log.v ("m_viewLive", "m_viewLive is null!!!!!!!!!!!!!!!!!!!");
		currentCamera.addIOCtrlListener(ActivitySmartHome.this);
		currentCamera.addFrameListener(this);
		liveView.attachCamera(ActivitySmartHome.this.currentCamera, 0);
	}	

	/**
	 * Stops audio (when on) and AV off the main thread while the camera panel animates away.
	 */
	class HideThread extends Thread {
		public void run () {
			super.run();
			if (soundOn)
				currentCamera.stopAudio();
			currentCamera.stopAV();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.i("smarthome onActivityResult","onActivityResult - requestCode:" + requestCode +",resultCode:" + resultCode);
		getLocalActivityManager().getCurrentActivity();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT){
		}
	}
	
	/**
	 * Releasing the forward-delete key raises a "System Tampered!" notification; the event is
	 * still passed on.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.v("smarthome", "dispatchKeyEvent:"+event.getKeyCode()+" - "+event);
		if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				showZigbeeNotification(camera, "System Tampered!", 0, true, 0);
				if (latestEventText != null)
					latestEventText.setText("Latest Event - System Tampered");
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Lets the gesture detector see touches before child views, so flings over tab content can
	 * still switch tabs.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null)
			if (gestureDetector.onTouchEvent(ev))
				return true;
		return super.dispatchTouchEvent(ev);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.savedBundle = savedInstanceState;
		// Window features must be requested before setContentView.
		this.requestWindowFeature(getWindow().FEATURE_ACTION_BAR);
		setContentView(R.layout.smarthome_portrait);
		gestureDetector = new GestureDetector(ActivitySmartHome.this,ActivitySmartHome.this);
		this.getActionBar().show();
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		sectionId = intent.getIntExtra("section_id", 0);	
		roomName = intent.getStringExtra("roomName");
		liveViewType = intent.getIntExtra("LiveViewType", 1);
        final int channel = intent.getIntExtra("CamIndex", 0);
        final long time = intent.getLongExtra("PlaybackTime", 0);    
		// When opened from a notification, sessionActive stays true and onStop then keeps the
		// camera connected.
		ActivityMain.sessionActive = intent.getBooleanExtra("FromEventNotify",false);  
		playbackTimeText = ActivityEventList.formatTime(time);
		// A valid "index" extra is required: camera is used without a check further down.
		if (index >= 0) {			
			camera = ActivityMain.devices.get(index);
			Log.v("regRecvIOCtrlListener","regRecvIOCtrlListener");
			camera.addIOCtrlListener(this);
			camera.addFrameListener(this);
			currentCamera = camera;
		} else
			Log.e("m_curIndex", "can't get m_curIndex!!");
		
		camLayout = findViewById(R.id.camLayout);
		camListSpinner = (Spinner)findViewById(R.id.cam_list_smarthome);				
		List<String> camList = new ArrayList<String>();
		
		// Uses the same "c" filter as the index lookups in changeCamera and the section-info
		// branch.
		for (CameraConnection temp : ActivityMain.devices) {
			if (temp.deviceType.equalsIgnoreCase("c"))	{
				camList.add(temp.username);
				Log.v("add cam to list",temp.username);
			}
		}	
		
		initViews(liveViewType);
		buildTabs(savedInstanceState);	
		
		final byte[] request = new byte[4];
		Arrays.fill(request, (byte) 0);	
		
		// Requests the device list with four zero bytes; the handler's type-117 branch fills
		// channelList and rebuilds the tabs.
		camera.sendCommand (116, request, request.length);
		
		ArrayAdapter<String> adapter1= new ArrayAdapter<String>(ActivitySmartHome.this,
				android.R.layout.simple_spinner_item, camList);
				// 设置下拉列表的风格
		adapter1.setDropDownViewResource(R.layout.spinner_list);
		if(camListSpinner==null)
		Log.v("Bug:", "cam_list adapter!!!!");
		
		camListSpinner.setAdapter(adapter1);
				// 添加事件Spinner事件监听
		camListSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id)
					{

							// Switches only when the chosen name differs from the shown camera, so
							// re-selecting the current entry does nothing.
							if(currentCamera != null){
								if(!parent.getSelectedItem().toString().equals(currentCamera.username))
								changeCamera(parent.getSelectedItem().toString());
							}else
								Log.v("onItemSelected","m_curCamera is null");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						Toast.makeText(ActivitySmartHome.this, "您沒有選擇任何項目", Toast.LENGTH_LONG).show();
					}


		});
		
		// A leftover playback session is stopped before liveViewFlag is overwritten with this
		// screen's mode, since the check reads the old value.
		if (currentCamera != null) {
			if (ActivityMain.liveViewFlag == 2) {
				currentCamera.stopAV();
				System.out.println("====LiveView, onCreate] AV_TYPE_PLAYBACK");
			}
			ActivityMain.liveViewFlag = liveViewType;
			if (currentCamera.connState == 2105 ||
					currentCamera.connState == 2103 ||
					currentCamera.connState == 2104) {
				snapshotButton.setEnabled(false);
				soundButton.setEnabled(false);
				recordButton.setEnabled(false);
				intercomButton.setEnabled(false);
				camIndexSpinner.setEnabled(false);
			} else {
				if (ActivityMain.liveViewFlag == 2) {
					camIndexSpinner.setEnabled(false);
					soundButton.setVisibility(View.INVISIBLE);
					recordButton.setVisibility(View.INVISIBLE);
					intercomButton.setVisibility(View.INVISIBLE);
				} else
					camIndexSpinner.setEnabled(true);
				currentCamera.stopVideoStream(false);
				currentCamera.addFrameListener(this);
				currentCamera.addIOCtrlListener(this);
				// startAV runs on a worker thread with the requested channel and playback time;
				// finally closes the loading dialog even if it throws.
				loadingDialog = ProgressDialog.show(this, "Loading", "Loading..", true);
				new Thread() {
					public void run() {
						try {
							currentCamera.startAV(ActivityMain.liveViewFlag, (byte)channel, time);
							loadingDialog.dismiss();
						} catch(Exception ex) {
							ex.printStackTrace();
						} finally {
							loadingDialog.dismiss();
						}
					}
				}.start();
				keepAlive.start(2000);
			}
			intercomButton.setVisibility(View.INVISIBLE);
		}
		// Applies the "CamIndex" extra; this first selection is the one the spinner listener
		// ignores.
		camIndexSpinner.setSelection(channel);
	}
	
	/**
	 * No items are added, but returning true still lets the menu open.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Clears sessionActive, stops the media player, empties the tab host and cancels the session
	 * timer before finishing.
	 */
	@Override
	protected void onDestroy() {
		ActivityMain.sessionActive = false;
		System.out.println (" ActivitySmarthome::onDestroy(),m_bFromEventNotify="+ ActivityMain.sessionActive);
		if (mediaPlayer != null)
			mediaPlayer.stop();
		tabHost.setCurrentTab(0);
		tabHost.removeAllViews();
		tabHost=null;
		if(sessionTimer != null)
		{
			sessionTimer.cancel();
			sessionTimer.purge();
			sessionTimer = null;
		}
		if(sessionTimerTask != null)
		{
			sessionTimerTask.cancel();
			sessionTimerTask = null;
		}
		ActivitySmartHome.this.finish();
		super.onDestroy();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only flings that start below y=580 px and move more than 80 px sideways change tabs. Both
	 * horizontal distances have the same absolute value, so the first test catches either
	 * direction and moves to the next tab. Past the last tab it wraps, e.g. tabCount 3 and tab 2
	 * go to tab 0.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		float disToRight = e1.getX() - e2.getX();
			float disToLeft = e2.getX() - e1.getX();
			float disToTop = e1.getY() - e2.getY();
			float disToBottom = e2.getY() - e1.getY();
			float currV = e2.getY();
			Log.i("e1.getY()","e1.getY()="+e1.getY());
			if (e1.getY()<580)
				return false;
			if (tabCount == 0)
				return false;
			if(Math.abs(disToRight) > 80){
				currentTab = (currentTab+1 < tabCount) ? (currentTab+1) : 0;
			}else if(Math.abs(disToLeft) > 80){				
				currentTab = (currentTab-1 < 0) ? (tabCount-1) : (currentTab-1);
			}else
				return false;	

			tabHost.setCurrentTab(currentTab);
			Log.i("currTab","currTab="+currentTab+", maxTab="+tabCount);			
		return true;
	}	

	@Override
	public void onLongPress(MotionEvent e) {
	}	

	/**
	 * Stops IO-control callbacks from the index camera while paused; frame listeners stay
	 * registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println (" ActivitySmarthome::onPause(),m_bFromEventNotify="+ ActivityMain.sessionActive);
		if (camera != null)
			camera.removeIOCtrlListener(this);
		
		if(sessionTimer != null)
		{
			sessionTimer.cancel();
			sessionTimer.purge();
			sessionTimer = null;
		}
		if(sessionTimerTask != null)
		{
			sessionTimerTask.cancel();
			sessionTimerTask = null;
		}
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Keeps the stream alive when the screen was opened from an event notification; otherwise
	 * releases it, which also finishes the activity.
	 */
	@Override
	protected void onStop() {

		if (!ActivityMain.sessionActive) {
			releaseCamera();
		}
		
		System.out.println (" ActivitySmarthome::onStop(),m_bFromEventNotify="+ ActivityMain.sessionActive);
		if(sessionTimer != null)
		{
			sessionTimer.cancel();
			sessionTimer.purge();
			sessionTimer = null;
		}
		if(sessionTimerTask != null)
		{
			sessionTimerTask.cancel();
			sessionTimerTask = null;
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * The Camera item toggles the camera panel. In portrait, hiding slides it down over 1 s, stops
	 * the stream on HideThread and lets the tabs fill the height. Showing restores the height,
	 * slides it back in 0.5 s and restarts AV on channel 0, with audio as soundOn says. Landscape
	 * slides sideways by the display width instead, and showing always leaves audio off.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.Camera) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (camLayout.getVisibility() == View.VISIBLE) {
					savedHeight = tabHost.getLayoutParams().height;
					TranslateAnimation hideAction = new TranslateAnimation(0, 0, 0, camLayout.getHeight()-1);						
					hideAction.setDuration(1000);
					hideAction.setFillAfter(true);
						if (currentCamera != null) {
							hideThread = new HideThread();
							hideThread.start();
						}
					hideAction.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							Log.v("onAnimationEnd", "onAnimationEnd");
							camLayout.clearAnimation();
							camLayout.setVisibility(View.GONE);
							hideThread = null;
						}
					});
					camLayout.startAnimation(hideAction);
					tabHost.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
				} else {
					tabHost.getLayoutParams().height = savedHeight;
					TranslateAnimation showAction = new TranslateAnimation(0, 0, 
							camLayout.getHeight(), 0);
					showAction.setDuration(500);
					showAction.setFillAfter(true);
					camLayout.startAnimation(showAction);
					camLayout.setVisibility(View.VISIBLE);
					if (currentCamera == null)
						return true;
					currentCamera.startAV(ActivityMain.liveViewFlag, (byte)0, 0);
					if (soundOn) {
						currentCamera.firstFrame = true;
						soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_on));
						currentCamera.startAudio();
					} else {
						currentCamera.firstFrame = false;
						soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
						currentCamera.stopAudio();
					}
				}
			} else {
				int tabWidth = getWindowManager().getDefaultDisplay().getWidth();
				if (camLayout.getVisibility() == View.VISIBLE) {
					savedWidth = tabHost.getLayoutParams().width;
					TranslateAnimation hideAction = new TranslateAnimation(0, tabWidth-1, 0, 0);						
					hideAction.setDuration(1000);
					hideAction.setFillAfter(true);
						if (currentCamera != null) {
							hideThread = new HideThread();
							hideThread.start();
						}
					hideAction.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							Log.v("onAnimationEnd", "onAnimationEnd");
							camLayout.clearAnimation();
							camLayout.setVisibility(View.GONE);
							hideThread = null;
						}
					});
					camLayout.startAnimation(hideAction);
					tabHost.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
				} else {
					tabHost.getLayoutParams().width = savedWidth;
					camLayout.setVisibility(View.VISIBLE);
					Log.v("CameraView.setVisibility(View.VISIBLE);", "CameraView.setVisibility(View.VISIBLE);");
					if (currentCamera == null)
						return true;
					currentCamera.startAV(ActivityMain.liveViewFlag, (byte)0, 0);
						currentCamera.firstFrame = false;
						soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
						currentCamera.stopAudio();
				}
			}
		}
		return true;
	}

}
