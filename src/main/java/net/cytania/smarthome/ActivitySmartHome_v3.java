/*
 * Drives a room screen that shows a live or playback camera feed next to tabs of device-control
 * activities, for the device picked by the "index" extra. onCreate binds that device as both
 * baseCamera and curCamera, builds views and tabs, sends the first requests and starts the stream
 * on a worker thread. Connection callbacks (onResponse, onImageResult) and the keyguard check in
 * onTick2 all post Messages to uiHandler, whose switch on msg.what updates views, rebuilds tabs,
 * raises notifications or tears the screen down on the UI thread. Static state in ActivityMain
 * (devices, channelList, liveViewFlag, sessionActive) ties this screen to the rest of the app.
 * releaseAndFinish unregisters listeners, stops AV and nulls both camera fields, which also ends a
 * running reconnect timer.
 */
package net.cytania.smarthome;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.cytania.liveview.TouchedView;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements the gesture, tick, image and response callbacks so the connections and RepeatingTask
 * can report back into this activity; each callback either bumps counters or forwards the event to
 * uiHandler.
 */
public class ActivitySmartHome_v3 extends Activity implements GestureDetector.OnGestureListener, RepeatingTask.TickListener, ImageLoadCallback, ResponseListener {

	/**
	 * Screen mode from the "LiveViewType" extra, default 1; 2 gives the snapshot button playback
	 * pause and play icons. onCreate copies it into ActivityMain.liveViewFlag, which most later
	 * checks read instead.
	 */
	int liveViewType;

	/**
	 * Set in onCreate; showDelayDialog builds its dialog from this static reference.
	 */
	public static ActivitySmartHome_v3 instance;

	/**
	 * Kept from onCreate so uiHandler can pass it to setupTabs again when a switch list arrives.
	 */
	Bundle savedState;

	private LinearLayout viewLinearLayout = null;
	private LinearLayout topLayout = null;
	private TouchedView liveView = null;
	private Spinner camIndexSpinner;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Frames counted since the last updateFps call; countFrame and updateFps both lock on this
	 * activity to change it.
	 */
	private int byteCount = 0;
	/**
	 * Frames per second as text with two decimals, produced by formatFps and shown in the session
	 * info line.
	 */
	private String fpsText = "0.00";
	private TextView camNameText = null;
	private TextView statusText = null;
	private TextView resoText = null;
	private TextView sessionInfoText = null;
	private Button snapshotButton = null;
	private Button soundButton = null;
	private Button recButton = null;
	private Button intercommButton = null;
	private Button backButton = null;
	View camLayout;

	/**
	 * Created when uiHandler gets code 2106; it cancels itself once the base connection state
	 * reaches 2110 or the base camera is gone.
	 */
	private CountDownTimer reconnectTimer = null;

	/**
	 * Number of tabs added so far; addTab increments it, onFling wraps around it, and uiHandler's
	 * case 117 rebuilds tabs only while it is 1.
	 */
	int tabCount = 0;
	/**
	 * Tab index moved by swipes in onFling.
	 */
	int currentTab = 0;
	private TabHost tabHost;
	private TabWidget tabWidget;
	LocalActivityManager localActivityManager;

	GestureDetector gestureDetector;

	/**
	 * Section from the "section_id" extra; passed to every tab, sent by setCameraUid and added to
	 * the RFID in the 4113 reply.
	 */
	public static int sectionId;
	/**
	 * Hex RFID of this section, filled in from the 4113 reply; empty until then.
	 */
	public String sectionRfid = "";

	private LinearLayout collectionLayout;

	private String roomName = "";

	/**
	 * Started with 2000 once the stream is set up; each tick arrives at onTick2.
	 */
	protected RepeatingTask repeatingTask = new RepeatingTask(this);

	/**
	 * Becomes 1 when the arming countdown ends; showDelayDialog shows its dialog only while this
	 * is 0, and this class never sets it back.
	 */
	public int defenseLevel = 0;

	/**
	 * Labels for the arming delay choice; delaySelection holds the chosen index, with positions 1
	 * to 4 turned into 30, 60, 300 and 600 seconds.
	 */
	private String[] delayLabels = null;
	private int delaySelection = -1;

	ProgressDialog loadingDialog;

	private TimerTask refreshTask;
	private Timer refreshTimer;

	private String eventTime = "";

	/**
	 * Stops audio when soundOn is set and then stops AV, off the thread that starts it; home must
	 * be assigned before start().
	 */
	class CameraWorker extends Thread {

		ActivitySmartHome_v3 home;

		@Override
		public void run() {
			super.run();
			if (home.soundOn) {
				home.curCamera.stopAudio();
			}
			home.curCamera.stopAV();
		}
	}

	/**
	 * Device picked by the "index" extra; commands, RFID, security settings and reconnects go
	 * through it.
	 */
	private CameraConnection baseCamera = null;
	/**
	 * Camera whose stream is shown; starts equal to baseCamera, and changeCamera points it at
	 * another camera-type device.
	 */
	private CameraConnection curCamera = null;
	private int unusedIntA = 0;
	private int unusedIntB = 0;

	protected Button auxButtonA = null;
	protected Button auxButtonB = null;
	private Button defenseButton = null;

	protected ActivitySmartHome_v3.CameraWorker worker = null;
	/**
	 * Playback state flipped by the snapshot button in playback mode; the play-end reply in case 8
	 * clears it.
	 */
	private boolean playing = true;
	private int pendingIndex = -1;
	private TextView eventText = null;
	/**
	 * False until the camera-index spinner reports its first selection, so that initial callback
	 * does not switch cameras.
	 */
	private boolean spinnerReady = false;
	/**
	 * Audio state; the sound button flips it, and CameraWorker and switchCamera read it.
	 */
	private boolean soundOn = true;
	private boolean recording = false;
	/**
	 * Stream kind from image results: 0 is shown as P2P, 1 as RLY, any other value as blank.
	 */
	private int streamType = -1;
	private int frameCount = 0;
	private int defenseCountdown = 0;
	private ImageView snapshotView = null;

	/**
	 * Index into ActivityMain.devices from the "index" extra, -1 when absent; passed on to tabs
	 * and the settings screen.
	 */
	private int curIndex = -1;
	/**
	 * Lists usernames of camera-type devices in ActivityMain.devices order, so its positions match
	 * the camera-only counters in changeCamera and case 4114.
	 */
	private Spinner camListSpinner = null;
	MediaPlayer alarmPlayer = null;

