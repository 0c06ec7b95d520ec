/*
 * Lets the user view and change a connected camera's video settings (quality, environment mode,
 * image orientation, install direction) through four spinners. onCreate registers this activity as
 * a listener on the shared ActivityLiveView_v3.cameraConnection. It then fills the spinners,
 * leaves them disabled, and sends a command 25 request with an 8-byte zeroed payload. onResponse
 * repackages each callback as a Message for messageHandler. A type 26 reply enables the spinners
 * and selects the device's current values. After that, each touch-driven selection sends a command
 * 23 packet naming one parameter and its new value. onDestroy unregisters the listener.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_IOCTRLGetVideoParameterResp;

import java.util.Arrays;

// 视频画面设置界面：视频质量、环境模式、画面方向、安装方向
public class ActivitySettingVideo extends Activity implements ResponseListener
{
    private Spinner videoQualitySpinner, environmentModeSpinner, screenDirectionSpinner, installDirectSpinner;
    private TextView backButton = null;


    // 仅在用户触摸后才发送设置命令，避免程序设置选中项时触发
    private boolean userTouched = false;

    /**
     * Only a finger lift sets the flag, and the next onItemSelected consumes it. Returning false
     * leaves the touch unconsumed, so the spinner still opens its dropdown.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if((event.getAction()) == MotionEvent.ACTION_UP){
                userTouched = true;
            }

            return false;
        }
    };

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(
                AdapterView<?> parent, View view,
                int position, long id) {
            // setSelection calls made in handleMessage also land here, but without a touch, so
            // they return early and send nothing. Clearing the flag lets one touch trigger at most
            // one command.
            if(userTouched == false)  return;
            userTouched = false;

            // Without a connection the new choice stays local to the spinner and is never sent.
            if(ActivityLiveView_v3.cameraConnection == null)  return;

            byte[] res;

            // 23：设置视频参数请求；res[1] 为要修改的参数标志
            switch(parent.getId()){
                case R.id.spinVideoQuality:
                    // Each branch builds its own 8-byte payload. Byte 1 holds one flag value (1
                    // quality, 2 orientation, 4 environment, 8 install direction), and the value
                    // goes in byte 2, 3, 4 or 5 respectively.
                    res = new byte[8];
                    Arrays.fill(res, (byte)0);
                    res[1] = 1;
                    // Quality positions 0 to 2 are sent as 2 to 4; for example, position 1 sends
                    // 3. handleMessage undoes this by subtracting 2.
                    res[2] = (byte)(position + 2);
                    ActivityLiveView_v3.cameraConnection.sendCommand(
                            23,
                            res,
                            res.length);
                    break;
                case R.id.spinEnvironmentMode:
                    res = new byte[8];
                    Arrays.fill(res, (byte)0);
                    res[1] = 4;
                    // The environment position is sent unchanged, matching the 0/1 values
                    // handleMessage maps back to the first two spinner entries.
                    res[4] = (byte)position;

                    ActivityLiveView_v3.cameraConnection.sendCommand(
                            23,
                            res,
                            res.length);
                    break;
                case R.id.spnScreeDirection:
                    res = new byte[8];
                    Arrays.fill(res, (byte)0);
                    res[1] = 2;
                    // The orientation index is sent unchanged, because handleMessage selects
                    // getOrientation() directly as the spinner position.
                    res[3] = (byte)position;

                    ActivityLiveView_v3.cameraConnection.sendCommand(
                            23,
                            res,
                            res.length);
                    break;
                case R.id.spinInstallDirect:
                    res = new byte[8];
                    Arrays.fill(res, (byte)0);
                    res[1] = 8;
                    res[5] = (byte)position;

                    ActivityLiveView_v3.cameraConnection.sendCommand(
                            23,
                            res,
                            res.length);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * Must run after setContentView, since it looks up views. It assigns all four spinner fields
     * and backButton, which bindBackButton and initSpinnerDefaults then use without null checks.
     */
    private void initSpinnerAdapters(){
        backButton = (TextView)findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);

        videoQualitySpinner = (Spinner)findViewById(R.id.spinVideoQuality);
        environmentModeSpinner = (Spinner)findViewById(R.id.spinEnvironmentMode);
        screenDirectionSpinner = (Spinner)findViewById(R.id.spnScreeDirection);
        installDirectSpinner = (Spinner)findViewById(R.id.spinInstallDirect);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.screendirectarray,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        screenDirectionSpinner.setAdapter(adapter);
        screenDirectionSpinner.setSelection(0);
        // The spinner stays disabled until the type 26 reply supplies the device's real value, so
        // the user cannot send a change based on the placeholder selection.
        screenDirectionSpinner.setEnabled(false);
        screenDirectionSpinner.setOnItemSelectedListener(itemSelectedListener);
        screenDirectionSpinner.setOnTouchListener(touchListener);

        adapter = ArrayAdapter.createFromResource(
                this,
                R.array.installdirectarray,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        installDirectSpinner.setAdapter(adapter);
        installDirectSpinner.setSelection(0);
        installDirectSpinner.setEnabled(false);
        installDirectSpinner.setOnItemSelectedListener(itemSelectedListener);
        installDirectSpinner.setOnTouchListener(touchListener);
    }

    private void initQualityAndEnvironment(){
        initSpinnerDefaults();
    }

    /**
     * Depends on initSpinnerAdapters having set backButton first; called earlier, it would
     * dereference null.
     */
    private void bindBackButton(){
        backButton.setOnClickListener(backClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ActivitySettingVideo.this.finish();
        }
    };


    /**
     * Sets up the quality and environment spinners the same way, and sends the parameter request
     * last, so every spinner already has its adapter and listeners when the reply is applied.
     */
    private void initSpinnerDefaults(){

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.video_quality,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoQualitySpinner.setAdapter(adapter);
        videoQualitySpinner.setSelection(0);
        videoQualitySpinner.setEnabled(false);
        videoQualitySpinner.setOnItemSelectedListener(itemSelectedListener);
        videoQualitySpinner.setOnTouchListener(touchListener);

        adapter = ArrayAdapter.createFromResource(
                this,
                R.array.environment_mode,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentModeSpinner.setAdapter(adapter);
        environmentModeSpinner.setSelection(0);
        environmentModeSpinner.setEnabled(false);
        environmentModeSpinner.setOnItemSelectedListener(itemSelectedListener);
        environmentModeSpinner.setOnTouchListener(touchListener);


        // 25：获取视频参数请求
        if(ActivityLiveView_v3.cameraConnection != null){
            // Request 25 carries no parameters; the device's answer comes back through onResponse
            // as type 26.
            byte[] res = new byte[8];
            Arrays.fill(res, (byte)0);
            ActivityLiveView_v3.cameraConnection.sendCommand(
                    25,
                    res,
                    res.length);
        }
    }


    /**
     * Waits by sleeping one second at a time until running is cleared. It then dismisses dialog if
     * one is set and posts message 1 to its own messageHandler.
     */
    private class WaitingThread extends Thread{

        ActivitySettingVideo owner;
        /**
         * Clears running, then joins owner.waitingThread, so the caller can block for up to about
         * one sleep interval before the reference is set to null.
         */
        public void stopWaiting(){
            running = false;
            if(owner.waitingThread != null){
                if(owner.waitingThread.isAlive() == true){
                    try {
                        owner.waitingThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    owner.waitingThread = null;
                }
            }
        }
        private boolean running ;
        public AlertDialog dialog;
        private Handler messageHandler;
        @Override
        public void run() {
            running = true;
            while(running){
                try {
                    // An interrupt only prints a trace; the loop keeps going until stopWaiting
                    // clears running.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            if(dialog != null)
                dialog.dismiss();
            messageHandler.sendEmptyMessage(1);
            System.out.println("===ThreadWaiting exit");
        }
    };


    WaitingThread waitingThread = null;

    Boolean busyFlag = false;

    private int initialized = 0;

    /**
     * The listener is registered before initSpinnerDefaults sends request 25, so the reply cannot
     * arrive while no listener is attached. initSpinnerAdapters must come before the other two
     * calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_video);
        getIntent();

        if(ActivityLiveView_v3.cameraConnection != null){
            ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
        }

        initialized = 1;

        initSpinnerAdapters();
        bindBackButton();
        initQualityAndEnvironment();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so later responses stop reaching this finished activity's handler, then
        // stops any waiting thread.
        if(ActivityLiveView_v3.cameraConnection != null){
            ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this) ;
        }
        if(waitingThread != null)
            waitingThread.stopWaiting();

        super.onDestroy();
    }

    @Override
    public void onResponse(int type, Object object, byte[] data) {
        // Copies type into what, object into obj and any bytes into a Bundle under "data". The
        // actual work runs in handleMessage on the thread whose Looper the no-argument Handler
        // captured when this activity was constructed.
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = object;
        if(data != null)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }

        messageHandler.sendMessage(msg);
    }

    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            // data stays null when onResponse attached no bytes, in which case case 26 changes
            // nothing.
            if(bundle != null){
                data = bundle.getByteArray("data");
            }

            switch(msg.what){
                // 26：获取视频参数响应
                case 26:
                    if(data != null){
                        Ex_IOCTRLGetVideoParameterResp par = new Ex_IOCTRLGetVideoParameterResp();
                        par.setData(data, 0);
                        // The device's quality value is shifted back to a position and clamped to
                        // 0..2: for example, 4 gives 2, 7 gives 2, and 1 gives 0.
                        int pos = par.getQuality() - 2;
                        if(pos < 0) pos = 0;
                        else if(pos > 2) pos = 2;

                        // Enabling happens before the selections. The setSelection calls below do
                        // not send commands, because userTouched is false at this point.
                        videoQualitySpinner.setEnabled(true);
                        environmentModeSpinner.setEnabled(true);
                        screenDirectionSpinner.setEnabled(true);
                        installDirectSpinner.setEnabled(true);

                        videoQualitySpinner.setSelection(pos);

                        // Environment values other than 0 or 1 leave the spinner on its current
                        // selection.
                        if(par.getEnvironment() == 0)
                            environmentModeSpinner.setSelection(0);
                        else if(par.getEnvironment() == 1)
                            environmentModeSpinner.setSelection(1);

                        // Orientation and install direction are used directly as spinner
                        // positions, the same indices the selection listener sends in bytes 3 and
                        // 5.
                        screenDirectionSpinner.setSelection(par.getOrientation());
                        installDirectSpinner.setSelection(par.getInstallDirect());
                    }
                    break;


                // 2106：设备断开
                case 2106:
                    // On disconnect, any waiting thread is stopped and the user is told. The
                    // spinners keep their current state.
                    if(waitingThread != null){
                        waitingThread.stopWaiting();
                    }

                    DialogHelper.showMessage(
                            ActivitySettingVideo.this,
                            ActivitySettingVideo.this.getText(R.string.tips_disconnected_dev).toString());
                    break;

            }
        }
    };
}
