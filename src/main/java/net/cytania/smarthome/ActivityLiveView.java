/*
 * Shows one camera's live video or a recorded clip through a CameraConnection and offers controls
 * for audio, intercom, arming, snapshots, recording, quality and pan/tilt. onCreate picks the
 * device and layout from intent extras. onStart attaches the view and listeners and starts
 * streaming. onStop either pauses the session or closes it fully. Camera callbacks arrive in
 * onResponse and onImageResult, which wrap them as Messages so messageHandler makes every UI
 * change on the UI thread, keyed on the result code. A RepeatingTask drives onTick2, and the mode
 * is shared through static ActivityMain fields, chiefly liveViewFlag (1 live, 2 playback).
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.ioctrl.ptz.PtzCommand;
import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecordResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.cytania.liveview.TouchedView;

/**
 * Implements three callback interfaces so one object can be registered with the camera for frames
 * and IO-control replies, and with the RepeatingTask for ticks.
 */
public class ActivityLiveView extends Activity implements RepeatingTask.TickListener,
        ImageLoadCallback, ResponseListener {
    /**
     * Set in onCreate, onStart and onStop; dialogs built inside listeners use it as their Context,
     * so it must point at the running screen before any dialog opens.
     */
    public static ActivityLiveView instance;

    private LinearLayout viewLayout = null;
    private LinearLayout horizontalLayout = null;
    private TouchedView liveView = null;
    /**
     * Device taken from ActivityMain.devices in onCreate; closeAndFinish sets it to null, after
     * which every handler that checks for null does nothing.
     */
    private CameraConnection camera = null;
    /**
     * Position of the device in ActivityMain.devices, from the index extra; -1 means none, which
     * blocks the settings and record-list screens.
     */
    private int cameraIndex = -1;
    private Spinner camSpinner;
    private ArrayAdapter<String> camAdapter;
    private TextView camNameText = null;  //摄影机名称
    private TextView statusText = null;  //状态栏文字
    private TextView resolutionText = null;  //分辨率栏文字
    private TextView sessionInfoText = null;   //Relay,30FPS
    private TextView marqueeText = null;
    private LinearLayout topLayout;
    private LinearLayout collectionLayout;
    private TextView backText = null;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton fastForwardButton = null;
    private ImageButton rewindButton = null;
    private ImageButton downloadButton = null;

    private Button listenButton = null;
    private Button speakButton = null;
    private Button defenseButton = null;
    private Button snapshotButton = null;
    private Button recordButton = null;
    private Button playbackButton = null;
    private Button resolutionButton = null;
    private Button settingsButton = null;
    private Button backButton = null;

    private Button ptRightButton = null;
    private Button ptDownButton = null;
    private Button ptLeftButton = null;
    private Button ptUpButton = null;
    private Button ptCenterButton = null;

    /**
     * 0x00 is disarmed and 0x01 is armed; it changes locally when arming or disarming and is
     * overwritten by byte 0 of a code 69 report.
     */
    private byte defenseState = (byte) 0;
    /**
     * Counts ticks in live view so that status is requested on every third one.
     */
    private int tickCounter = 0;
    /**
     * Set when the user opens settings or the record list, so that onStop pauses the stream
     * instead of closing the screen.
     */
    private boolean inSubScreen = false;

    /**
     * Camera channel passed to startAV and used as the spinner position; it is separate from
     * cameraIndex, which selects the device.
     */
    private int camIndex = -1;
    /**
     * Start time of a recorded clip, from the PlaybackTime extra; 0 when the extra is absent.
     */
    private long playbackTime = 0;
    private ListView listView = null;
    /**
     * Labels for the quality and arming-delay dialogs, copied from resources in onCreate; each
     * stays null if its resource is empty.
     */
    private String[] qualityNames = null;
    private String[] defenseDelayNames = null;
    /**
     * Active quality choice, 0, 1 or 2, set from widths 320, 640 and 1280 in code 65537 or by the
     * quality dialog; -1 until known.
     */
    private int qualityIndex = -1;
    private int pendingIndex = -1;
    /**
     * Item picked in the open quality dialog; it takes effect only when OK is pressed.
     */
    private int qualityPendingIndex = -1;
    /**
     * Arming-delay choice; -1 until picked, which maps to the one-second default.
     */
    private int defenseDelayIndex = -1;
    /**
     * False until the spinner's first selection callback in live mode, so that first callback does
     * not switch cameras.
     */
    private boolean spinnerReady = false;
    /**
     * Whether audio listening is on; toggled by the listen button and passed along when switching
     * channels.
     */
    private boolean listenOn = false;
    private boolean talkEnabled = false;
    /**
     * Connection kind from arg2 of code 65536: 0 is shown as P, 1 as R, and any other value as an
     * empty label.
     */
    private int recordMode = -1;
    /**
     * Value of arg1 in code 65536, shown after N= in the session info line.
     */
    private int frameCount = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Bitmaps counted since the last tick; countFrame increments it and updateFps resets it under
     * the same lock.
     */
    private int frameCounter = 0;
    /**
     * Last frame rate with two decimals; updateFps writes it, and codes 65536 and 65537 read it to
     * refresh the session line.
     */
    private String fpsText = "0.00";
    /**
     * Formatted PlaybackTime, appended to the playback status messages.
     */
    private String eventTimeText = "";
    /**
     * Static so the playback listener can reach it; onCreate assigns it before setupLayout
     * attaches that listener.
     */
    private static Vibrator vibrator;
    private static String MIME_TYPE_IMAGE = "image/*";
    /**
     * True between a successful startRecording and the next press of the record button.
     */
    private volatile boolean recording = false;

    /**
     * Calls onTick2; onStart starts it with 2000, and both pauseSession and closeAndFinish stop
     * it.
     */
    protected RepeatingTask helper = new RepeatingTask(this);

    /**
     * Entries of the record-list dialog from R.array.list_record; positions 0, 1 and 2 open local
     * files, the event list and the history search.
     */
    private String[] recordListNames = null;
    /**
     * Last pick in the record-list dialog; it is never reset, so pressing OK without a new pick
     * reuses the previous choice.
     */
    private int recordListSelection = -1;

    /**
     * Decodes the whole array as one image; BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    public static Bitmap decodeBitmap(byte[] bitmapBytes) {
        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    /**
     * Sends nothing unless a session is open; otherwise the command goes out as IO-control code
     * 8|1, that is 9, with an 8-byte payload built by PtzCommand.
     */
    private void sendPtzCommand(final byte command, final byte action) {
        if ((camera == null) || !camera.isSessionOpen())
            return;

        byte[] result = PtzCommand.build(command, action);
        camera.sendCommand(8 | 1, result, 8);
    }

    /**
     * Arms the camera after a delay while a cancellable dialog shows the remaining seconds, and
     * nothing reaches the camera unless the timer runs out. With 30 seconds the timer ticks every
     * 1000 ms; a tick at 29500 ms left shows 29, because whole seconds come from integer division.
     */
    private void startDefenseCountdown(int seconds) {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        final CountDownTimer ct = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(final long millisUntilFinished) {
                Log.v("onTick", "" + millisUntilFinished);
                // The session may close while counting down; the timer then cancels itself instead
                // of dereferencing a null camera.
                if (camera == null) {
                    cancel();
                    return;
                }
                alert.setMessage(" [ " + camera.username + " ] 將在 " + millisUntilFinished
                        / 1000 + " 秒後佈防!");
            }

            // On expiry the state becomes armed, the icon switches, and code 66 is sent with byte
            // 0 set to 1 and the other seven bytes zero.
            public void onFinish() {
                Log.v("CountDownTimer", "onFinish");
                if (camera == null)
                    return;

                byte[] result;
                result = new byte[8];
                Arrays.fill(result, (byte) 0);

                defenseState = (byte) 0x01;

                result[0] = defenseState;
                // defenseState was set to 0x01 just above, so this branch always picks the armed
                // icon.
                if (defenseState == 0x01)
                    defenseButton.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.btn_lv_defense));
                else
                    defenseButton.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.btn_lv_defense_off));

                camera.sendCommand(66, result, result.length);

                alert.dismiss();
            }
        };

        alert.setTitle(getText(R.string.txtDefenseDelay));
        alert.setMessage("準備佈防!");
        alert.setCancelable(true);
        // Both a back-press cancel and the cancel button stop the timer and leave the state
        // disarmed without contacting the camera.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ct.cancel();
                defenseState = (byte) 0x00;
            }
        });
        alert.setButton(getText(R.string.txt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ct.cancel();
                        defenseState = (byte) 0x00;
                    }
                });

        // The dialog is shown before the timer starts, so the first tick already has a visible
        // dialog to update.
        alert.show();
        ct.start();
    }

    /**
     * Posts a status-bar alert that reopens this screen for the device, and writes a one-line
     * summary to the marquee; eventIndex picks the label from R.array.alarm_type.
     */
    private void showEventNotification(CameraConnection dev, int eventType, int eventIndex, long time) {
        NotificationManager nm;
        nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        try {

            Intent intentDevSetting = new Intent(this, ActivityLiveView.class);

            // onCreate reads these extras: index picks the device, and FromEventNotify sets
            // ActivityMain.sessionActive, which keeps onStop from tearing down the session.
            intentDevSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int index = ActivityMain.indexOfDevice(dev);
            intentDevSetting.putExtra("index", index);
            intentDevSetting.putExtra("FromEventNotify", true);

            // Request code 0 with FLAG_UPDATE_CURRENT makes a later alert update the extras of the
            // same pending intent instead of creating another.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    intentDevSetting, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis(time);
            // The event time is moved back one calendar month before it becomes the notification's
            // timestamp.
            calendar.add(Calendar.MONTH, -1);

            Notification newNotify = new Notification(R.drawable.ez_launcher, String.format(getText(R.string.ntfIncomingEvent).toString(), dev.username), calendar.getTimeInMillis());
            newNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            // AUTO_CANCEL removes the alert when it is tapped, while NO_CLEAR keeps a clear-all
            // action from removing it.
            newNotify.flags |= Notification.FLAG_NO_CLEAR;


            String[] arrEventType = getResources().getStringArray(R.array.alarm_type);
            // An eventIndex outside the array throws here; the catch below then skips both the
            // marquee and the notification.
            String strEventType = arrEventType[eventIndex];

            // The marquee uses the phone's current time, not the event time, in 12-hour MM-dd
            // hh:mm:ss form.
            String s = String.format("!!!  [ %s ]  [ %s ]  [ %s ]", DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(), dev.username, strEventType);
            if (marqueeText != null)
                marqueeText.setText(s);
            newNotify.contentIntent = pi;
            // Because the id is always 1, each new event replaces the previous alert instead of
            // stacking beside it.
            nm.notify(1, newNotify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the buttons of the active layout, chosen by ActivityMain.liveViewFlag:
     * the playback set in mode 2, the live set in mode 1, and nothing for any other value.
     * Playback buttons are null-checked but live buttons are not, so in mode 1 the live layout
     * must already be inflated.
     */
    private void setControlsEnabled(boolean enabled) {
        if (ActivityMain.liveViewFlag == 2) {
            if (playButton != null)
                playButton.setEnabled(enabled);
            if (pauseButton != null)
                pauseButton.setEnabled(enabled);
            if (fastForwardButton != null)
                fastForwardButton.setEnabled(enabled);
            if (rewindButton != null)
                rewindButton.setEnabled(enabled);
            if (downloadButton != null)
                downloadButton.setEnabled(enabled);
        } else if (ActivityMain.liveViewFlag == 1) {
            listenButton.setEnabled(enabled);
            speakButton.setEnabled(enabled);
            defenseButton.setEnabled(enabled);
            snapshotButton.setEnabled(enabled);
            recordButton.setEnabled(enabled);
            playbackButton.setEnabled(enabled);
            resolutionButton.setEnabled(enabled);
            settingsButton.setEnabled(enabled);
            ptRightButton.setEnabled(enabled);
            ptDownButton.setEnabled(enabled);
            ptLeftButton.setEnabled(enabled);
            ptUpButton.setEnabled(enabled);
            ptCenterButton.setEnabled(enabled);
        }
    }

    /**
     * True while the keyguard restricts input, meaning the lock screen is showing; onTick2 uses it
     * to close this screen.
     */
    public static final boolean isScreenLocked(Context c) {
        KeyguardManager myKM = (KeyguardManager) c
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 and returns true only if no exception occurred; a
     * null or empty path returns false without touching storage. The stream is closed on both the
     * success and the error path.
     */
    private boolean saveBitmap(final String filePath, final Bitmap bitmap) {
        if (filePath == null || filePath.length() <= 0)
            return false;

        boolean bCompressed = false;
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(filePath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            bCompressed = true;

            output.flush();
            output.close();
            output = null;
        } catch (Exception e) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            bCompressed = false;
        }

        return bCompressed;
    }

    // nLiveViewType: 1 = live view, 2 = playback
    private void setupLayout(int nLiveViewType) {
        // Inflates the layout for the mode and then looks up every id; ids absent from that layout
        // come back null, which is why the playback and live listener blocks below are guarded by
        // the same mode test.
        if (nLiveViewType == 1) {
            setContentView(R.layout.liveview_portrait);
        } else if (nLiveViewType == 2) {
            setContentView(R.layout.playback_portrait_v2);
        }

        viewLayout = (LinearLayout) findViewById(R.id.view_linear_layout);
        horizontalLayout = (LinearLayout) findViewById(R.id.hor_view);
        camNameText = (TextView) findViewById(R.id.text_cam_name);
        statusText = (TextView) findViewById(R.id.text_status);
        resolutionText = (TextView) findViewById(R.id.text_reso);
        sessionInfoText = (TextView) findViewById(R.id.text_session_info);
        camSpinner = (Spinner) findViewById(R.id.spinnerCamIndex);
        topLayout = (LinearLayout) findViewById(R.id.linearLayout_top);
        collectionLayout = (LinearLayout) findViewById(R.id.linear_collection);
        marqueeText = (TextView) findViewById(R.id.textView);

        if (marqueeText != null)
            marqueeText.setSelected(true);

        listenButton = (Button) findViewById(R.id.lv_listen);
        speakButton = (Button) findViewById(R.id.lv_speak);
        defenseButton = (Button) findViewById(R.id.lv_defense);
        snapshotButton = (Button) findViewById(R.id.lv_snapshot);
        recordButton = (Button) findViewById(R.id.lv_record);
        playbackButton = (Button) findViewById(R.id.lv_playback);
        resolutionButton = (Button) findViewById(R.id.lv_resolution);
        settingsButton = (Button) findViewById(R.id.lv_set);
        backButton = (Button) findViewById(R.id.lv_back);

        ptRightButton = (Button) findViewById(R.id.lv1_pt_right);
        ptDownButton = (Button) findViewById(R.id.lv1_pt_down);
        ptLeftButton = (Button) findViewById(R.id.lv1_pt_left);
        ptUpButton = (Button) findViewById(R.id.lv1_pt_up);
        ptCenterButton = (Button) findViewById(R.id.lv1_pt_center);

        playButton = (ImageButton) findViewById(R.id.btn_play);
        pauseButton = (ImageButton) findViewById(R.id.btn_pause);
        fastForwardButton = (ImageButton) findViewById(R.id.btn_ffast);
        rewindButton = (ImageButton) findViewById(R.id.btn_bfast);
        downloadButton = (ImageButton) findViewById(R.id.btn_download);

        if (nLiveViewType == 2) {
            playButton.setOnClickListener(playbackClickListener);
            pauseButton.setOnClickListener(playbackClickListener);
            fastForwardButton.setOnClickListener(playbackClickListener);
            rewindButton.setOnClickListener(playbackClickListener);
            downloadButton.setOnClickListener(playbackClickListener);
        }

        if (nLiveViewType == 1) {
            listenButton.setOnClickListener(listenClickListener);
            speakButton.setOnTouchListener(speakTouchListener);
            defenseButton.setOnClickListener(defenseClickListener);
            snapshotButton.setOnClickListener(snapshotClickListener);
            recordButton.setOnClickListener(recordClickListener);
            playbackButton.setOnClickListener(recordListClickListener);
            resolutionButton.setOnClickListener(qualityClickListener);
            settingsButton.setOnClickListener(settingsClickListener);
            backButton.setOnClickListener(backClickListener);
            ptRightButton.setOnTouchListener(ptTouchListener);
            ptDownButton.setOnTouchListener(ptTouchListener);
            ptLeftButton.setOnTouchListener(ptTouchListener);
            ptUpButton.setOnTouchListener(ptTouchListener);
            ptCenterButton.setOnTouchListener(ptTouchListener);
        }

        // Portrait shows the toolbars; landscape hides them and fills the screen
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int orientation = d.getOrientation();

        // Portrait sizes the video box at twice ActivityMain.videoWidth by videoHeight, so 320x240
        // becomes 640x480; any other rotation gives it ActivityMain.screenHeight as width and
        // screenWidth as height.
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            topLayout.setVisibility(View.VISIBLE);
            collectionLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = viewLayout.getLayoutParams();
            params.width = ActivityMain.videoWidth * 2;
            params.height = ActivityMain.videoHeight * 2;
            viewLayout.setLayoutParams(params);
        } else {
            topLayout.setVisibility(View.GONE);
            collectionLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = viewLayout.getLayoutParams();
            params.width = ActivityMain.screenHeight;
            params.height = ActivityMain.screenWidth;
            viewLayout.setLayoutParams(params);
        }

        String string = "";
        if (nLiveViewType == 1)
            string = String.format("%s(%s)", getText(R.string.app_name).toString(), getText(R.string.liveview_type_realav).toString());
        else if (nLiveViewType == 2)
            string = String.format("%s(%s)", getText(R.string.app_name).toString(), getText(R.string.liveview_type_playback).toString());

        // The name and status labels and the video view are only set up when a device was found;
        // without one, liveView stays null.
        if (camera != null) {
            camNameText.setText(camera.username);
            // states from 2110 on are shown as connected
            if (camera.connState < 2110) {
                statusText.setText(ActivityMain.getConnectStatusText(
                        ActivityLiveView.this, camera.connState));
            } else {
                // From 2110 up, live mode shows the text for 2110 itself, while playback mode
                // shows the playing label followed by the clip time.
                if (nLiveViewType == 1)
                    statusText
                            .setText(ActivityMain.getConnectStatusText(this,
                                    2110));
                else if (nLiveViewType == 2) {
                    String string2 = String.format("%s, %s",
                            getText(R.string.playback_playing), eventTimeText);
                    statusText.setText(string2);
                }
            }
            // Placeholders until codes 65536 and 65537 report the real resolution, frame count and
            // rate.
            resolutionText.setText("Unknown");
            sessionInfoText.setText("Unknown, N=0, 0.00FPS");

            liveView = (TouchedView) findViewById(R.id.view_live);
        } else
            System.out
                    .println("m_curCamera is null when setupViewInPortraitLayout!!");

        camSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v,
                                               int position, long id) {
                        System.out.println(" spinnerCamIndex.setOnItemSelectedListener, id="
                                + id);
                        // Channel switching applies only in live view; in playback the selection
                        // is ignored and spinnerReady is not set.
                        if (ActivityMain.liveViewFlag != 1)
                            return;

                        // The first callback only sets spinnerReady; each later one asks the
                        // device to switch to the chosen position and keep the current listening
                        // state.
                        if (spinnerReady)
                            camera.switchCamera(position, listenOn);

                        if (!spinnerReady)
                            spinnerReady = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

        // Four fixed labels; the spinner position is what switchCamera receives as the channel.
        String[] camStrings = {"Camera 1", "Camera 2", "Camera 3", "Camera 4"};

        // The adapter is created only once and reused if setupLayout runs again, but it is
        // attached to the newly inflated spinner every time.
        if (this.camAdapter == null)
            this.camAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, camStrings);

        this.camAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.camSpinner.setAdapter(this.camAdapter);
    }

    /**
     * Encodes to PNG in memory and returns null only for a null bitmap; PNG is lossless, so the
     * quality argument 0 has no effect.
     */
    public static byte[] compressToPng(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        byte[] result = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        result = os.toByteArray();

        return result;
    }

    /**
     * Sends IO-control code 68 with eight zero bytes; onStart calls it once, and onTick2 calls it
     * on every third tick in live view.
     */
    private void requestStatus() {
        if (camera == null)
            return;

        byte[] result;
        result = new byte[8];
        Arrays.fill(result, (byte) 0);

        camera.sendCommand(68, result, result.length);
    }

    /**
     * Detaches the view, unregisters both listeners, and stops AV and the tick task. In live mode
     * it also stores the last frame as a PNG snapshot in the camera database and hands it to
     * ActivityMain with request 2 and result -1 (RESULT_OK). Clearing camera afterwards means a
     * repeated call only detaches the view again and finishes.
     */
    private void closeAndFinish() {

        if (liveView != null)
            liveView.detachCamera();

        if (camera == null) {
            finish();
            return;
        }

        camera.removeIOCtrlListener(this);
        camera.removeFrameListener(this);
        camera.stopAV();

        helper.stop();

        if (ActivityMain.liveViewFlag == 1) {
            byte[] data = null;
            Bitmap bm = null;

            if (liveView != null)
                bm = liveView.getLastFrame();

            if (bm != null) {
                data = compressToPng(bm);
            }

            // No database write happens when there is no last frame, but the result intent is
            // still sent with a null snapshot extra.
            if (data != null) {
                ContentValues values = new ContentValues();
                values.put("snapshot", data);

                try {
                    // Only devices with a database id are updated; an exception from the update is
                    // logged and does not stop the close.
                    if (camera.cameraId >= 0)
                        CameraDatabase.updateCamera(this, values,
                                (int) camera.cameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ActivityMain.instance
                    .forwardActivityResult(
                            2,
                            -1,
                            new Intent().putExtra("index",
                                    cameraIndex).putExtra("snapshot",
                                    data));
        }
        camera = null;

        finish();
    }

    /**
     * Same teardown as closeAndFinish, but it keeps camera and the activity, so onStart can
     * reattach and restart the stream when the user returns from a sub-screen.
     */
    private void pauseSession() {

        if (liveView != null)
            liveView.detachCamera();

        if (camera == null)
            return;

        camera.removeIOCtrlListener(this);
        camera.removeFrameListener(this);
        camera.stopAV();

        helper.stop();
    }

    /**
     * Stops pan/tilt motion 500 ms after the finger lifts by sending command 0 with action 1,
     * using the same code and length as sendPtzCommand; it checks only for a device, not for an
     * open session.
     */
    private void sendPtzStop() {
        // The Handler binds to the calling thread, which for touch events is the UI thread, so the
        // delayed runnable runs there too.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (camera != null) {
                    byte[] result = PtzCommand
                            .build(0, (byte) 1);
                    camera.sendCommand(8 | 1, result, 8);
                }
            }
        }, 500);
    }

    /**
     * Builds yyyyMMdd_HHmmss_millis.jpg from the local clock. Every field except milliseconds is
     * zero-padded to two digits, so 9 h 5 min 7 s gives 090507, and 42 ms gives _42, not _042.
     */
    private static String timestampedJpgName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);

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
        if (min < 10)
            sb.append('0');
        sb.append(min);
        if (sec < 10)
            sb.append('0');
        sb.append(sec);

        sb.append("_");
        sb.append(millis);

        sb.append(".jpg");

        return sb.toString();
    }

    /**
     * Same pattern as timestampedJpgName; a name built at the same instant differs only in its
     * .avi extension.
     */
    private static String timestampedAviName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);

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
        if (min < 10)
            sb.append('0');
        sb.append(min);
        if (sec < 10)
            sb.append('0');
        sb.append(sec);

        sb.append("_");
        sb.append(millis);

        sb.append(".avi");

        return sb.toString();
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or absent media count as
     * not mounted.
     */
    private static boolean isSdCardMounted() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();
        ret = state.equals(Environment.MEDIA_MOUNTED);
        return ret;
    }

    /**
     * Flips listenOn first, and the icon and audio then follow the new value: on starts audio with
     * the listen icon, off stops it with the off icon. It does nothing without a device.
     */
    private View.OnClickListener listenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (camera == null)
                return;
            listenOn = !listenOn;

            if (listenOn) {
                listenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_listen));
                camera.startAudio();
            } else {
                listenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_listen_off));
                camera.stopAudio();
            }
        }
    };

    /**
     * Push-to-talk: the intercom runs from finger down to finger up. Returning false leaves the
     * event unconsumed, so the button's own touch handling still runs.
     */
    private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (camera != null) {
                    camera.startIntercom();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (camera != null) {
                    camera.stopIntercom();
                }
            }
            return false;
        }
    };

    /**
     * When disarmed, asks for an arming delay and then starts the countdown. When armed, it
     * disarms at once, silencing the alarm player and sending code 66 with a zero first byte.
     */
    private View.OnClickListener defenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (camera == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setTitle(getText(R.string.txtDefenseDelay));
            builder.setSingleChoiceItems(defenseDelayNames, defenseDelayIndex,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the pick; the dialog stays open until OK or cancel is
                            // pressed.
                            defenseDelayIndex = which;
                        }
                    });
            builder.setNegativeButton(
                    getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            System.out
                                    .println("AlertDialog m_arrDefenseDelayCurSelTmp="
                                            + defenseDelayIndex);

                            dialog.dismiss();

                            // Maps the list position to seconds: 1 gives 30, 2 gives 60, 3 gives
                            // 300 and 4 gives 600, while position 0, no pick (-1) or any other
                            // value gives 1 second.
                            int delaySeconds = 1;
                            switch (defenseDelayIndex) {
                                case 1:
                                    delaySeconds = 30;
                                    break;
                                case 2:
                                    delaySeconds = 60;
                                    break;
                                case 3:
                                    delaySeconds = 300;
                                    break;
                                case 4:
                                    delaySeconds = 600;
                                    break;
                                default:
                                    break;
                            }

                            startDefenseCountdown(delaySeconds);
                        }
                    }

            );
            builder.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            AlertDialog dialog = builder.create();

            // Ask for the arming delay only when disarmed; otherwise disarm right away
            if (defenseState == 0x00) {
                dialog.show();
            } else {
                // Disarming also stops the shared alarm sound when one exists.
                if (ActivityMain.alarmPlayer != null)
                    ActivityMain.alarmPlayer.stop();

                byte[] result;
                result = new byte[8];
                Arrays.fill(result, (byte) 0);

                defenseState = (byte) 0x00;

                result[0] = defenseState;
                // defenseState was set to 0x00 just above, so this branch always picks the off
                // icon.
                if (defenseState == 0x01)
                    defenseButton
                            .setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.btn_lv_defense));
                else
                    defenseButton
                            .setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.btn_lv_defense_off));

                camera.sendCommand(66, result,
                        result.length);
            }
        }
    };

    /**
     * Every press first vibrates for 150 ms, then maps the button to a sendPlayback code: pause 1,
     * play 2, fast forward 5, rewind 6. The download button only vibrates.
     */
    private View.OnClickListener playbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            vibrator.vibrate(150);
            switch (v.getId()) {
                case R.id.btn_play:
                    camera.sendPlayback(2);
                    break;
                case R.id.btn_pause:
                    camera.sendPlayback(1);
                    break;
                case R.id.btn_bfast:
                    camera.sendPlayback(6);
                    break;
                case R.id.btn_ffast:
                    camera.sendPlayback(5);
                    break;
                case R.id.btn_download:
            }
        }
    };

    /**
     * Saves the last decoded frame as a JPEG in a SmartHome folder on external storage and reports
     * the outcome in a message. Storage that is not mounted gives tips_save1, and a missing frame
     * or failed write gives tips_snapshot0.
     */
    private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int warningTipsId = R.string.tips_save1;
            if (isSdCardMounted()) {
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome");
                // create folder automatically
                if (!f.exists()) {
                    try {
                        // mkdir's return value is not checked; if the folder still does not exist,
                        // the write fails and is reported as a failed snapshot. Only a
                        // SecurityException ends the handler with no message at all.
                        f.mkdir();
                    } catch (SecurityException e) {
                        return;  // no permissions to create folder
                    }
                }

                String folderPath = f.getAbsoluteFile().toString();

                String filePath = folderPath + "/" + timestampedJpgName();

                boolean saved = false;
                Bitmap bitmap = null;

                if (liveView != null)
                    bitmap = liveView.getLastFrame();

                if (bitmap != null)
                    saved = saveBitmap(filePath, bitmap);

                if (saved) {
                    // let the media scanner pick up the new file
                    Uri uri = Uri.fromFile(new File(filePath));
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            uri));
                    warningTipsId = R.string.tips_snapshot1;
                } else {
                    warningTipsId = R.string.tips_snapshot0;
                }
            } else {
                warningTipsId = R.string.tips_save1;
            }
            DialogHelper.showMessage(ActivityLiveView.this, getText(warningTipsId).toString());
        }
    };

    /**
     * Toggles recording. A press while recording stops it, reports the stop and restores the icon.
     * Otherwise a timestamped .avi under ActivityMain.storagePath plus the app name is started
     * with 15f as the second argument, and the icon switches to the active one.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int warningTipsId = R.string.tips_save1;

            if (recording) {
                recording = false;

                camera.stopRecording();

                warningTipsId = R.string.tips_record_stop;

                DialogHelper.showMessage(ActivityLiveView.this,
                        getText(warningTipsId).toString());

                recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_record));
                return;
            }

            String folderPath = ActivityMain.storagePath
                    + getResources().getString(R.string.app_name);
            // create folder automatically
            boolean result = ensureDirectory(folderPath);

            if (!result) {
                DialogHelper.showMessage(ActivityLiveView.this,
                        getText(R.string.tips_failed_createdir)
                                .toString());
                return;
            }

            String filePath = folderPath + "/" + timestampedAviName();
            // A negative return means failure; recording stays false and the icon is unchanged.
            int err = camera.startRecording(filePath, 15f);

            if (err < 0) {
                recording = false;

                warningTipsId = R.string.tips_record_fail;

                DialogHelper.showMessage(ActivityLiveView.this,
                        getText(warningTipsId).toString());
                return;
            }

            warningTipsId = R.string.tips_record_succ;

            DialogHelper.showMessage(ActivityLiveView.this,
                    getText(warningTipsId)
                            .toString());

            // Set only after success, so after a failed start the next press tries to start again.
            recording = true;

            // let the media scanner pick up the new file
            Uri uri = Uri.fromFile(new File(filePath));
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri));

            recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_record2));
        }
    };

    /**
     * Offers three record sources and opens the chosen screen on OK, with nothing checked when the
     * dialog opens. It needs a device index, and it sets inSubScreen even if the dialog is
     * cancelled, so leaving for another screen pauses instead of closing.
     */
    private View.OnClickListener recordListClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (cameraIndex < 0) return;
            inSubScreen = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setTitle(getText(R.string.txt_please_select));
            builder.setSingleChoiceItems(recordListNames, -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recordListSelection = which;
                        }
                    });
            // 確定鍵監聽器
            builder.setNegativeButton(
                    getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            System.out
                                    .println("AlertDialog m_arrListRecordCurSel="
                                            + recordListSelection);

                            Intent i = null;

                            // Position 0 opens the local file list only if the app-named folder on
                            // external storage has entries; a missing folder makes list() return
                            // null and shows the same no-files message.
                            if (recordListSelection == 0) {
                                File file = new File(Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath(),
                                        getResources().getString(
                                                R.string.app_name));

                                String[] filelist = file.list();

                                if (filelist == null
                                        || filelist.length <= 0) {
                                    DialogHelper.showMessage(instance,
                                            getText(
                                                    R.string.tips_no_local_file)
                                                    .toString());
                                    return;
                                }

                                i = new Intent(
                                        ActivityLiveView.this,
                                        ThumbnailVideoList.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            } else if (recordListSelection == 1) {
                                i = new Intent(ActivityLiveView.this,
                                        ActivityEventList.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("P2PDev_index",
                                        cameraIndex);
                                i.putExtra(
                                        "LIST_TYPE",
                                        ActivityEventList.TYPE_RECORD);
                            } else if (recordListSelection == 2) {
                                i = new Intent(ActivityLiveView.this,
                                        cameraRecordHistorySearch.class);
                                i.putExtra("P2PDev_index",
                                        cameraIndex);
                            } else {
                                // Any other value, including -1 when nothing was ever picked,
                                // closes the dialog without opening a screen.
                                return;
                            }

                            ActivityLiveView.this.startActivity(i);
                        }
                    }

            );
            // 取消鍵監聽器
            builder.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    };

    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder b = new AlertDialog.Builder(instance);
            b.setTitle(getText(R.string.txtVideoQuality));
            b.setSingleChoiceItems(qualityNames, qualityIndex,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            qualityPendingIndex = which;
                        }
                    });

            b.setNegativeButton(
                    getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            System.out
                                    .println("AlertDialog m_arrVideoQualityCurSelTmp="
                                            + qualityPendingIndex);

                            // send only when an item was picked and it differs from the current one
                            if (qualityPendingIndex >= 0 && qualityIndex != qualityPendingIndex) {
                                // The command is code 23 with byte 1 set to 1 and byte 2 set to
                                // the list position plus 2, so position 1 sends 3. qualityIndex
                                // changes before the camera answers, and code 65537 later realigns
                                // it when the width is 320, 640 or 1280.
                                qualityIndex = qualityPendingIndex;
                                byte result[] = new byte[8];
                                Arrays.fill(result, (byte) 0);
                                result[1] = 1;
                                result[2] = (byte) (qualityIndex + 2);
                                camera.sendCommand(23, result,
                                        result.length);
                            }
                        }
                    }
            );

            b.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });

            b.create().show();
        }
    };

    /**
     * Opens the device settings screen for a result with request code 1; inSubScreen makes onStop
     * pause the stream rather than close it.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraIndex < 0) return;
            inSubScreen = true;
            Intent intentDevSetting = new Intent(ActivityLiveView.this, IPCSettings.class);
            intentDevSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int index = cameraIndex;
            intentDevSetting.putExtra("P2PDev_index", index);
            startActivityForResult(intentDevSetting, 1);
        }
    };

    /**
     * Same full teardown as the hardware back key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAndFinish();
        }
    };

    /**
     * Finger down sends a direction with action 1: up 1, down 2, left 3, right 4, center 12.
     * Unknown ids send nothing on finger down, but every finger up still schedules a stop.
     */
    private View.OnTouchListener ptTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            byte command = 0;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.lv1_pt_right:
                        command = 4;
                        sendPtzCommand(command, (byte) 1);
                        break;
                    case R.id.lv1_pt_down:
                        command = 2;
                        sendPtzCommand(command, (byte) 1);
                        break;
                    case R.id.lv1_pt_left:
                        command = 3;
                        sendPtzCommand(command, (byte) 1);
                        break;
                    case R.id.lv1_pt_up:
                        command = 1;

                        sendPtzCommand(command, (byte) 1);
                        break;
                    case R.id.lv1_pt_center:
                        command = 12;
                        sendPtzCommand(command, (byte) 1);
                        break;
                    default:
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                sendPtzStop();
            }
            return false;
        }

    };

    /**
     * Created with the activity, so it runs on the UI thread, and dispatches on msg.what. Codes
     * 69, 8 and 12 carry IO-control payloads, 2102 to 2110 are connection states, 65536 to 65538
     * carry values in arg1 and arg2, and 5000 is the screen-lock signal from onTick2. data is null
     * when no payload was sent, and dev is the message object.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle d = msg.getData();
            byte[] data = null;
            if (d != null)
                data = d.getByteArray("data");

            CameraConnection dev = (CameraConnection) msg.obj;
            switch (msg.what) {
                case 69: // defense state report
                    // Live mode only; a report shorter than 8 bytes is ignored, otherwise byte 0
                    // becomes the new defense state and icon.
                    if (ActivityMain.liveViewFlag == 2)
                        break;

                    if (defenseButton == null)
                        break;
                    if (data == null || data.length < 8)
                        break;
                    defenseState = data[0];
                    if (defenseState == 0x01)
                        defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
                    else
                        defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
                    break;
                case 8: // playback control response
                    // Playback only; the reply needs at least 12 bytes before
                    // Ex_IOCTRLPlayRecordResp parses it from offset 0.
                    if (ActivityMain.liveViewFlag == 1)
                        break;
                    if (data == null || data.length < 12)
                        break;

                    Ex_IOCTRLPlayRecordResp recordResp = new Ex_IOCTRLPlayRecordResp(data, 0);
                    String string;
                    // cmd 1 is paused, 2 is playing, and 4 is ended, which also shows a toast; cmd
                    // 0 reports failure only when its result is negative. Other cmd values change
                    // nothing on screen.
                    if (recordResp.getCmd() == 1) {
                        string = String.format("%s, %s", getText(R.string.playback_paused), eventTimeText);
                        statusText.setText(string);
                    } else if (recordResp.getCmd() == 2) {
                        string = String.format("%s, %s", getText(R.string.playback_playing), eventTimeText);
                        statusText.setText(string);
                    } else if (recordResp.getCmd() == 4) {
                        string = String.format("%s, %s", getText(R.string.playback_play_end), eventTimeText);
                        statusText.setText(string);
                        Toast.makeText(ActivityLiveView.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
                    } else if (recordResp.getCmd() == 0) {
                        if (recordResp.getResult() < 0) {
                            string = String.format("%s, %s", getText(R.string.playback_fail), eventTimeText);
                            statusText.setText(string);
                        }
                    }
                    System.out.println(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd=" + recordResp.getCmd() + ", result=" + recordResp.getResult());
                    break;
                case 12: // event notification
                    System.out.println("*** ActivityLiveView ***, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY");
                    // Payload layout: the int at offset 4 is the event index, the 8 bytes from
                    // offset 8 are the time, and byte 23 is the type, masked to 0..255, so at
                    // least 24 bytes are needed.
                    if (data != null) {
                        int index = ByteUtils.readIntAt(data, 4);
                        byte[] stime = new byte[8];
                        System.arraycopy(data, 8, stime, 0, stime.length);
                        Ex_DayTime_t tmpTime = new Ex_DayTime_t(stime);

                        int eventType = data[23] & 0xff;
                        showEventNotification(dev, eventType, index, tmpTime.getTimeInMillis());
                    }
                    break;
                // Shows connected but does not re-enable controls that an earlier failure
                // disabled.
                case 2110: // connected
                    if (statusText != null)
                        statusText.setText(getText(R.string.info_connected));
                    break;
                case 2102: // no network
                    if (statusText != null)
                        statusText.setText(getText(R.string.tips_no_network));
                    break;
                case 2105: // connect failed
                    // Failures 2103 to 2105 lock all controls and the spinner; only the status
                    // text differs between them.
                    setControlsEnabled(false);
                    if (camSpinner != null) camSpinner.setEnabled(false);
                    if (statusText != null)
                        statusText.setText(getText(R.string.info_connect_fail));
                    break;
                case 2104: // wrong password
                    setControlsEnabled(false);
                    if (camSpinner != null) camSpinner.setEnabled(false);
                    if (statusText != null)
                        statusText.setText(getText(R.string.info_connect_wrong_pwd));
                    break;
                case 2103: // wrong DID
                    setControlsEnabled(false);
                    if (camSpinner != null) camSpinner.setEnabled(false);
                    if (statusText != null)
                        statusText.setText(getText(R.string.info_connect_wrong_did));
                    break;
                case 2106: // session closed
                    // A closed session is reset on the reporting device, and the controls stay as
                    // they are.
                    if (dev != null) dev.resetSession();
                    if (statusText != null)
                        statusText.setText(getText(R.string.info_session_closed));
                    break;
                case 65536: { // frame count and mode
                    // arg1 and arg2 come unchanged from onImageResult.
                    frameCount = msg.arg1;
                    recordMode = msg.arg2;

                    String netType = "";
                    if (recordMode == 0)
                        netType = "P";
                    else if (recordMode == 1)
                        netType = "R";

                    // The resolution label is refreshed only once both dimensions are non-zero.
                    if (videoWidth != 0 && videoHeight != 0) {
                        String sResolution = String.format("%dX%d", videoWidth, videoHeight);
                        if (resolutionText != null) resolutionText.setText(sResolution);
                    }
                    String sSessionInfo = String.format("%s, N=%d, %sFPS", netType, frameCount, fpsText);
                    if (sessionInfoText != null) sessionInfoText.setText(sSessionInfo);
                    break;
                }
                case 65537: { // video resolution
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;

                    String netType = "";
                    if (recordMode == 0)
                        netType = "P";
                    else if (recordMode == 1)
                        netType = "R";

                    if (videoWidth != 0 && videoHeight != 0) {
                        String sResolution = String.format("%dX%d", videoWidth, videoHeight);
                        if (resolutionText != null) resolutionText.setText(sResolution);

                        // Any other width keeps the previous quality choice.
                        if (videoWidth == 320) {
                            qualityIndex = 0;
                        } else if (videoWidth == 640) {
                            qualityIndex = 1;
                        } else if (videoWidth == 1280) {
                            qualityIndex = 2;
                        }
                    }
                    String sSessionInfo = String.format("%s, N=%d, %sFPS", netType, frameCount, fpsText);
                    if (sessionInfoText != null) sessionInfoText.setText(sSessionInfo);
                    break;
                }
                case 65538: // camera index changed
                    // Only a change of channel updates the stored index and the spinner;
                    // setSelection can then fire onItemSelected, which switches cameras once
                    // spinnerReady is set.
                    if (camera.camIndex != msg.arg2) {
                        camera.camIndex = msg.arg2;
                        camSpinner.setSelection(msg.arg2);
                    }
                    break;
                case 5000: // screen locked
                    System.out.println("INFO_CODE_ANDROID_SCREEN_LOCK");
                    // Posted by onTick2 while the lock screen is showing; the session is closed
                    // and the screen finished.
                    closeAndFinish();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Moves the result onto the UI thread: the code goes in what, the values in arg1 and arg2, and
     * the object in obj, so the caller may be on another thread.
     */
    @Override
    public void onImageResult(int resultCode, Object info, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = resultCode;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = info;
        messageHandler.sendMessage(msg);
    }

    /**
     * Wraps an IO-control reply for messageHandler, with the payload in a Bundle under the key
     * data. A null payload leaves the bundle out, so getByteArray in the handler yields null.
     */
    @Override
    public void onResponse(int resultCode, Object camObject, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = resultCode;
        msg.obj = camObject;
        if (data != null) {
            Bundle d = new Bundle();
            d.putByteArray("data", data);
            msg.setData(d);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Turns the frames counted since the last call into hundredths of frames per second and
     * formats them. With a span of 2 and 51 frames, 5100 / 2 = 2550, shown as 25.50. A span of 0
     * or less is ignored, and the counter keeps running.
     */
    public void updateFps(long timeSpan) {
        if (timeSpan <= 0)
            return;

        long fps = 0;

        // The counter is read and cleared under the same lock countFrame uses, so no frame slips
        // in between the two steps.
        synchronized (this) {
            fps = (frameCounter * 100) / timeSpan;
            frameCounter = 0;
        }

        fpsText = formatFps(fps);
    }

    /**
     * Called for each decoded frame; it only counts the frame for the rate.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap) {
        countFrame();
    }

    /**
     * Creates one missing folder level. It returns false only when mkdir throws a
     * SecurityException, and true otherwise, even when mkdir itself returns false or a parent is
     * missing.
     */
    protected boolean ensureDirectory(String directory) {
        boolean result = false;
        File f = new File(directory);

        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (SecurityException e) {
                System.out.println(e.getMessage());
                // no permissions to create folder
                return false;
            }
        }

        result = true;
        return result;
    }

    /**
     * Formats hundredths as a decimal: 2550 becomes 25.50, 45 becomes 0.45, 7 becomes 0.07 and 0
     * becomes 0.00.
     */
    protected String formatFps(long fps) {
        StringBuffer sb = new StringBuffer(Long.toString(fps));
        int len = sb.length();

        if (len > 2)
            sb.insert(len - 2, '.');
        else
            sb.insert(0, (len == 2) ? "0." : "0.0");

        return sb.toString();
    }

    /**
     * Synchronized on the same object as the block in updateFps, so an increment from the frame
     * callback and the reset on each tick do not interleave.
     */
    public synchronized void countFrame() {
        frameCounter++;
    }

    /**
     * Each tick computes the rate as if two seconds had passed and posts code 5000 while the
     * screen is locked. In live view it also requests status on every third tick.
     */
    @Override
    public void onTick2() {
        updateFps(2);

        if (isScreenLocked(ActivityLiveView.this)) {
            // Closing goes through messageHandler so it runs on the UI thread whichever thread
            // delivers the tick.
            Message msg = messageHandler.obtainMessage();
            msg.what = 5000;
            msg.obj = camera;
            messageHandler.sendMessage(msg);
        }

        if (ActivityMain.liveViewFlag == 1) {
            tickCounter++;

            if (tickCounter >= 3) {
                tickCounter = 0;
                requestStatus();
            }
        }
    }

    /**
     * Only the base behavior; setupLayout is not rerun here, so the sizes and toolbar visibility
     * chosen at creation stay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Honeycomb the title bar is also removed; full screen is then set for every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        instance = this;
        inSubScreen = false;

        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

        Intent intent = getIntent();
        cameraIndex = intent.getIntExtra("index", -1);

        int nLiveViewType = intent.getIntExtra("LiveViewType", 1);
        camIndex = intent.getIntExtra("CamIndex", 0);
        playbackTime = intent.getLongExtra("PlaybackTime", 0);

        // Opening from an event alert sets ActivityMain.sessionActive, which makes onStop leave
        // the session running; onDestroy clears it.
        ActivityMain.sessionActive = intent.getBooleanExtra("FromEventNotify", false);
        System.out.println("====LiveView, onCreate] m_curIndex=" + cameraIndex
                + ", m_LiveViewType=" + ActivityMain.liveViewFlag
                + ", nLiveViewType=" + nLiveViewType
                + ",camIndex=" + camIndex
                + ",m_bFromEventNotify=" + ActivityMain.sessionActive);
        eventTimeText = ActivityEventList.formatTime(playbackTime);

        // Without an index extra, camera stays null and onStart skips streaming.
        if (cameraIndex >= 0)
            camera = ActivityMain.devices.get(cameraIndex);

        // setupLayout runs before liveViewFlag is updated; its spinner listener reads the flag
        // only later, when selections happen.
        setupLayout(nLiveViewType);

        ActivityMain.liveViewFlag = nLiveViewType;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                ActivityLiveView.this, R.array.video_quality,
                android.R.layout.simple_spinner_item);

        // Copies the quality labels into a String array for the dialog; an empty resource leaves
        // qualityNames null and the loop runs zero times.
        int count = adapter.getCount();

        if (count > 0)
            qualityNames = new String[count];

        for (int i = 0; i < count; ++i)
            qualityNames[i] = adapter.getItem(i).toString();

        adapter = ArrayAdapter.createFromResource(ActivityLiveView.this,
                R.array.defense_delay, android.R.layout.simple_spinner_item);

        count = adapter.getCount();

        if (count > 0)
            defenseDelayNames = new String[count];

        for (int i = 0; i < count; ++i)
            defenseDelayNames[i] = adapter.getItem(i).toString();

        adapter = ArrayAdapter.createFromResource(ActivityLiveView.this,
                R.array.list_record, android.R.layout.simple_spinner_item);

        count = adapter.getCount();

        if (count > 0)
            recordListNames = new String[count];

        for (int i = 0; i < count; i++)
            recordListNames[i] = adapter.getItem(i).toString();

        // The back text finishes directly without closeAndFinish, so teardown is left to onStop.
        backText = (TextView) findViewById(R.id.btn_back);

        backText.setTypeface(ActivityMain.cytaniaTypeface);
        backText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Resets the shared flags so the next opening starts as a plain live view that did not
        // come from a notification.
        ActivityMain.sessionActive = false;
        System.out.println(" ActivityLiveView::onDestroy(),m_bFromEventNotify="
                + ActivityMain.sessionActive);
        ActivityMain.liveViewFlag = 1;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the full close, including the snapshot in live mode, before the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            closeAndFinish();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        instance = this;

        // Restarts streaming each time the screen becomes visible, including after pauseSession.
        // Playback first stops any running AV and locks the spinner.
        if (camera != null) {
            if (ActivityMain.liveViewFlag == 2) {
                camera.stopAV();
                System.out.println("====LiveView, onCreate] AV_TYPE_PLAYBACK");
            }
            if (ActivityMain.liveViewFlag == 2)
                camSpinner.setEnabled(false);
            else
                camSpinner.setEnabled(true);
            // 2103 wrong DID, 2104 wrong password, 2105 connect failed
            if (camera.connState == 2103
                    || camera.connState == 2104
                    || camera.connState == 2105) {
                // A known failure state locks the controls and starts nothing.
                setControlsEnabled(false);
                camSpinner.setEnabled(false);
            } else {
                // The view is attached and both listeners are registered before startAV, so the
                // first frames and replies have a receiver; then the tick task starts and status
                // is requested once.
                camera.stopVideoStream(false);
                liveView.attachCamera(camera, 0);

                camera.addFrameListener(this);
                camera.addIOCtrlListener(this);

                // Passes the mode (1 or 2), the channel from CamIndex and the clip start time.
                camera.startAV(ActivityMain.liveViewFlag, (byte) camIndex, playbackTime);

                helper.start(2000);

                requestStatus();
            }
        }

        // Runs even without a device, setting the spinner to the channel from the intent.
        camSpinner.setSelection(camIndex);

        System.out.println(" ActivityLiveView::onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        instance = this;

        // When the screen was opened from an event alert, nothing is stopped. Otherwise an open
        // sub-screen only pauses the stream so onStart can resume it, and any other exit closes
        // and finishes the screen.
        if (!ActivityMain.sessionActive) {
            if (inSubScreen)
                pauseSession();
            else
                closeAndFinish();
        }
        System.out.println(" ActivityLiveView::onStop(),m_bFromEventNotify="
                + ActivityMain.sessionActive);
        super.onStop();
    }
}