	/**
	 * In playback mode (liveViewFlag 2) the button toggles pause and play; otherwise it saves the
	 * latest frame as a JPEG and reports the outcome in a message.
	 */
	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (ActivityMain.liveViewFlag == 2) {
				playing = !playing;
				if (playing) {
					// 2 resumes and 1 pauses; the reply comes back as uiHandler case 8, where cmd
					// 1 and 2 show paused and playing.
					curCamera.sendPlayback(2);
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
				} else {
					curCamera.sendPlayback(1);
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_play);
				}
			} else {
				// Snapshot
				if (!isSdCardMounted()) {
					DialogHelper.showMessage(ActivitySmartHome_v3.this, getText(R.string.tips_save1).toString());
					return;
				}
				// Snapshots go into a SmartHome folder under external storage, created on first
				// use; a SecurityException while creating it aborts silently.
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome");
				if (!dir.exists()) {
					try {
						dir.mkdir();
					} catch (SecurityException e) {
						return;
					} // try
				} // if
				String dirFullPath = dir.getAbsoluteFile().toString();
				String snapshotPath = dirFullPath + "/" + buildSnapshotFileName();
				boolean saved = false;
				Bitmap bitmap = null;
				if (liveView != null) {
					// Null when no frame has been drawn yet, which leaves saved false and shows
					// the failure tip.
					bitmap = liveView.getLastFrame();
				} // if

				if (bitmap != null) {
					saved = saveBitmap(snapshotPath, bitmap);
				} // if

				String tips = null;
				if (saved) {
					Uri uri = Uri.fromFile(new File(snapshotPath));
					// Asks the media scanner to index the new file so galleries can list it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					tips = getText(R.string.tips_snapshot1).toString();
				} else {
					tips = getText(R.string.tips_snapshot0).toString();
				} // if else
				DialogHelper.showMessage(ActivitySmartHome_v3.this, tips);
			}
		}
	};

	/**
	 * Does nothing without a current camera; otherwise flips soundOn, swaps the icon and starts or
	 * stops audio to match.
	 */
	private View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (curCamera == null)
				return;

			soundOn = !soundOn;

			if (soundOn) {
				soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_on));
				curCamera.startAudio();
			} else {
				soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
				curCamera.stopAudio();
			}
		}
	};
	/**
	 * Flips recording and calls enableSound or disableSound on the current camera, showing the
	 * start icon while recording is true.
	 */
	private View.OnClickListener recListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (curCamera == null)
				return;

			recording = !recording;
			if (recording) {
				recButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_rec_start));
				curCamera.enableSound();
			} else {
				recButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_rec_stop));
				curCamera.disableSound();
			}
		}
	};

	/**
	 * Push-to-talk: the intercom runs from press to release. Returning false leaves the event for
	 * other handlers.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (curCamera != null) {
					curCamera.startIntercom();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (curCamera != null) {
					curCamera.stopIntercom();
				}
			}
			return false;
		}
	};
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			releaseAndFinish();
		}
	};

	/**
	 * Dispatches on the clicked view's id; any id other than the two handled does nothing.
	 */
	protected View.OnClickListener joinListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnAllowJoin:
				ByteArrayBuffer b = new ByteArrayBuffer(1);
				b.append(new byte[] { 0x3c }, 0, 1);
				// Sends command 8466 with one byte, then shows a dialog whose message counts down
				// from 60 seconds.
				baseCamera.sendCommand(8466, b.toByteArray(), b.toByteArray().length);
				joinDialog = new AlertDialog.Builder(ActivitySmartHome_v3.this).create();
				joinDialog.setTitle("Zigbee Allow Join");
				joinDialog.setMessage("The Zigbee network allow join now. (in 60 sec)");
				joinDialog.setButton(AlertDialog.BUTTON1, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						joinTimer.cancel();
					}
				});
				joinDialog.show();

				// Ticks every second; onFinish closes the dialog after 60 seconds, and the
				// dialog's Cancel stops the timer early.
				joinTimer = new CountDownTimer(60 * 1000, 1000) {

					public void onTick(long millisUntilFinished) {

						joinDialog.setMessage("The Zigbee network allow join now. (" + millisUntilFinished / 1000 + " sec)");
					}

					public void onFinish() {
						joinTimer.cancel();
						joinDialog.dismiss();
					}
				}.start();
				break;
			case R.id.btnSIP:
				Intent resultIntent = new Intent(Intent.ACTION_MAIN);
				resultIntent.setClass(getApplicationContext(), ActivitySmartHome_v3.class);
				// Null when the target package is not installed; then nothing is launched.
				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.dnake");
				if (LaunchIntent == null)
					break;
				LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivityForResult(LaunchIntent, 0);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Arming flow: camType 1, set by reply 8277, requires the password dialog first; any other
	 * type goes straight to the delay choice.
	 */
	private View.OnClickListener defenseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (curCamera == null)
				return;
			if (baseCamera.camType == 1) {
				showPasswordDialog();
			} else {
				showDelayDialog();
			}
		}
	};

	boolean closing = false;

	/**
	 * Created on the activity's thread, so every view change caused by connection callbacks
	 * happens here. Each message carries the connection or result in obj and any payload bytes
	 * under "data".
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] byteData = null;
			if (data != null) {
				byteData = data.getByteArray("data");
			}
			CameraConnection conn = (CameraConnection) msg.obj;
			switch (msg.what) {
			// Sends command 8275 with one zero byte; case 8275 below handles messages with that
			// code.
			case 1: {
				byte[] request = new byte[1];
				Arrays.fill(request, (byte) 0);
				baseCamera.sendCommand(8275, request, request.length);
				break;
			}
			case 8: { // record play control response
				// Ignored in live mode (flag 1) and for payloads shorter than the 12 bytes the
				// response is parsed from.
				if (ActivityMain.liveViewFlag == 1 || byteData == null || byteData.length < 12)
					break;
				Ex_IOCTRLPlayRecordResp resp = new Ex_IOCTRLPlayRecordResp(byteData, 0);
				if (resp.getCmd() == 1) {
					statusText.setText(String.format("%s, %s", getText(R.string.playback_paused), eventTime));
				} else if (resp.getCmd() == 2) {
					statusText.setText(String.format("%s, %s", getText(R.string.playback_playing), eventTime));
				} else if (resp.getCmd() == 0) {
					// Command 0 changes the status only when its result is negative.
					if (resp.getResult() < 0) {
						statusText.setText(String.format("%s, %s", getText(R.string.playback_fail), eventTime));
					}
				} else if (resp.getCmd() == 4) {
					statusText.setText(String.format("%s, %s", getText(R.string.playback_play_end), eventTime));
					playing = false;
					snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_play);
					Toast.makeText(ActivitySmartHome_v3.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
				}
				System.out.println(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd=" + resp.getCmd() + ", result=" + resp.getResult());
				break;
			}
			case 12: { // event notify
				System.out.println("*** ActivityLiveView ***, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY");
				if (byteData == null)
					break;
				// Layout read here: alarm type as an int at offset 4, an 8-byte date and time at
				// offset 8 and the event type in byte 23, so at least 24 bytes are needed.
				int alarmType = ByteUtils.readIntAt(byteData, 4);
				byte[] timeData = new byte[8];
				System.arraycopy(byteData, 8, timeData, 0, 8);
				Ex_DayTime_t eventDayTime = new Ex_DayTime_t(timeData);
				int eventType = byteData[23] & 0xff;
				// alarmType indexes the alarm_type string array; an out-of-range value is caught
				// inside showNotification and no notification is posted.
				showNotification(conn, eventType, alarmType, eventDayTime.getTimeInMillis());
				break;
			}
			case 117:
				Log.i("ActSwitchControl_v3:", msg.what + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				// Fills ActivityMain.channelList; when only the camera tab exists (tabCount 1),
				// setupTabs then appends the switch, device and setting tabs without a second
				// camera tab, because its camera step runs only at tabCount 0.
				parseSwitchList(byteData);
				if (tabCount == 1)
					setupTabs(savedState);
				break;
			case 2102:
				if (statusText != null)
					statusText.setText(getText(R.string.tips_no_network));
				break;
			case 2103:
				// Codes 2103, 2104 and 2105 each disable every stream control and differ only in
				// the status message.
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recButton != null)
					recButton.setEnabled(false);
				if (intercommButton != null)
					intercommButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null)
					statusText.setText(getText(R.string.info_connect_wrong_did));
				break;
			case 2104:
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recButton != null)
					recButton.setEnabled(false);
				if (intercommButton != null)
					intercommButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null)
					statusText.setText(getText(R.string.info_connect_wrong_pwd));
				break;
			case 2105:
				if (snapshotButton != null)
					snapshotButton.setEnabled(false);
				if (soundButton != null)
					soundButton.setEnabled(false);
				if (recButton != null)
					recButton.setEnabled(false);
				if (intercommButton != null)
					intercommButton.setEnabled(false);
				if (camIndexSpinner != null)
					camIndexSpinner.setEnabled(false);
				if (statusText != null)
					statusText.setText(getText(R.string.info_connect_fail));
				break;
			case 2106: {
				Log.v("CONN_INFO_SESSION_CLOSED", "CONN_INFO_SESSION_CLOSED**************");
				// Retries once right away; the timer below then retries every 3 seconds for up to
				// 1,000,000 ms, about 333 ticks.
				baseCamera.startConnect(5);
				final AlertDialog dialog_del = new AlertDialog.Builder(ActivitySmartHome_v3.this).create();

				// Reconnect every 3 seconds until connected
				reconnectTimer = new CountDownTimer(1000000, 3000) {

					public void onTick(long millisUntilFinished) {
						// baseCamera becomes null in releaseAndFinish, which is how leaving the
						// screen stops the retries.
						if (baseCamera == null) {
							reconnectTimer.cancel();
							dialog_del.dismiss();
							return;
						}
						baseCamera.startConnect(5);
						// A state of 2110 or more counts as connected, the same threshold
						// bindCamera and initViews use for their status text.
						if (baseCamera.connState >= 2110) {
							dialog_del.dismiss();
							reconnectTimer.cancel();
						}
						dialog_del.setMessage(" [ " + baseCamera.username + " ] reconnecting!");
					}

					public void onFinish() {
						Log.v("CountDownTimer", "onFinish");
						byte[] btData = new byte[8];
						Arrays.fill(btData, (byte) 0);
						dialog_del.dismiss();
					}
				};
				dialog_del.setTitle("Device Disconnected!");
				dialog_del.setMessage("reconnecting!");
				dialog_del.setCancelable(true);
				// The listener is empty, so pressing the button only closes the dialog; the timer
				// keeps retrying.
				dialog_del.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog_del.show();
				reconnectTimer.start();
				break;
			}
			case 2110:
				if (statusText != null)
					statusText.setText(getText(R.string.info_connected));
				break;
			case 4113: {
				// Reply is text split on "&&"; the first field is the RFID in hex.
				String[] strRF = new String(byteData).trim().split("&&");
				baseCamera.userId = strRF[0];
				Log.v("RFID", "Got RFID:" + baseCamera.userId);
				// The section RFID is the base RFID plus sectionId, printed back as uppercase hex
				// padded to the same width: "00A0" with section 3 gives 160 + 3 = 163, formatted
				// as "00A3".
				int decRfid = Integer.parseInt(baseCamera.userId, 16) + sectionId;
				sectionRfid = String.format("%0" + baseCamera.userId.length() + "X", decRfid);
				break;
			}
			case 4114: {
				String str = new String(byteData);
				Log.v("ActivitySmartHome - RF_GET_SECTION", str.trim());
				// The second "&&" field is a camera UID; the camera-type device with that
				// pendingUid becomes selected in the camera list.
				String[] strChannel = str.trim().split("&&");
				if (strChannel.length > 1) {
					Log.v("ActivitySmartHome get camera did:", strChannel[1]);
					int iSelectedPos = 0;
					// iSelectedPos counts only camera-type devices, matching the spinner list
					// built in onCreate.
					for (CameraConnection conn1 : ActivityMain.devices) {
						if (conn1.deviceType.equalsIgnoreCase("c")) {
							if (conn1.pendingUid.equalsIgnoreCase(strChannel[1])) {
								camListSpinner.setSelection(iSelectedPos);
							}
							iSelectedPos++;
						}
					}
					// With no current camera, falls back to the first entry of
					// ActivityMain.devices whenever any camera-type device exists.
					if (curCamera == null) {
						boolean isExistCam = false;
						for (CameraConnection conn1 : ActivityMain.devices) {
							if (conn1.deviceType.equalsIgnoreCase("c")) {
								isExistCam = true;
								break;
							}
						}
						if (isExistCam) {
							curCamera = ActivityMain.devices.get(0);
						}
					}

				} // if
				break;
			}
			case 5000:
				// Leave the video feed when the screen is locked
				System.out.println("INFO_CODE_ANDROID_SCREEN_LOCK");
				releaseAndFinish();
				break;
			case 8275: {
				// Reply is a number as text; unparsable text leaves 0, and any value other than 2
				// raises the battery notification.
				String strGetBatteStatusResp = new String(byteData);
				int iBatteStatus = 0;
				try {
					iBatteStatus = Integer.valueOf(strGetBatteStatusResp.trim());
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}

				if (iBatteStatus != 2) {
					showNotification_Zigbee(baseCamera, "Bettery Issue!", 0, true, 0);
					eventText.setText("Latest Event - Bettery Issue");
				}
				break;
			}
			case 8277: {
				// Reply is "name##type"; a name of 2 characters or fewer after trimming keeps the
				// old deviceName, while the type is always parsed into camType.
				String arrayDevNamePwd[] = new String(byteData).trim().split("##");
				if (arrayDevNamePwd[0].trim().length() > 2) {
					baseCamera.deviceName = arrayDevNamePwd[0].trim();
				}
				baseCamera.camType = Integer.valueOf(arrayDevNamePwd[1].trim());
				System.out.println("ZE_GET_SECURITY_PASSWORD:" + baseCamera.deviceName + "," + baseCamera.camType);
				break;
			}
			// Sent from onImageResult with the frame count in arg1 and the stream type in arg2;
			// the labels are redrawn with the stored resolution and fpsText.
			case 65536: {
				frameCount = msg.arg1;
				streamType = msg.arg2;

				String netTypeText = "";
				if (streamType == 0)
					netTypeText = "P2P";
				else if (streamType == 1)
					netTypeText = "RLY";

				if (videoWidth != 0 && videoHeight != 0) {
					String resoFmt = String.format("%dX%d", videoWidth, videoHeight);
					if (resoText != null) {
						resoText.setText(resoFmt);
					}
				}

				String fmt = "%s, N=%d, %sFPS";
				String sessionInfo = String.format(fmt, netTypeText, frameCount, fpsText);
				if (sessionInfoText != null)
					sessionInfoText.setText(sessionInfo);

				break;
			}
			// Also from onImageResult, carrying width and height; the resolution label keeps its
			// old text while either is 0.
			case 65537: {
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;

				String netTypeText = "";
				if (streamType == 0)
					netTypeText = "P2P";
				else if (streamType == 1)
					netTypeText = "RLY";

				if (videoWidth != 0 && videoHeight != 0) {
					String resoFmt = String.format("%dX%d", videoWidth, videoHeight);
					if (resoText != null) {
						resoText.setText(resoFmt);
					}
				}

				String fmt = "%s, N=%d, %sFPS";
				String sessionInfo = String.format(fmt, netTypeText, frameCount, fpsText);
				if (sessionInfoText != null)
					sessionInfoText.setText(sessionInfo);

				break;
			}
			// Keeps the camera-index spinner in step when the connection reports a different index
			// in arg2.
			case 65538:
				if (curCamera.camIndex != msg.arg2) {
					curCamera.camIndex = msg.arg2;
					camIndexSpinner.setSelection(msg.arg2);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}; // private Handler

	/**
	 * Reports whether the keyguard is restricting input; onTick2 uses it to leave the screen when
	 * the device locks.
	 */
	public static final boolean isKeyguardLocked(Context context) {
		boolean isLocked = false;

		KeyguardManager kgManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		isLocked = kgManager.inKeyguardRestrictedInputMode();
		return isLocked;
	}

	/**
	 * Writes the bitmap as JPEG at quality 80; returns false for a null or empty path or on any
	 * exception, closing the stream first in that case.
	 */
	private boolean saveBitmap(String path, Bitmap bitmap) {
		if (path == null || path.length() <= 0)
			return false;

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			outStream.flush();
			outStream.close();
			return true;
		} catch (Exception e) {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		} // try catch
		return false;
	}

	/**
	 * Posts notification id 1, so each call replaces the previous one; tapping it opens
	 * ActivityLiveView for this connection's device index with FromEventNotify set. The same text,
	 * stamped with the current time rather than the event time, is written to eventText. Any
	 * exception is printed and the rest is skipped.
	 */
	private void showNotification(CameraConnection c, int eventType, int alarmType, long time) {
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Intent intent = new Intent(this, ActivityLiveView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index", ActivityMain.indexOfDevice(c));
			intent.putExtra("FromEventNotify", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(time);
			// The event time is moved back one calendar month before it becomes the notification
			// timestamp.
			calendar.add(Calendar.MONTH, -1);
			Notification notif = new Notification(R.drawable.ez_launcher, String.format(getText(R.string.ntfIncomingEvent).toString(), c.username), calendar.getTimeInMillis());
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.flags |= Notification.FLAG_NO_CLEAR;

			String[] alarm_types = getResources().getStringArray(R.array.alarm_type);
			String contentTxt = String.format("!!!  [ %s ]  [ %s ]  [ %s ]", DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(), c.username, alarm_types[alarmType]);

			eventText.setText(contentTxt);
			notif.contentIntent = contentIntent;
			nm.notify(1, notif);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the same notification as showNotification with message in place of the alarm label; it
	 * does not touch eventText, so callers set that themselves.
	 */
	private void showNotification_Zigbee(CameraConnection c, String message, long time, boolean playAlert, int alarmKind) {
		Log.v("*** SmartHome showNotification_Zigbee:", message);
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Intent intent = new Intent(this, ActivityLiveView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index", ActivityMain.indexOfDevice(c));
			intent.putExtra("FromEventNotify", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.MONTH, -1);
			Notification notif = new Notification(R.drawable.ez_launcher, String.format(getText(R.string.ntfIncomingEvent).toString(), c.username), calendar.getTimeInMillis());
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.flags |= Notification.FLAG_NO_CLEAR;

			getResources().getStringArray(R.array.alarm_type);
			String contentTxt = String.format("!!!  [ %s ]  [ %s ]  [ %s ]", DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(), c.username, message);
			notif.contentIntent = contentIntent;
			nm.notify(1, notif);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog counting down t seconds; when it ends, defenseLevel becomes 1, the defense
	 * icon turns on and command 8531 goes out with 8 bytes whose first byte is 1. Cancelling by
	 * button or back key stops the timer so nothing is sent.
	 */
	private void startDefenseCountdown(int t) {
		final AlertDialog cTimerMsg = new AlertDialog.Builder(ActivitySmartHome_v3.this).create();

		final CountDownTimer cTimer = new CountDownTimer(t * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				cTimerMsg.setMessage(" [ " + baseCamera.username + " ] 將在 " + millisUntilFinished / 1000 + " 秒後佈防!");
			}

			public void onFinish() {
				Log.v("CountDownTimer", "onFinish");
				byte[] btData = new byte[8];
				Arrays.fill(btData, (byte) 0);
				defenseLevel = 1;
				btData[0] = (byte) (defenseLevel & 0xff);

				if (defenseLevel >= 1)
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
				else
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
				baseCamera.sendCommand(8531, btData, btData.length);
				cTimerMsg.dismiss(); // dismiss waiting...
			}
		};

		cTimerMsg.setTitle(getText(R.string.txtDefenseDelay));
		cTimerMsg.setMessage("準備佈防!");
		cTimerMsg.setCancelable(true);
		cTimerMsg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				cTimer.cancel();
				defenseCountdown = 0;
			}
		});
		cTimerMsg.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cTimer.cancel();
				defenseCountdown = 0;
			}
		});
		cTimerMsg.show();
		cTimer.start();
	}

	/**
	 * Parses a Status header and then fixed-size records starting at byte 8: 92 bytes each for
	 * version 1, 76 otherwise, so record 2 of version 1 runs from byte 192 up to 284. channelList
	 * is cleared first, so a failure partway leaves only the records read before it; the result is
	 * always 0.
	 */
	private int parseSwitchList(byte[] data) {
		try {
			Status status = new Status(data);
			ActivityMain.channelList.clear();
			int version = status.getVersion();
			int setLen = 0;
			if (version == 1) {
				setLen = 92;
			} else {
				setLen = 76;
			}
			for (int i = 0; i < status.getCount(); i++) {
				CommandFrame cFrame = new CommandFrame(Arrays.copyOfRange(data, 8 + i * setLen, 8 + (i + 1) * setLen), 0, false);
				ActivityMain.channelList.add(cFrame);
				System.out.println(" ** id:" + cFrame.getId() + ", :" + cFrame.getName() + ", devType:" + cFrame.getKind() );
			}

		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		return 0;
	}

	/**
	 * Inflates the tab header layout and puts the given label in it.
	 */
	private static View createTabIndicator(Context ctx, String txt) {

		View tabs_bg = LayoutInflater.from(ctx).inflate(R.layout.tabs_bg, null);
		TextView tabTxt = (TextView) tabs_bg.findViewById(R.id.tabsText);
		tabTxt.setText(txt);

		return tabs_bg;
	}

	/**
	 * Sets up tabHost with a LocalActivityManager because tab contents are activities. Adds the
	 * camera tab only when no tab exists yet; when channelList has entries, adds a switch tab, one
	 * tab per entry of kind 0, 1, 3, 5 or 14 (other kinds get none) and a room-setting tab, then
	 * shows the first tab.
	 */
	private void setupTabs(Bundle savedInstanceState) {

		Log.v("buildTabPages", "buildTabPages");

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Each tab change clicks and vibrates for 200 ms.
				camLayout.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(200);

			}
		});

		localActivityManager = new LocalActivityManager(this, false);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);

		tabWidget.setDividerDrawable(R.drawable.tab_divider);

		if (tabCount == 0) {
			TextView tw = new TextView(this);

			addTab(tw, getString(R.string.func_cam), 0);

		}

		if (ActivityMain.channelList.size() > 0) {

			addTab(new TextView(this), getString(R.string.func_sw), 0);

			for (CommandFrame cFrame : ActivityMain.channelList) {
				switch (cFrame.getKind()) {
				case 0:
					Log.i("setupTab", "tv");
					addTab(new TextView(this), getString(R.string.func_tv), cFrame.getId());
					break;
				case 1:
					Log.i("setupTab", "ac");
					addTab(new TextView(this), getString(R.string.func_ac), cFrame.getId());
					break;
				case 3:
					Log.i("setupTab", "stb");
					addTab(new TextView(this), getString(R.string.func_stb), cFrame.getId());
					break;
				case 5:
					Log.i("setupTab", "projector");
					addTab(new TextView(this), getString(R.string.func_projector), cFrame.getId());
					break;
				case 14:
					Log.i("setupTab", "speaker");
					addTab(new TextView(this), getString(R.string.func_speaker), cFrame.getId());
					break;
				}
			}
			addTab(new TextView(this), getString(R.string.func_room_setting), 0);

		}

		tabHost.setCurrentTab(0);
	}

	/**
	 * Chooses the tab's activity by comparing tabName with string resources, first match winning;
	 * names matching none, such as the room-setting label, open ActSmartHomeSetting. Each tab gets
	 * the device index, section id, section RFID and devID as extras.
	 */
	private void addTab(View contentView, final String tabName, int devID) {

		View tabs_bg = createTabIndicator(tabHost.getContext(), tabName);
		tabCount++;
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName).setIndicator(tabs_bg).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {

				return contentView;
			}
		});
		
		
        // sectionRfid is copied into the intent now, so tabs built before the 4113 reply carry the
        // empty initial value.
        if (tabName.equalsIgnoreCase(getString(R.string.func_sw))) {
    		spec.setContent(new Intent(this, ActSwitchControl_v3.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
    				.putExtra("devID", devID));
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_tv))){	
			spec.setContent(new Intent(this, ActTVControl_v3.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_cam))){	
			spec.setContent(new Intent(this, ActCamControl_v3.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
				
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_ac))){	
			spec.setContent(new Intent(this, ActACControl_v3.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_door))){	
			spec.setContent(new Intent(this, ActListDoor.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_curtain))){	
			spec.setContent(new Intent(this, ActListCurtain.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_ac))){	
			spec.setContent(new Intent(this, ActACControl.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_tv))){	
			spec.setContent(new Intent(this, ActTVControl_v3.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_stb))){	
			spec.setContent(new Intent(this, ActSTBControl.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_dvd))){	
			spec.setContent(new Intent(this, ActDVDControl.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_speaker))){	
			spec.setContent(new Intent(this, ActSpeakerControl.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
					.putExtra("devID", devID));
			
		} else if(tabName.equalsIgnoreCase(getString(R.string.func_projector))){	
			spec.setContent(new Intent(this, ActProjectorControl.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
			.putExtra("devID", devID));
			
		} else {
			spec.setContent(new Intent(this, ActSmartHomeSetting.class).putExtra("index", curIndex).putExtra("section_id", sectionId).putExtra("section_rfid", sectionRfid)
			.putExtra("devID", devID));
			
			}
		tabHost.addTab(spec);
	}

	/**
	 * Builds a 169-byte payload: the section id in one byte, 128 zero bytes, the UID padded with
	 * zeros to 32 bytes, then 8 zeros, and sends it as command 4370. A 20-byte UID gets 12 padding
	 * bytes; one longer than 32 bytes gets none and lengthens the payload.
	 */
	public void setCameraUid(int sectionId, String pendingUid) {
		Log.v("setCamUid", "Set Section:" + sectionId + ", DID:" + pendingUid);
		ByteArrayBuffer b = new ByteArrayBuffer(169);
		b.append(new byte[] { (byte) (sectionId & 0xff) }, 0, 1);
		byte[] fill = { (byte) 0 };
		for (int i = 0; i < 64; i++)
			b.append(fill, 0, 1);
		for (int i = 0; i < 0x40; i++)
			b.append(fill, 0, 1);

		// DID, zero-padded to 32 bytes
		b.append(pendingUid.getBytes(), 0, pendingUid.getBytes().length);
		for (int i = 0; i < 0x20 - pendingUid.getBytes().length; i++)
			b.append(fill, 0, 1);
		for (int i = 0; i < 8; i++)
			b.append(fill, 0, 1);

		baseCamera.sendCommand(4370, b.toByteArray(), b.toByteArray().length);
	}

	/** The camera tab's snapshot button takes the picture of the room's camera. */
	public void takeSnapshot() {
		// In playback mode this toggles pause and play instead, since it runs the same listener.
		snapshotListener.onClick(snapshotButton);
	}

	/**
	 * Turns frames counted since the last call into frames per second times 100, resets the count
	 * under the lock countFrame uses, and stores the formatted text. With 25 frames and diffTime 2
	 * it computes 25 * 100 / 2 = 1250, shown as "12.50". A diffTime of 0 or less is ignored.
	 */
	public void updateFps(long diffTime) {
		if (diffTime <= 0)
			return;

		long bpsX100 = 0;
		synchronized (this) {
			bpsX100 = byteCount * 100 / diffTime;
			byteCount = 0;
		} // synchronized

		fpsText = formatFps(bpsX100);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		countFrame();
	}

	/**
	 * Stops the current stream and tick task, then finds the camera-type device with this username
	 * and binds it with AV started. index counts every device to fetch the connection, while
	 * iSelectedPos counts only cameras for the spinner. Without a match curCamera stays the
	 * stopped old camera. The UID of the resulting curCamera is then sent for this section.
	 */
	public void changeCamera(String cusername) {
		Log.v("**** changeCamera", "change to [" + cusername + "]");
		if (liveView != null)
			liveView.detachCamera();

		curCamera.removeFrameListener(this);
		curCamera.stopAV();
		repeatingTask.stop();

		if (liveView != null)
			liveView.setImageDrawable(null);

		int index = 0;
		int iSelectedPos = 0;
		for (CameraConnection conn : ActivityMain.devices) {
			if (conn.deviceType.equalsIgnoreCase("c")) {
				if (conn.username.equals(cusername)) {
					curCamera = ActivityMain.devices.get(index);
					bindCamera(true);
					Log.v("cam_list.setSelection", "" + iSelectedPos);
					camListSpinner.setSelection(iSelectedPos);
				}
				iSelectedPos++;
			}
			index++;

		}
		setCameraUid(sectionId, curCamera.pendingUid);

	}

	public synchronized void countFrame() {
		byteCount++;
	}

	/**
	 * Inserts a decimal point two digits from the right: 1250 gives "12.50", 75 gives "0.75", 5
	 * gives "0.05" and 0 gives "0.00".
	 */
	protected String formatFps(long bpsX100) {
		StringBuffer bpsText = new StringBuffer(Long.toString(bpsX100));
		int len = bpsText.length();
		if (len > 2) {
			bpsText.insert(len - 2, '.');
		} else if (len == 2) {
			bpsText.insert(0, "0.");
		} else {
			bpsText.insert(0, "0.0");
		}

		return bpsText.toString();
	}

	/**
	 * Refreshes the views for curCamera: state 2103, 2104 or 2105 disables the controls; any other
	 * state enables them, registers listeners, starts AV when setAV is true and restarts the
	 * 2-second tick task. Playback mode hides sound, record and intercom, and the intercom button
	 * is hidden in every mode. Labels are then reset and the live view attached, and these later
	 * steps read curCamera without a null check.
	 */
	public void bindCamera(boolean setAV) {

		if (liveView != null)
			liveView.setImageDrawable(null);

		if (curCamera != null) {
			if (curCamera.connState == 2103 || curCamera.connState == 2105 || curCamera.connState == 2104) {
				snapshotButton.setEnabled(false);
				soundButton.setEnabled(false);
				recButton.setEnabled(false);
				intercommButton.setEnabled(false);
				camIndexSpinner.setEnabled(false);
				if (liveView != null)
					liveView.setImageDrawable(null);
			} else {
				if (ActivityMain.liveViewFlag == 2) {
					camIndexSpinner.setEnabled(false);
					soundButton.setVisibility(View.INVISIBLE);
					recButton.setVisibility(View.INVISIBLE);
					intercommButton.setVisibility(View.INVISIBLE);
				} else {
					camIndexSpinner.setEnabled(true);
				}
				snapshotButton.setEnabled(true);
				soundButton.setEnabled(true);
				recButton.setEnabled(true);
				curCamera.stopVideoStream(false);

				curCamera.addFrameListener(this);
				curCamera.addIOCtrlListener(this);

				if (setAV)
					curCamera.startAV(ActivityMain.liveViewFlag, (byte) 0, 0);

				repeatingTask.start(2000);
			}
			intercommButton.setVisibility(View.INVISIBLE);
		}
		camIndexSpinner.setSelection(0);

		camNameText.setText(curCamera.username);

		// Below 2110 the connection status text is shown; at 2110 or more, the text depends on
		// live (1) or playback (2) mode.
		if (curCamera.connState < 2110) {
			statusText.setText(ActivityMain.getConnectStatusText(this, curCamera.connState));
			statusText.setTextColor(Color.GREEN);
		} else {
			switch (ActivityMain.liveViewFlag) {
			case 1:
				statusText.setText(ActivityMain.getConnectStatusText(this, 2110));
				statusText.setTextColor(Color.GREEN);
				break;
			case 2:
				String playInfo = String.format("%s, %s", getText(R.string.playback_playing), eventTime);
				statusText.setText(playInfo);
				statusText.setTextColor(Color.RED);
				break;
			}
		}

		resoText.setText("Unknown");
		sessionInfoText.setText("Unknown, N=0, 0.00FPS");

		liveView = (TouchedView) this.findViewById(R.id.view_live_smarthome);
		if (liveView == null) {
			Log.v("m_viewLive", "m_viewLive is null!!!!!!!!!!!!!!!!!!!");
		} else
			liveView.setImageDrawable(null);

		curCamera.addIOCtrlListener(this);
		curCamera.addFrameListener(this);
		liveView.attachCamera(curCamera, 0);
	}

	/**
	 * Looks up views and wires button listeners; when curCamera is set, fills the labels and
	 * attaches the live view to it, so onCreate calls it after assigning the camera fields.
	 */
	private void initViews(int liveViewType) {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		viewLinearLayout = (LinearLayout) this.findViewById(R.id.view_linear_layout);

		camNameText = (TextView) this.findViewById(R.id.text_cam_name);
		statusText = (TextView) this.findViewById(R.id.text_status);

		resoText = (TextView) this.findViewById(R.id.text_reso);
		sessionInfoText = (TextView) this.findViewById(R.id.text_session_info);
		eventText = (TextView) this.findViewById(R.id.textView);

		soundButton = (Button) this.findViewById(R.id.img_sound);
		recButton = (Button) this.findViewById(R.id.img_manu_rec);
		intercommButton = (Button) this.findViewById(R.id.img_intercomm);
		backButton = (Button) this.findViewById(R.id.img_back);
		snapshotButton = (Button) this.findViewById(R.id.img_snapshot);
		camIndexSpinner = (Spinner) this.findViewById(R.id.spinnerCamIndex);
		topLayout = (LinearLayout) this.findViewById(R.id.linearLayout_top);
		collectionLayout = (LinearLayout)this.findViewById(R.id.linear_collection);
		
		// Playback mode starts with the pause icon because playing starts true.
		if (liveViewType == 2)
			snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
		else
			snapshotButton.setBackgroundResource(R.drawable.btn_selor_snapshot);

		soundButton.setOnClickListener(soundListener);
		recButton.setOnClickListener(recListener);
		intercommButton.setOnTouchListener(touchListener);
		backButton.setOnClickListener(backListener);
		snapshotButton.setOnClickListener(snapshotListener);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		display.getOrientation();
		topLayout.setVisibility(View.VISIBLE);
		if (curCamera != null) {
			this.camNameText.setText(curCamera.username);

			if (curCamera.connState < 2110) {
				this.statusText.setText(ActivityMain.getConnectStatusText(this, curCamera.connState));
			} else {
				switch (liveViewType) {
				case 1:
					this.statusText.setText(ActivityMain.getConnectStatusText(this, 2110));
					break;
				case 2:
					String playInfo = String.format("%s, %s", getText(R.string.playback_playing), eventTime);
					this.statusText.setText(playInfo);
					break;
				}
			}
			this.resoText.setText("Unknown");
			this.sessionInfoText.setText("Unknown, N=0, 0.00FPS");

			liveView = (TouchedView) this.findViewById(R.id.view_live_smarthome);
			curCamera.stopVideoStream(false);
			liveView.attachCamera(curCamera, 0);

			curCamera.addFrameListener(this);
			curCamera.addIOCtrlListener(this);
		} else {
			Log.v("m_curCamera is NULL", "m_curCamera is NULL *****************");
		} // if

		// camera selector
		camIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final int camIndex = position;
				System.out.println(" spinnerCamIndex.setOnItemSelectedListener, id=" + id);

				// Only live mode switches the lens; in other modes the callback returns before
				// arming spinnerReady.
				if (ActivityMain.liveViewFlag == 1) {
					if (spinnerReady) {
						curCamera.switchCamera(camIndex, soundOn);
					}
				} else {
					return;
				} // if else

				// The first callback only arms spinnerReady, so the selection made during setup is
				// not sent as a switch.
				if (!spinnerReady)
					spinnerReady = true;

			} // onItemSelected
			public void onNothingSelected(AdapterView<?> parent) {
			} // onNothingSelected

		});

	}

	/**
	 * Detaches the view, unregisters from both connections, stops AV and the tick task, cancels
	 * timers and finishes. When either camera field is already null, only finish runs.
	 */
	private void releaseAndFinish() {

		if (liveView != null)
			liveView.detachCamera();

		if (curCamera != null && baseCamera != null) {

			curCamera.removeIOCtrlListener(this);
			curCamera.removeFrameListener(this);
			curCamera.stopAV();

			repeatingTask.stop();

			baseCamera.removeIOCtrlListener(this);
			baseCamera.removeFrameListener(this);
			curCamera = null;
			baseCamera = null;

			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}

			finish();
		} else {
			finish();
		} // if else
	}

	/**
	 * Called by connections with command replies; wraps the code, connection and payload under
	 * "data" in a Message so uiHandler handles it on the UI thread. With null data no Bundle is
	 * attached and the handler reads null bytes.
	 */
	@Override
	public void onResponse(int requestCode, Object conn, byte[] data) {
		Message msg = uiHandler.obtainMessage();
		msg.what = requestCode;
		msg.obj = conn;

		if (data != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);

			String str = new String(data);
			Log.v("SmartHome onRecvIOCtrlData:", msg.what + " - " + str.trim());

			msg.setData(bd);

		} else {
			Log.v("SmartHome onRecvIOCtrlData:", "data is null!!!!");

		}

		uiHandler.sendMessage(msg);
	}

	@Override
	public void onTick2() {
		updateFps(2);
		if (isKeyguardLocked(this)) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 5000;
			msg.obj = curCamera;
			uiHandler.sendMessage(msg);
		}

	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		Log.v("smarthome", "dispatchKeyEvent:" + event.getKeyCode() + " - " + event);
		// Releasing the forward-delete key raises a tamper notification; the event is still passed
		// on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL && event.getAction() == KeyEvent.ACTION_UP) {
			showNotification_Zigbee(baseCamera, "System Tampered!", 0, true, 0);
			eventText.setText("Latest Event - "+"System Tampered");
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Lets the gesture detector see touches before child views, so a fling over any child can
		// change tabs.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		savedState = savedInstanceState;

		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.smarthome_portrait_v3);

		// Swipe gestures switch tabs.
		gestureDetector = new GestureDetector(this, this);

		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Intent intent = getIntent();
		curIndex = intent.getIntExtra("index", -1);
		sectionId = intent.getIntExtra("section_id", 0);

		roomName = intent.getStringExtra("roomName");

		liveViewType = intent.getIntExtra("LiveViewType", 1);
		final int camIndex = intent.getIntExtra("CamIndex", 0);
		final long playbackTime = intent.getLongExtra("PlaybackTime", 0);

		// When opened from a notification, sessionActive keeps onStop from releasing the stream.
		ActivityMain.sessionActive = intent.getBooleanExtra("FromEventNotify", false);

		eventTime = ActivityEventList.formatTime(playbackTime);

		if (curIndex >= 0) {
			baseCamera = ActivityMain.devices.get(curIndex);
			Log.v("regRecvIOCtrlListener", "regRecvIOCtrlListener");

			baseCamera.addIOCtrlListener(this);
			baseCamera.addFrameListener(this);

			// baseCamera and curCamera start as the same connection.
			curCamera = baseCamera;
		} else {
			Log.e("m_curIndex", "can't get m_curIndex!!");
		}

		camLayout = findViewById(R.id.camLayout);

		camListSpinner = (Spinner) this.findViewById(R.id.cam_list_smarthome);

		// Usernames of camera-type devices only, in devices order.
		ArrayList<String> spinner_list = new ArrayList<String>();

		for (CameraConnection conn : ActivityMain.devices) {
			if (conn.deviceType.equalsIgnoreCase("c")) {
				spinner_list.add(conn.username);
				Log.v("add cam to list", conn.username);
			}
		}

		initViews(liveViewType);

		setupTabs(savedInstanceState);

		byte[] rf = new byte[1];
		// Asks for the RFID with a one-byte zero payload; uiHandler's case 4113 parses replies
		// with that code.
		baseCamera.sendCommand(4113, rf, rf.length);

		byte[] b = new byte[4];
		Arrays.fill(b, (byte) 0);
		baseCamera.sendCommand(116, b, b.length);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_list);
		dataAdapter.setDropDownViewResource(R.layout.spinner_list);
		if (camListSpinner == null) {
			Log.v("Bug:", "cam_list adapter!!!!");
		}
		camListSpinner.setAdapter(dataAdapter);
		camListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				if (curCamera != null) {
					// Reselecting the current camera does nothing; any other name goes to
					// changeCamera.
					if (parent.getSelectedItem().toString().equals(curCamera.username))
						return;
					changeCamera(parent.getSelectedItem().toString());
				} else {
					Log.v("onItemSelected", "m_curCamera is null");
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
				Toast.makeText(ActivitySmartHome_v3.this, "您沒有選擇任何項目", Toast.LENGTH_LONG).show();
			}
		});

		if (curCamera != null) {
			// A previous playback session, recorded in the shared flag, is stopped before the flag
			// takes this screen's mode.
			if (ActivityMain.liveViewFlag == 2) {
				curCamera.stopAV();
				System.out.println("====LiveView, onCreate] AV_TYPE_PLAYBACK");
			} // if

			ActivityMain.liveViewFlag = liveViewType;

			if (curCamera.connState == 2103 || curCamera.connState == 2105 || curCamera.connState == 2104) {
				snapshotButton.setEnabled(false);
				soundButton.setEnabled(false);
				recButton.setEnabled(false);
				intercommButton.setEnabled(false);
				camIndexSpinner.setEnabled(false);
			} else {

				if (ActivityMain.liveViewFlag == 2) {
					camIndexSpinner.setEnabled(false);
					soundButton.setVisibility(View.INVISIBLE);
					recButton.setVisibility(View.INVISIBLE);
					intercommButton.setVisibility(View.INVISIBLE);
				} else {
					camIndexSpinner.setEnabled(true);
				}

				curCamera.stopVideoStream(false);
				curCamera.addFrameListener(this);
				curCamera.addIOCtrlListener(this);

				// startAV runs on a worker thread while an indeterminate progress dialog shows;
				// the finally block dismisses it even when startAV throws.
				loadingDialog = ProgressDialog.show(ActivitySmartHome_v3.this, "Loading", "Loading..", true);

				new Thread() {
					public void run() {
						try {
							curCamera.startAV(ActivityMain.liveViewFlag, (byte) camIndex, playbackTime);

							loadingDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {

							loadingDialog.dismiss();

						}
					}
				}.start();

				repeatingTask.start(2000);
			}
			intercommButton.setVisibility(View.INVISIBLE);
		}

		camIndexSpinner.setSelection(camIndex);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_bar_main_camera, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Clears the shared flag set in onCreate, stops this screen's alarm player if any, removes
		// tab views and cancels the refresh timer.
		ActivityMain.sessionActive = false;
		System.out.println(" ActivitySmarthome::onDestroy(),m_bFromEventNotify=" + ActivityMain.sessionActive);
		if (alarmPlayer != null) {
			alarmPlayer.stop();
		}
		tabHost.setCurrentTab(0);
		tabHost.removeAllViews();
		tabHost = null;

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		finish();
		super.onDestroy();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		float startX = e1.getX();
		float endX = e2.getX();
		Log.i("e1.getY()", "e1.getY()=" + e1.getY());

		// Only flings that start at y 580 or more and move over 80 pixels sideways change tabs.
		// Right-to-left goes to the next tab, wrapping to 0; left-to-right goes back, wrapping to
		// the last: with 4 tabs, next from 3 gives 0 and back from 0 gives 3.
		if (e1.getY() < 580)
			return false;
		if (tabCount == 0)
			return false;

		// Swipe right to left: next tab
		if (startX - endX > 80) {
			int maxTab = tabCount;
			currentTab = (++currentTab < maxTab ? currentTab : 0);
		} else if (endX - startX > 80) { // Swipe left to right: previous tab
			int maxTab = tabCount;
			currentTab = (--currentTab < 0 ? maxTab - 1 : currentTab);
		} else {
			return false;
		}

		tabHost.setCurrentTab(currentTab);
		Log.i("currTab", "currTab=" + currentTab + ", maxTab=" + tabCount);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.Camera) {
			// Opens camera settings with the device index under "P2PDev_index".
			Intent intent = new Intent(ActivitySmartHome_v3.this, IPCSettings.class);
			intent.putExtra("P2PDev_index", curIndex);
			startActivityForResult(intent, 1);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Only the base camera's response listener is removed here; frame listeners stay until
		// release.
		super.onPause();

		System.out.println(" ActivitySmarthome::onPause(),m_bFromEventNotify=" + ActivityMain.sessionActive);
		if (baseCamera != null) {
			baseCamera.removeIOCtrlListener(this);
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onStop() {
		// Leaving the screen normally releases the stream; when opened from a notification it
		// stays bound.
		if (!ActivityMain.sessionActive) {
			releaseAndFinish();
		}

		System.out.println(" ActivitySmarthome::onStop(),m_bFromEventNotify=" + ActivityMain.sessionActive);

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * True only when external storage is mounted with read and write access.
	 */
	private static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Forwards image results to uiHandler with both ints, which cases 65536 to 65538 read.
	 */
	@Override
	public void onImageResult(int requestCode, Object result, int arg1, int arg2) {
		Message msg = uiHandler.obtainMessage();
		msg.what = requestCode;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = result;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Name follows yyyyMMdd_HHmmss_ms.jpg from the current time; month, day, hour, minute and
	 * second are padded to two digits, while milliseconds are not, so 7 ms gives the suffix "_7".
	 */
	private static String buildSnapshotFileName() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int millisecond = c.get(Calendar.MILLISECOND);
		StringBuffer buffer = new StringBuffer();
		buffer.append(year);

		if (month < 10)
			buffer.append('0');
		buffer.append(month);
		if (day < 10)
			buffer.append('0');
		buffer.append(day);
		buffer.append('_');

		if (hour < 10)
			buffer.append('0');
		buffer.append(hour);
		if (minute < 10)
			buffer.append('0');
		buffer.append(minute);
		if (second < 10)
			buffer.append('0');
		buffer.append(second);
		buffer.append("_").append(millisecond);
		buffer.append(".jpg");
		return buffer.toString();
	}

	/**
	 * Shows a password field; Submit compares the text, ignoring case, with baseCamera.deviceName
	 * from reply 8277 and on a match continues to the delay choice. Submit sits in the negative
	 * button slot and Cancel in the positive one.
	 */
	private void showPasswordDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.checksecpwd, null);
		final EditText pwdInput = (EditText) textEntryView.findViewById(R.id.pwd);
		final AlertDialog dlg = new AlertDialog.Builder(this).create();

		dlg.setView(textEntryView, 4, 0, 4, 0);
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String defensePwd = pwdInput.getText().toString();
				if (!defensePwd.equalsIgnoreCase(baseCamera.deviceName)) {

					DialogHelper.showMessage(ActivitySmartHome_v3.this, "Wrong Password!");

				} else {
					dialog.dismiss();

					showDelayDialog();

				}
			}
		});
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();

	}

	/**
	 * Offers the arming delays; OK turns the selection into seconds and starts the countdown. Once
	 * defenseLevel is not 0 no dialog shows, and the shared alarm player in ActivityMain is
	 * stopped if present.
	 */
	private void showDelayDialog() {
		AlertDialog.Builder builder_define = new AlertDialog.Builder(ActivitySmartHome_v3.instance);
		builder_define.setTitle(getText(R.string.txtDefenseDelay));

		builder_define.setSingleChoiceItems(delayLabels, delaySelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				delaySelection = which;
			}
		});

		builder_define.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("AlertDialog m_arrDefenseDelayCurSelTmp=" + delaySelection);
				dialog.dismiss();
				int t = 1;
				// delaySelection 1 to 4 gives 30, 60, 300 and 600 seconds; -1, 0 or any other
				// value keeps 1 second.
				switch (delaySelection) {
				case 1:
					t = 30;
					break;
				case 2:
					t = 60;
					break;
				case 3:
					t = 300;
					break;
				case 4:
					t = 600;
					break;
				default:
					break;

				}
				startDefenseCountdown(t);
			}
		});
		builder_define.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder_define.create();
		if (defenseLevel == 0)
			dialog.show();
		else {
			if (ActivityMain.alarmPlayer != null)
				ActivityMain.alarmPlayer.stop();
		}
	}

	/**
	 * Allow-join countdown and its dialog, both created in joinListener.
	 */
	private CountDownTimer joinTimer;
	private AlertDialog joinDialog;

}
