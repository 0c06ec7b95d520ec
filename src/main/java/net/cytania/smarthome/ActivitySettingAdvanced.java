/*
 * Implements an Android settings screen for one connected camera: video quality, environment mode,
 * screen direction, motion defense and alarm push spinners, Wi-Fi status, device password change,
 * SD card format, a PPPoE dialog, and a phone/code verification flow over HTTP. Settings are sent
 * as binary commands through the camera's sendCommand. Replies come back through onResponse, which
 * repackages them for messageHandler; the handler dispatches on the reply type and updates the
 * views. Shared flags tie the parts together: userInteracted gates spinner writes, activityState
 * picks the back-key target, and formatWaitThread and newPassword carry state between a command
 * and its reply. onCreate must bind the layouts and register the listener before bindViews,
 * bindListeners and initData send the first requests.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.decoder.util.RequestSigner;
import com.p2p.pppp_api.Ex_IOCTRLFormatExtStorageResp;
import com.p2p.pppp_api.Ex_IOCTRLGetEmailResp;
import com.p2p.pppp_api.Ex_IOCTRLGetVideoParameterResp;
import com.p2p.pppp_api.Ex_SWifiAp;
import com.p2p.protocol.DeviceSettings;

import net.cytania.mqtt.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Registers itself as the camera's ResponseListener in onCreate and unregisters in onDestroy, so
 * replies reach this instance only while it lives.
 */
public class ActivitySettingAdvanced extends Activity implements ResponseListener
{
    /**
     * Names travel as the first task parameter of HttpRequestTask and are turned back into
     * constants by ActionType.valueOf in onVerifyResult; only appEnableAppSetting and
     * appEnableAppCheck are sent from this class.
     */
    private enum ActionType{
        appGetAlarmPhones,
        appAddAlarmPhone,
        appDelAlarmPhone,
        appEnableAppSetting,
        appEnableAppCheck
    }

    /**
     * Static, so the list outlives the activity; a full list reply clears and rebuilds it, and a
     * single-AP update patches the entry whose 32-byte ssid array is byte-for-byte equal.
     */
    static ArrayList<Ex_SWifiAp> wifiApList = new ArrayList<Ex_SWifiAp>();
    public static DeviceSettings[] sessions = new DeviceSettings[99];

    private Spinner    videoQualitySpinner;
    private Spinner    environmentModeSpinner;
    private Spinner    defenseSpinner;
    private Spinner    pushEventSpinner;

    /**
     * New password waiting for the device's answer; a type 22 reply whose first byte is 0 copies
     * it into camera.accessKey and into the stored camera record.
     */
    private String     newPassword = "";
    /**
     * Set by a touch-up on any spinner and consumed by the next onItemSelected, so setSelection
     * calls made while filling spinners from replies do not echo commands back to the camera.
     */
    private boolean    userInteracted = false;
    private Spinner    screenDirectionSpinner;
    Dialog pppoeDialog;
    private TextView   backView;
    private Button     pppoeSettingButton;
    private Button     modifyPasswordButton;
    private Button manageWifiButton;
    TextView wifiStatusView;

    /**
     * Index into ActivityMain.devices taken from the "P2PDev_index" extra; -1 means no camera, in
     * which case camera stays null and every command is skipped. The index is passed on in every
     * navigation intent.
     */
    private int  cameraIndex = -1;
    CameraConnection camera = null;

    /**
     * Filled by the type 46 reply and otherwise only held.
     */
    Ex_IOCTRLGetEmailResp emailResponse = new Ex_IOCTRLGetEmailResp();
    /**
     * Filled by the type 40 reply and read later by FormatWaitThread's handler, so it must be set
     * before the wait thread is stopped.
     */
    Ex_IOCTRLFormatExtStorageResp formatResponse = new Ex_IOCTRLFormatExtStorageResp();
    /**
     * At most one wait thread is kept; a new format request stops the previous one first.
     */
    FormatWaitThread formatWaitThread = null;
    int retryLimit = 3;
    Boolean passwordChanged = false;

    TextView wifiSsidView;
    int pendingCount = 0;

    private String oldPasswordText = "";
    private String newPasswordText = "";
    private String confirmPasswordText = "";
    private LinearLayout layoutOne;
    private LinearLayout layoutTwo;
    private LinearLayout layoutThree;
    private LinearLayout layoutOther;
    private LinearLayout layoutOther2;
    private LinearLayout layoutOther3;
    private LinearLayout layoutOther4;
    private LinearLayout layoutOther5;
    private LinearLayout layoutOther6;
    private LinearLayout layoutOther7;
    private TextView dialogTitleView;
    private TextView dialogMessageView;
    Button sendButton;
    Button dialogCancelButton;
    public Dialog resultDialog;
    Dialog phoneVerifyDialog;
    Dialog codeVerifyDialog;
    TextView getVerifyView;
    TextView checkVerifyView;
    EditText phoneVerifyInput;
    EditText verifyCodeInput;
    private TextView oldPasswordInput;
    private TextView newPasswordInput;
    private TextView confirmPasswordInput;
    private Button saveButton;
    private Button closeButton;
    /**
     * Result of the last check in the verification-flow save handler: 0 none, 1 empty field, 2 bad
     * length, 3 mismatch. It stays set until the result dialog's button resets it.
     */
    private int validationError = 0;
    /**
     * Chooses where the back key goes: 1 opens IPCSettings, 2 and 3 restart this activity, and any
     * other value does nothing extra.
     */
    private int activityState = 0;

    /**
     * Builds a fresh dialog on every tap, so switch and field state never carry over between
     * openings. The save button only closes the dialog.
     */
    View.OnClickListener pppoeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pppoeDialog = new Dialog(ActivitySettingAdvanced.this);
            pppoeDialog.setTitle(getString(R.string.pppoeSettingTitle));
            pppoeDialog.setContentView(R.layout.pppoe_setting_dialog);
            final LinearLayout layout = (LinearLayout) pppoeDialog.findViewById(R.id.pppoe_start_layout);
            final Switch start_sw = (Switch) pppoeDialog.findViewById(R.id.start_sw);
            final Switch showPassword_sw = (Switch) pppoeDialog.findViewById(R.id.pppoe_show_password_sw);
            final EditText pppoe_account = (EditText) pppoeDialog.findViewById(R.id.pppoe_account);
            final EditText pppoe_password = (EditText) pppoeDialog.findViewById(R.id.pppoe_password);
            final EditText pppoe_confirm_password = (EditText) pppoeDialog.findViewById(R.id.pppoe_confirm_password);


            start_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The start switch shows or hides the account and password block.
                    layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            showPassword_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // VISIBLE_PASSWORD shows the typed characters and PASSWORD masks them; the
                    // same type goes to both fields so they always match.
                    int inputType = isChecked ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    pppoe_password.setInputType(inputType);
                    pppoe_confirm_password.setInputType(inputType);
                }
            });

            pppoeDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pppoeDialog.dismiss();
                }
            });


            pppoeDialog.show();
        }
    };

    /**
     * Does the same as the back key in state 1: returns to IPCSettings with the same camera index
     * and finishes this screen.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            backView.setVisibility(View.VISIBLE);
            // Result code 0 is set before finish so any caller waiting for a result receives it.
            setResult(0);
            Intent i = new Intent();
            i.putExtra("P2PDev_index", cameraIndex);
            i.setClass(ActivitySettingAdvanced.this, IPCSettings.class);
            startActivity(i);
            finish();
        }
    };

    private View.OnClickListener reopenClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("P2PDev_index", cameraIndex);
            intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener reloadClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("P2PDev_index", cameraIndex);
            intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener noopClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };


    /**
     * Hands the camera index to the Wi-Fi screen and finishes this one instead of stacking it.
     */
    private View.OnClickListener manageWifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.putExtra("P2PDev_index", cameraIndex);
            intent.setClass(ActivitySettingAdvanced.this, ActivitySettingWifi.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Asks for a phone number and, if it passes the length check, starts the enable request over
     * HTTP. phoneVerifyInput, sendButton and dialogCancelButton are shared fields; reassigning
     * sendButton here is why the verification save handler fetches it again from resultDialog.
     */
    private View.OnClickListener getVerifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            phoneVerifyDialog = new Dialog(ActivitySettingAdvanced.this);
            phoneVerifyDialog.setContentView(R.layout.other_get_verify_dialog);
            phoneVerifyInput = (EditText) phoneVerifyDialog.findViewById(R.id.other_phone_verify);
            sendButton = (Button) phoneVerifyDialog.findViewById(R.id.btn_sent);
            dialogCancelButton = (Button) phoneVerifyDialog.findViewById(R.id.btn_cancel);
            TextView tv = (TextView) phoneVerifyDialog.findViewById(R.id.other_open_scope_msg);
            tv.setText(getResources().getString(R.string.other_open_scope_msg));

            sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the character count is checked: 9 or 10 characters pass, while 8 or
                        // 11 show phone_style_error and keep the dialog open. The characters
                        // themselves are not checked for digits.
                        if (phoneVerifyInput.getText().length() < 9
                           || phoneVerifyInput.getText().length() > 10) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                            builder.setTitle(getString(R.string.tips));
                            builder.setMessage(getString(R.string.phone_style_error));
                            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                        else {
                            // The dialog closes right after the request is queued; the answer
                            // arrives later through onVerifyResult.
                            sendEnableRequest(phoneVerifyInput.getText().toString());
                            phoneVerifyDialog.dismiss();
                        }
                    }
                }
            );

            dialogCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        phoneVerifyDialog.dismiss();
                    }
                }
            );
            phoneVerifyDialog.show();
        }
    };

    private View.OnClickListener checkVerifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as the phone dialog, but for the verification code, which goes to
            // sendCheckRequest.
            codeVerifyDialog = new Dialog(ActivitySettingAdvanced.this);
            codeVerifyDialog.setContentView(R.layout.other_get_verify_code_dialog);
            verifyCodeInput = (EditText) codeVerifyDialog.findViewById(R.id.other_verify_code);
            sendButton = (Button) codeVerifyDialog.findViewById(R.id.btn_sent);
            dialogCancelButton = (Button) codeVerifyDialog.findViewById(R.id.btn_cancel);
            TextView tv = (TextView) codeVerifyDialog.findViewById(R.id.other_open_scope_msg);
            tv.setText(getResources().getString(R.string.other_input_verify_number));

            sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The two tests together mean the length must be exactly 6; "12345" or
                        // "1234567" shows verfity_error.
                        if (verifyCodeInput.getText().length() < 6
                           || verifyCodeInput.getText().length() > 6) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                            builder.setTitle(getString(R.string.tips));
                            builder.setMessage(getString(R.string.verfity_error));
                            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                        else {
                            sendCheckRequest(verifyCodeInput.getText().toString());
                            codeVerifyDialog.dismiss();
                        }
                    }
                }
            );
            dialogCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        codeVerifyDialog.dismiss();
                    }
                }
            );
            codeVerifyDialog.show();
        }
    };

    /**
     * Checks run in a fixed order and the first failure shows a message and returns: any empty
     * field, then new length outside 4–8, then confirmation mismatch. For example, "abc" fails the
     * length test, while "abcd1234" (8 characters) passes.
     */
    private View.OnClickListener modifyPasswordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
            final AlertDialog dialog = builder.create();

            dialog.setTitle(R.string.dialog_ModifyDevPasswd);
            dialog.setIcon(android.R.drawable.ic_menu_more);

            LayoutInflater inflater = dialog.getLayoutInflater();
            View layout = inflater.inflate(R.layout.modify_dev_passwd, null);

            dialog.setView(layout);

            final EditText edtOldPassword = (EditText)layout.findViewById(R.id.edtOldPassword);
            final EditText edtNewPassword = (EditText)layout.findViewById(R.id.edtNewPassword);
            final EditText edtConfirmPassword = (EditText)layout.findViewById(R.id.edtConfirmPassword);

            Button btnOk = (Button)layout.findViewById(R.id.btnOK);
            Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);

            btnOk.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    String oldPassword = edtOldPassword.getText().toString();
                    String newPassword = edtNewPassword.getText().toString();
                    String confirmPassword = edtConfirmPassword.getText().toString();

                    if(oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0)
                    {
                        String info = getText(R.string.tips_all_field_can_not_empty).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                        return;
                    }

                    // Length is counted in Java characters, not encoded bytes.
                    if(newPassword.length() < 4 || newPassword.length() > 8)
                    {
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, getText(R.string.change_device_passowrd_note).toString());
                        return;
                    }

                    // The comparison ignores case, so "Pass1" and "pass1" count as matching.
                    if(!newPassword.equalsIgnoreCase(confirmPassword))
                    {
                        String info = getText(R.string.tips_new_passwords_do_not_match).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                        return;
                    }



                    if(camera != null)
                    {
                        // old password at offset 0, new password at offset 32
                        byte[] data = new byte[64];
                        // Zero bytes after each password mark its end inside its own 32-byte slot.
                        Arrays.fill(data, (byte)0);

                        // getBytes uses the platform default charset, so the byte count can exceed
                        // the character count for non-ASCII input.
                        byte[] oldPwdBytes = oldPassword.getBytes();
                        System.arraycopy(oldPwdBytes, 0, data, 0, oldPwdBytes.length);

                        byte[] pwdBytes = newPassword.getBytes();
                        System.arraycopy(pwdBytes, 0, data, 32, pwdBytes.length);

                        // The device's answer is handled as type 22 in messageHandler. It is
                        // delivered through the handler after this click returns, so the
                        // assignment below is in place before the reply reads newPassword.
                        camera.sendCommand(21, data, data.length);

                        ActivitySettingAdvanced.this.newPassword = newPassword;
                        passwordChanged = true;
                    }

                    // The dialog closes once validation passes, even when there is no camera to
                    // send to.
                    dialog.dismiss();
                }

            });

            btnCancel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    /**
     * Asks for confirmation first. OK sits in the negative-button slot and Cancel in the positive
     * slot, so the listeners, not the slot names, decide the action.
     */
    private View.OnClickListener formatClickListener = new View.OnClickListener(){
        public void onClick(View v) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(ActivitySettingAdvanced.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getText(R.string.tips))
                            .setMessage(getText(R.string.tips_format_sdcard_confirm))
                            .setNegativeButton(getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if(camera != null)
                                            {
                                                byte[] data = new byte[8];
                                                Arrays.fill(data, (byte) 0);

                                                // Sends the format command with an 8-byte zero
                                                // block; the device's result comes back as type 40,
                                                // which stops the wait thread.
                                                camera.sendCommand(39, data, data.length);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                                                AlertDialog dialog1 = builder.create();

                                                LayoutInflater inflater = dialog1.getLayoutInflater();
                                                View layout = inflater.inflate(R.layout.loading_dlgwait, null);

                                                dialog1.setView(layout);

                                                // An earlier wait is stopped and joined before the
                                                // field is replaced, so only one thread can dismiss
                                                // a dialog and post a result.
                                                if(formatWaitThread != null)
                                                {
                                                    formatWaitThread.stopWaiting();
                                                }
                                                formatWaitThread = new FormatWaitThread(dialog1, null);
                                                formatWaitThread.start();


                                                // The loading dialog is shown after the thread
                                                // starts; the thread only dismisses it once it is
                                                // told to stop.
                                                dialog1.show();
                                            }
                                        }
                                    }).setPositiveButton(getText(R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });
            builder.show();
        }
    };

    /**
     * Placeholder wait for the format result: run sleeps in one-second steps until running is
     * cleared, then dismisses the loading dialog and posts message 1 so resultHandler can read
     * formatResponse. stopWaiting is called on the type 40 reply, on the type 2106 disconnect, on
     * a new format request and in onDestroy.
     */
    private class FormatWaitThread extends Thread
    {
        public TextView messageView = null;
        public AlertDialog progressDialog = null;
        /**
         * Checked only after each one-second sleep, so after stopWaiting the loop can take up to
         * about a second to notice.
         */
        private boolean running = false;

        public FormatWaitThread(AlertDialog dialog, TextView view)
        {
            this.progressDialog = dialog;
            this.messageView = view;
        }

        /**
         * Works on the outer formatWaitThread field rather than on this object. It clears the
         * flag, blocks the caller in join until run ends, and sets the field to null only if that
         * thread was still alive.
         */
        public void stopWaiting()
        {
            running = false;

            if( formatWaitThread != null)
            {
                if(formatWaitThread.isAlive())
                {
                    try
                    {
                        formatWaitThread.join();
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    formatWaitThread = null;
                }
            }
        }

        /**
         * Built when the thread object is constructed on the UI thread, so handleMessage runs
         * there. Result codes map to messages: 0 tips_format_succ, 0xFF tips_format_no_support, 1
         * no_sdcard, 2 read_only, 3 hardware_err, 4 fail. Any other value shows nothing.
         */
        private Handler resultHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == 1)
                {
                    int result = formatResponse.getResult();
                    if(result == 0)
                    {
                        String info = getText(R.string.tips_format_succ).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                    else if(result == 0xFF)
                    {
                        String info = getText(R.string.tips_format_no_support).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                    else if (result == 1)
                    {
                        String info = getText(R.string.tips_format_no_sdcard).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                    else if (result == 2)
                    {
                        String info = getText(R.string.tips_format_read_only).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                    else if (result == 3)
                    {
                        String info = getText(R.string.tips_format_hardware_err).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                    else if (result == 4)
                    {
                        String info = getText(R.string.tips_format_fail).toString();
                        DialogHelper.showMessage(ActivitySettingAdvanced.this, info);
                    }
                }

                super.handleMessage(msg);
            }
        };

        @Override
        public void run()
        {
            running = true;

            while(running)
            {
                try
                {
                    sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // The dialog is dismissed before the result message is posted, so the loading view
            // never covers the outcome.
            if( progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // Posted from the worker thread; the handler shows the message on the UI thread.
            resultHandler.sendEmptyMessage(1);

            System.out.println("===ThreadWaiting exit");
        }
    }

    /**
     * Needs setContentView to have run. The screen direction spinner starts disabled at index 0
     * and is enabled only when the type 26 video parameter reply arrives.
     */
    private void bindViews()
    {
        backView = (TextView)findViewById(R.id.btn_back);
        backView.setTypeface(ActivityMain.cytaniaTypeface);
        videoQualitySpinner = (Spinner)findViewById(R.id.spinVideoQuality);
        environmentModeSpinner = (Spinner)findViewById(R.id.spinEnvironmentMode);
        defenseSpinner = (Spinner)findViewById(R.id.spinDefense);

        pushEventSpinner = (Spinner)findViewById(R.id.spinPushEvent);
        screenDirectionSpinner = (Spinner) findViewById(R.id.spnScreeDirection);
        ArrayAdapter adapterDir = ArrayAdapter.createFromResource(this,R.array.screendirectarray, android.R.layout.simple_spinner_item);
        adapterDir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        screenDirectionSpinner.setAdapter(adapterDir);
        pppoeSettingButton = (Button) findViewById(R.id.spinPPPoESetting);
        screenDirectionSpinner.setSelection(0);
        screenDirectionSpinner.setEnabled(false);
        screenDirectionSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        screenDirectionSpinner.setOnTouchListener(spinnerTouchListener);
        modifyPasswordButton = (Button) findViewById(R.id.btnModifyPasswd);
        manageWifiButton = (Button)findViewById(R.id.btnManageWiFiNetworks);
        wifiSsidView = (TextView)findViewById(R.id.txtWiFiSSID);
        wifiStatusView = (TextView)findViewById(R.id.txtWiFiStatus);
    }

    /**
     * Sends the initial requests whose replies fill the screen: video parameters, the alarm switch
     * and defense state, and the Wi-Fi AP list.
     */
    private void initData()
    {
        this.initVideoSpinners();
        this.initPushSpinner();
        this.refreshWifiStatus();
    }

    /**
     * Must run after bindViews, since every target view comes from there.
     */
    private void bindListeners()
    {
        backView.setOnClickListener(backClickListener);
        manageWifiButton.setOnClickListener(manageWifiClickListener);
        modifyPasswordButton.setOnClickListener(modifyPasswordClickListener);
        pppoeSettingButton.setOnClickListener(pppoeClickListener);
        findViewById(R.id.btnFormatSDCard).setOnClickListener(formatClickListener);
    }

    /**
     * Both spinners start disabled at index 0; the type 26 reply enables them and selects the
     * device's current values.
     */
    private void initVideoSpinners()
    {
        ArrayAdapter<CharSequence> adapterVQ = ArrayAdapter.createFromResource(this,R.array.video_quality, android.R.layout.simple_spinner_item);
        adapterVQ.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoQualitySpinner.setAdapter(adapterVQ);
        videoQualitySpinner.setSelection(0);
        videoQualitySpinner.setEnabled(false);
        videoQualitySpinner.setOnItemSelectedListener(spinnerSelectedListener);
        videoQualitySpinner.setOnTouchListener(spinnerTouchListener);

        ArrayAdapter<CharSequence> adapterEM = ArrayAdapter.createFromResource(this,R.array.environment_mode, android.R.layout.simple_spinner_item);
        adapterEM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentModeSpinner.setAdapter(adapterEM);
        environmentModeSpinner.setSelection(0);
        environmentModeSpinner.setEnabled(false);
        environmentModeSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        environmentModeSpinner.setOnTouchListener(spinnerTouchListener);

        if(camera != null)
        {
            // request the current video parameters
            byte[] data = new byte[8];
            Arrays.fill(data, (byte)0);
            camera.sendCommand(25, data, data.length);
        }
    }

    /**
     * The push spinner stays disabled until the type 18 reply sets it from camera.isEventEnabled.
     * The defense spinner is not disabled and is set by the type 69 reply.
     */
    private void initPushSpinner()
    {
        ArrayAdapter<CharSequence> adapterPush = ArrayAdapter.createFromResource(this,R.array.disable_enable, android.R.layout.simple_spinner_item);
        adapterPush.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pushEventSpinner.setAdapter(adapterPush);
        pushEventSpinner.setEnabled(false);
        pushEventSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        pushEventSpinner.setOnTouchListener(spinnerTouchListener);

        ArrayAdapter<CharSequence> adapterDefense = ArrayAdapter.createFromResource(this,R.array.disable_enable, android.R.layout.simple_spinner_item);
        adapterDefense.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defenseSpinner.setAdapter(adapterDefense);
        defenseSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        defenseSpinner.setOnTouchListener(spinnerTouchListener);

        if(camera != null)
        {
            camera.setAlarmSwitch(true, (byte)0, (byte)0);
            camera.sendCommand(68, new byte[8], 8);
        }
    }

    /**
     * Shows the retrieving text in italics and disables the manage button; the type 28 reply
     * replaces the text and enables the button again.
     */
    private void refreshWifiStatus()
    {
        wifiSsidView.setText(getText(R.string.tips_wifi_retrieving));
        wifiSsidView.setTypeface(null, Typeface.ITALIC);
        manageWifiButton.setEnabled(false);
        // get the WiFi AP list
        if(camera != null)
        {
            byte[] param = new byte[8];
            Arrays.fill(param, (byte)0);
            camera.sendCommand(27, param, param.length);
        }
    }

    /**
     * Marks that the next selection comes from the user. Returning false lets the spinner still
     * open and handle the touch itself.
     */
    View.OnTouchListener spinnerTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                userInteracted = true;
            }

            return false;
        }

    };

    /**
     * Turns a user selection into a command. Video quality sends 23 with byte1=1 and
     * byte2=position+2, so positions 0..2 become 2..4, the reverse of the type 26 handling.
     * Environment mode sends byte1=4 with the position in byte4, screen direction sends byte1=2
     * with the position in byte3, defense sends 66 with the position in byte0, and push calls
     * setAlarmSwitch with the position.
     */
    AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id)
        {
            if(!userInteracted)
                return;

            // Cleared before the camera check, so one touch allows at most one command.
            userInteracted = false;

            if(camera == null)
                return;

            byte param[] = null;

            switch(parent.getId())
            {
                case R.id.spinVideoQuality:
                    param = new byte[8];
                    Arrays.fill(param, (byte)0);

                    param[1] = 1;
                    param[2] = (byte)(position + 2);

                    camera.sendCommand(23, param, param.length);

                    break;
                case R.id.spinEnvironmentMode:
                    param = new byte[8];
                    Arrays.fill(param, (byte)0);

                    param[1] = 4;
                    param[4] = (byte)(position);

                    camera.sendCommand(23, param, param.length);

                    break;
                case R.id.spinDefense:
                    param = new byte[8];
                    Arrays.fill(param, (byte) 0);
                    param[0] = (byte)(position);
                    camera.sendCommand(66, param, param.length);
                    break;
                case R.id.spinPushEvent :
                    camera.setAlarmSwitch(false, (byte)0, (byte)position);
                    break;
                case R.id.spnScreeDirection:
                    param = new byte[8];
                    Arrays.fill(param, (byte) 0);
                    param[1] = 2;
                    param[3] = (byte)(position);

                    camera.sendCommand(23, param, param.length);

                    break;

                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    @Override
    public void onResponse(int type, Object who, byte[] data)
    {
        // The reply type becomes msg.what and the sender becomes msg.obj, so messageHandler can
        // switch on the type on its own thread.
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = who;

        // With null data no bundle is attached; Message.getData then returns an empty Bundle, and
        // the handler reads the bytes as null.
        if(data != null)
        {
            Bundle bd = new Bundle();
            bd.putByteArray("data", data);
            msg.setData(bd);
        }

        messageHandler.sendMessage(msg);
    }

    /**
     * Reads bytes from offset up to the first zero byte or the end of the array, turning each byte
     * into a char on its own. For example, {0x41, 0x42, 0, 0x43} from offset 0 gives "AB". A
     * negative offset gives "", and bytes above 0x7F sign-extend into chars from 0xFF80 up.
     */
    private static String readCString(byte[] data , int offset)
    {
        if ( offset < 0 )
        {
            return "";
        }
        StringBuilder strs = new StringBuilder("");

        while ( offset < data.length )
        {
            if ( data[offset] != 0 )
            {
                strs.append((char)data[offset++]);
            }
            else
            {
                break;
            }
        }

        return strs.toString();
    }

    /**
     * Created as a field during construction on the UI thread, so every reply type below is
     * handled there in the order it was posted.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bd = msg.getData();
            byte[] data = null;

            if(bd != null)
            {
                data = bd.getByteArray("data");
            }

            switch(msg.what)
            {
                case 69: // motion detection state
                {
                    // Any nonzero first byte selects index 1, and zero selects index 0.
                    if (data == null)
                    {
                        break;
                    }
                    if (data[0] == 0) {
                        defenseSpinner.setSelection(0);
                    } else {
                        defenseSpinner.setSelection(1);
                    }
                    defenseSpinner.setEnabled(true);

                    break;
                }
                case 18: // alarm push switch state
                {
                    // The payload is not read here; the state comes from camera.isEventEnabled,
                    // and enabled selects index 1.
                    if (camera.isEventEnabled()) {
                        pushEventSpinner.setSelection(1);
                    } else {
                        pushEventSpinner.setSelection(0);
                    }
                    pushEventSpinner.setEnabled(true);
                }
                    break;
                case 46: // e-mail settings
                {
                    if(data == null)
                    {
                        break;
                    }

                    emailResponse.setData(data, 0);

                }
                break;
                case 26: // video parameters
                {
                    if(data == null)
                    {
                        break;
                    }

                    Ex_IOCTRLGetVideoParameterResp resp = new Ex_IOCTRLGetVideoParameterResp();
                    resp.setData(data, 0);

                    // The device quality is shifted down by 2 and clamped to the three spinner
                    // entries. For example, quality 5 gives 3 and is clamped to 2, and quality 1
                    // gives -1 and is clamped to 0. Environment and orientation are used directly
                    // as spinner positions.
                    int videoQuality = resp.getQuality() - 2;
                    if (videoQuality < 0 )
                        videoQuality = 0;
                    else if (videoQuality > 2)
                        videoQuality = 2;
                    // These setSelection calls don't send commands back, because userInteracted is
                    // false unless a touch has just happened.
                    videoQualitySpinner.setEnabled(true);
                    environmentModeSpinner.setEnabled(true);
                    screenDirectionSpinner.setEnabled(true);
                    videoQualitySpinner.setSelection(videoQuality);
                    environmentModeSpinner.setSelection(resp.getEnvironment());
                    screenDirectionSpinner.setSelection(resp.getOrientation());

                }
                break;
                case 22: // device password change result
                {
                    if (data == null || camera == null) {
                        break;
                    }
                    System.out.println("====ActivitySettingAdvanced, recvMsg, data[0]=" + data[0]);
                    // A first byte of 0 counts as success: the key is updated in memory and in the
                    // database, and the main layouts come back. Any other value hides the back
                    // view and shows tips_old_password_is_wrong.
                    if (data[0] == (byte) 0) {
                        camera.accessKey = newPassword;
                        ContentValues values = new ContentValues();
                        // The password is stored in the form CameraDatabase.encodeDevId gives it,
                        // not as plain text in the column.
                        values.put("view_pwd", CameraDatabase.encodeDevId(newPassword));

                        try {
                            // Only a camera with a stored record (cameraId at least 0) is written
                            // back; the in-memory key is updated either way.
                            if (camera.cameraId >= 0) {
                                CameraDatabase.updateCamera(ActivitySettingAdvanced.this, values, (int) camera.cameraId);
                            }
                            activityState = 1;
                            backView.setVisibility(View.VISIBLE);
                            layoutOne.setVisibility(View.VISIBLE);
                            layoutTwo.setVisibility(View.VISIBLE);
                            layoutThree.setVisibility(View.VISIBLE);
                            layoutOther.setVisibility(View.GONE);
                            layoutOther2.setVisibility(View.GONE);
                            layoutOther3.setVisibility(View.GONE);
                            layoutOther4.setVisibility(View.GONE);
                            layoutOther5.setVisibility(View.GONE);
                            layoutOther6.setVisibility(View.GONE);
                            layoutOther7.setVisibility(View.GONE);

                            // Replaces the resultDialog made in onCreate; the verification save
                            // handler later uses this same field.
                            resultDialog = new Dialog(ActivitySettingAdvanced.this, R.style.other_verify_diaog);
                            resultDialog.setContentView(R.layout.other_dialog);
                            sendButton = (Button) resultDialog.findViewById(R.id.btn_sent);
                            sendButton.setText(getResources().getString(R.string.ok));
                            dialogTitleView = (TextView) resultDialog.findViewById(R.id.other_open_scope);
                            dialogTitleView.setText(getResources().getString(R.string.open_permissions));
                            dialogMessageView = (TextView) resultDialog.findViewById(R.id.other_open_scope_msg);
                            dialogMessageView.setText(getResources().getString(R.string.tips_modify_security_code_ok));

                            sendButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resultDialog.dismiss();
                                    }
                                }
                            );
                            resultDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        activityState = 1;
                        backView.setVisibility(View.GONE);
                        resultDialog = new Dialog(ActivitySettingAdvanced.this, R.style.other_verify_diaog);
                        resultDialog.setContentView(R.layout.other_dialog);
                        sendButton = (Button) resultDialog.findViewById(R.id.btn_sent);
                        sendButton.setText(getResources().getString(R.string.ok));
                        dialogTitleView = (TextView) resultDialog.findViewById(R.id.other_open_scope);
                        dialogTitleView.setText(getResources().getString(R.string.open_permissions));
                        dialogMessageView = (TextView) resultDialog.findViewById(R.id.other_open_scope_msg);
                        dialogMessageView.setText(getResources().getString(R.string.tips_old_password_is_wrong));

                        sendButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resultDialog.dismiss();
                                }
                            }
                        );
                        resultDialog.show();
                    }
                }
                break;
                case 40: // storage format result
                {
                    if(data == null){
                        break;
                    }

                    formatResponse.setData(data, 0);

                    if(formatWaitThread != null)
                    {
                        formatWaitThread.stopWaiting();
                    }

                }
                break;
                // Layout read here: flag in byte 0, a short count at offset 2, then entries from
                // offset 4, each Ex_SWifiAp.getTotalSize bytes long. In each entry the first 31
                // bytes go to a zeroed 32-byte ssid buffer, so the name is always terminated,
                // followed by mode, enctype, signal and status at +32 to +35.
                case 28: // WiFi AP list
                {
                    byte flag = data[0];
                    short cnt = ByteUtils.readShortAt(data, 2);

                    int wifiApRespSize = Ex_SWifiAp.getTotalSize();
                    boolean at_least_one_ap = false;

                    System.out.println("IOCTRL_TYPE_LISTWIFIAP_RESP, cnt="+cnt);

                    // Flag 1 carries a single entry at offset 4, with mode through status at bytes
                    // 36–39, the same as entry 0 in the list form. It only updates a known AP and
                    // needs at least one full entry of bytes.
                    if(flag == 1) // update of a single known AP
                    {
                        if(data.length < wifiApRespSize)
                            break;

                        byte[] ssid = new byte[32];
                        Arrays.fill(ssid, (byte)0);
                        System.arraycopy(data, 4, ssid, 0, 31);

                        byte mode = data[36];
                        byte enctype = data[37];
                        byte signal = data[38];
                        byte status = data[39];

                        System.out.println("flag="+flag+", ssid="+readCString(ssid, 0)+", status="+status);

                        for(int i = 0 ; i < wifiApList.size(); i ++)
                        {
                            byte[] wssid = wifiApList.get(i).ssid;
                            // Matching uses the full 32-byte buffers, so names that differ only
                            // past byte 31 compare equal.
                            if(Arrays.equals(ssid, wssid))
                            {
                                wifiApList.get(i).mode = mode;
                                wifiApList.get(i).enctype = enctype;
                                wifiApList.get(i).signal = signal;
                                wifiApList.get(i).status = status;

                                if (status == 1)
                                {
                                    wifiSsidView.setText(readCString(wssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_connected));
                                }
                                else if (status == 2)
                                {
                                    wifiSsidView.setText(readCString(wssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_wrongpassword));
                                }
                                else if (status == 3)
                                {
                                    wifiSsidView.setText(readCString(wssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_weak_signal));
                                }
                                else if (status == 4)
                                {
                                    wifiSsidView.setText(readCString(wssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_connecting));
                                }
                                else if (status == 5)
                                {
                                    wifiSsidView.setText(readCString(wssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_invalid_ssid));
                                }
                                else
                                {
                                    // Any status outside 1–5 leaves the loop without setting
                                    // at_least_one_ap, so the "none" text is shown below.
                                    break;
                                }

                                at_least_one_ap = true;
                                break;
                            }
                        }

                    }
                    else
                    {
                        // Any flag other than 1 means a full list, so the old entries are dropped
                        // first.
                        wifiApList.clear();

                        // Entries are read only when the count is positive and the payload has at
                        // least 40 bytes.
                        if(cnt > 0 && data.length >= 40)
                        {
                            for(int i = 0; i < cnt; i++)
                            {
                                byte[] ssid = new byte[32];
                                Arrays.fill(ssid, (byte)0);

                                // Entry i starts at 4 + i*size; for example, with size S the
                                // second entry's ssid starts at 4 + S.
                                System.arraycopy(data, 4+i*wifiApRespSize, ssid, 0, 31);
                                byte mode = data[4+i*wifiApRespSize+32];
                                byte enctype = data[4+i*wifiApRespSize+33];
                                byte signal = data[4+i*wifiApRespSize+34];

                                byte status = data[4+i*wifiApRespSize+35];
                                wifiApList.add(new Ex_SWifiAp(ssid, mode, enctype, signal, status));

                                System.out.println("flag="+flag+", ssid="+readCString(ssid, 0)+", status="+status);

                                // Each entry with status 1–5 overwrites the displayed SSID and
                                // status, so with several such APs the last one in the list is
                                // shown.
                                if (status == 1)
                                {
                                    wifiSsidView.setText(readCString(ssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_connected));
                                }
                                else if (status == 2)
                                {
                                    wifiSsidView.setText(readCString(ssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_wrongpassword));
                                }
                                else if (status == 3)
                                {
                                    wifiSsidView.setText(readCString(ssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_weak_signal));
                                }
                                else if (status == 4)
                                {
                                    wifiSsidView.setText(readCString(ssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_connecting));
                                }
                                else if (status == 5)
                                {
                                    wifiSsidView.setText(readCString(ssid, 0));
                                    wifiSsidView.setTypeface(null, Typeface.BOLD);
                                    wifiStatusView.setText(getText(R.string.tips_wifi_invalid_ssid));
                                }
                                else
                                {
                                    // APs with other status values are still added to wifiApList
                                    // but are neither displayed nor counted.
                                    continue;
                                }
                                at_least_one_ap = true;
                            }
                        }

                    }

                    // No AP with a shown status means tips_wifi_none in bold and an empty status
                    // line.
                    if(!at_least_one_ap)
                    {
                        wifiSsidView.setText(getText(R.string.tips_wifi_none));
                        wifiSsidView.setTypeface(null, Typeface.BOLD);
                        wifiStatusView.setText("");
                    }

                    // Re-enables the button that refreshWifiStatus disabled, whatever the list
                    // held.
                    manageWifiButton.setEnabled(true);
                }
                break;
                case 6:
                {
                    break;
                }
                case 30: // WiFi setting result
                {
                    if(data == null) {

                        break;
                    }

                    // Masking with 0xFF logs the result unsigned, so byte 0xFF prints as 255
                    // rather than -1.
                    int resp = data[0]&0x00FF;
                    System.out.println(" IOCTRL_TYPE_SETWIFI_RESP, result="+resp);


                    // refresh the AP list after the device has applied the setting
                    messageHandler.postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            // Sent 2000 ms later with byte0=1; the reply is parsed again by case
                            // 28.
                            byte[] param = new byte[8];
                            Arrays.fill(param, (byte)0);
                            param[0] = 1;
                            camera.sendCommand(27, param, param.length);
                        }

                    }, 2000);

                    break;
                }
                // Stopping the wait thread dismisses any format loading dialog and posts its
                // result before the disconnect message is shown.
                case 2106: // device disconnected
                {
                    if(formatWaitThread != null)
                    {
                        formatWaitThread.stopWaiting();
                    }

                    DialogHelper.showMessage(ActivitySettingAdvanced.this, getText(R.string.tips_disconnected_dev).toString());
                    break;
                }
            }

        }
    };

    /**
     * Runs one GET request and returns an int decoded from the body: the parsed number on HTTP
     * 200, otherwise 0. A thrown exception also leaves 0, for example when the body is not a
     * number or the URL is null. The action, the result and the raw body go to onVerifyResult on
     * the UI thread.
     */
    public class HttpRequestTask extends AsyncTask<Object, Object, Integer> {

        String action;
        String httpResStr;

        private ActivitySettingAdvanced activity;

        public HttpRequestTask(ActivitySettingAdvanced activity) {
            this.activity = activity;
        }

        //將InputStream轉成 String.
        private String convertInputStreamToString(InputStream inputStream) throws IOException {

            // Lines are joined without separators, so a body of "1\n" becomes "1", and a body
            // split over lines as "1" and "2" becomes "12".
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
            //-- Close Stream --
            if (null != inputStream) {
                inputStream.close();
            }
            return result;
        }

        /**
         * Integer.parseInt rejects surrounding spaces and non-digits by throwing
         * NumberFormatException; doInBackground catches it, and the result stays 0.
         */
        private int parseResult(String res) {
            return Integer.parseInt(res);
        }

        /**
         * Expects the action name at index 0 and the URL at index 1.
         */
        protected Integer doInBackground(Object... strings) {
            Integer result = 0;

            try {
                action = (String)strings[0];
                String tgUrl = (String)strings[1];

                URL url = null;
                url = new URL(tgUrl);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                // 判斷是否連線成功
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //回應內容讀進來.
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // httpResStr stays null unless the status is 200, and that null is what
                    // onVerifyResult receives as content.
                    httpResStr = convertInputStreamToString(inputStream);
                    //解析結果
                    result = parseResult(httpResStr);
                }
                else {
                    result = 0; //連線失敗, Http 非 200.
                }
            }
            catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so onVerifyResult can show dialogs directly.
            activity.onVerifyResult(action, result, httpResStr);
        }
    }

    // 發送要求收件號碼開通.
    public void sendEnableRequest(String phoneNumber) {
        // Builds a signed payload from the date, the phone number, the camera uid and the time,
        // URL-encodes it as the V parameter and starts HttpRequestTask. The answer arrives in
        // onVerifyResult under appEnableAppSetting. It reads camera.uid directly, so a camera must
        // be bound.
        String tgUrl = null;
        String encode_v = null;
        String macCode = "";
        RequestSigner sigin = new RequestSigner();
        String msnDevUID = camera.uid;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String dt = simpleDateFormat.format(new Date());
        // With the "yyyyMMddHHmmss" pattern, characters 4–6 are the month, 6–8 the day, and 8–10,
        // 10–12 and 12–14 the hour, minute and second; these become "MM/dd" and "HH:mm:ss".
        String msdMMdd = dt.substring(4, 6) + "/" + dt.substring(6, 8);
        String msnHHmmss = dt.substring(8, 10) + ":" + dt.substring(10, 12) + ":" + dt.substring(12, 14);

        // The signed text has the form "$MM/dd,phone,uid,HH:mm:ss"; sendCheckRequest puts the uid
        // before the code instead.
        macCode = sigin.sign("REPLACE_WITH_KEY", "$"
            + msdMMdd + ","
            + phoneNumber + ","
            + msnDevUID + ","
            +msnHHmmss);

        // If encoding throws, tgUrl stays null; the task's URL constructor then throws inside its
        // own catch, and the result is reported as 0.
        try {
            encode_v = URLEncoder.encode(macCode, "UTF-8");
            tgUrl = Constants.apiUrl + "/appEnableAppSetting.php?V=" + encode_v;
        } catch (Exception ex) {
        }

        // A String[] passes directly as the Object... argument, so the task sees the action at
        // index 0 and the URL at index 1.
        new HttpRequestTask(ActivitySettingAdvanced.this).execute(
            new String[]{ ActionType.appEnableAppSetting.toString(), tgUrl });
    }

    /**
     * Turns an HTTP result into UI for the given action. appEnableAppSetting results: 1 shows
     * verity_sent, 0 shows phone_nohost_error, and anything else shows phone_style_error.
     * appEnableAppCheck result 1 opens the in-layout password form, and any other value shows a
     * failure toast and verfity_error.
     */
    public void onVerifyResult(String type, int result, String content) {
        AlertDialog.Builder builder = null;

        // valueOf throws IllegalArgumentException for a name outside ActionType; the only callers
        // pass ActionType names.
        switch (ActionType.valueOf(type)) {
        case appGetAlarmPhones:
            break;
        case appAddAlarmPhone:
            break;
        case appDelAlarmPhone:
            break;
        case appEnableAppSetting:
            if (result == 1) {
                builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                builder.setTitle(getString(R.string.tips));
                builder.setMessage(getString(R.string.verity_sent));
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            else if (result == 0) {
                builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                builder.setTitle(getString(R.string.tips));
                builder.setMessage(getString(R.string.phone_nohost_error));
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            else {
                builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                builder.setTitle(getString(R.string.tips));
                builder.setMessage(getString(R.string.phone_style_error));
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            break;
        case appEnableAppCheck:
            if (result == 1) {
                // State 3 makes the back key restart this activity. The layoutOther2–7 block holds
                // the password fields and buttons looked up below from the activity's own layout.
                activityState = 3;
                backView.setVisibility(View.GONE);
                layoutOther.setVisibility(View.GONE);
                layoutOther2.setVisibility(View.VISIBLE);
                layoutOther3.setVisibility(View.VISIBLE);
                layoutOther4.setVisibility(View.VISIBLE);
                layoutOther5.setVisibility(View.VISIBLE);
                layoutOther6.setVisibility(View.VISIBLE);
                layoutOther7.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "驗證成功", Toast.LENGTH_SHORT).show();

                // modify password dialog.
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.dialog_ModifyDevPasswd);
                dialog.setIcon(android.R.drawable.ic_menu_more);

                oldPasswordInput = (EditText)findViewById(R.id.edtOldPassword);
                // Masks the three in-layout fields with PasswordTransformationMethod.
                oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordInput = (EditText)findViewById(R.id.edtNewPassword);
                newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPasswordInput = (EditText)findViewById(R.id.edtConfirmPassword);
                confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                saveButton = (Button)findViewById(R.id.yc_btnOK);
                saveButton.setText(getResources().getString(R.string.txt_btn_save));
                closeButton = (Button)findViewById(R.id.yc_btnCancel);
                closeButton.setText(getResources().getString(R.string.txt_btn_close));
                // Checks run in order, and a later failure overwrites an earlier message. For
                // example, new "abc" with confirm "abd" sets 2 and then 3, so the mismatch text is
                // shown. Only an empty field (1) blocks the later checks. On 0 the password block
                // is sent; on any error resultDialog is shown.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared sendButton may point to a verification dialog's button, so it
                        // is fetched again from the current resultDialog.
                        sendButton = (Button) resultDialog.findViewById(R.id.btn_sent);
                        sendButton.setText(getResources().getString(R.string.ok));
                        oldPasswordText = oldPasswordInput.getText().toString();
                        newPasswordText = newPasswordInput.getText().toString();
                        confirmPasswordText = confirmPasswordInput.getText().toString();
                        if (oldPasswordText.length() == 0 || newPasswordText.length() == 0 || confirmPasswordText.length() == 0) {
                            validationError = 1;
                            dialogTitleView.setText(getResources().getString(R.string.tips));
                            dialogMessageView.setText(getResources().getString(R.string.tips_all_field_can_not_empty));
                        }
                        // Skipped when a field was empty, so the empty-field message isn't
                        // replaced.
                        if (validationError != 1
                           && (newPasswordText.length() < 4 || newPasswordText.length() > 8)) {
                            validationError = 2;
                            dialogTitleView.setText(getResources().getString(R.string.tips));
                            dialogMessageView.setText(getResources().getString(R.string.change_device_passowrd_note));
                        }
                        if (validationError != 1
                           && !newPasswordText.equalsIgnoreCase(confirmPasswordText)) {
                            validationError = 3;
                            dialogTitleView.setText(getResources().getString(R.string.tips));
                            dialogMessageView.setText(getResources().getString(R.string.tips_new_passwords_do_not_match));
                        }
                        // A nonzero value left over from an earlier attempt also blocks sending;
                        // it is cleared only when the result dialog's button is tapped.
                        if (validationError == 0) {
                            if (camera != null) {
                                byte[] data = new byte[64];
                                Arrays.fill(data, (byte) 0);

                                byte[] oldPwdBytes = (oldPasswordText).getBytes();
                                System.arraycopy(oldPwdBytes, 0, data, 0, oldPwdBytes.length);

                                byte[] pwdBytes = (newPasswordText).getBytes();
                                System.arraycopy(pwdBytes, 0, data, 32, pwdBytes.length);

                                // Same 64-byte block as the dialog path: old password at 0, new at
                                // 32. The outcome arrives as type 22.
                                camera.sendCommand(21, data, data.length);
                                newPassword = newPasswordText;
                            }
                        }
                        sendButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resultDialog.dismiss();
                                    // Clears the error so the next save runs its checks from a
                                    // clean state.
                                    validationError = 0;
                                }
                            }
                        );
                        if (validationError != 0) {
                            resultDialog.show();
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                });
                // Returns to the main settings view in state 1 with the verification blocks
                // hidden.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activityState = 1;
                        backView.setVisibility(View.VISIBLE);
                        layoutOne.setVisibility(View.VISIBLE);
                        layoutTwo.setVisibility(View.VISIBLE);
                        layoutThree.setVisibility(View.VISIBLE);
                        layoutOther.setVisibility(View.GONE);
                        layoutOther2.setVisibility(View.GONE);
                        layoutOther3.setVisibility(View.GONE);
                        layoutOther4.setVisibility(View.GONE);
                        layoutOther5.setVisibility(View.GONE);
                        layoutOther6.setVisibility(View.GONE);
                        layoutOther7.setVisibility(View.GONE);
                    }
                });
            }
            else {
                // Any result other than 1, including the 0 used for network failures, is treated
                // as a failed check.
                Toast.makeText(getApplicationContext(), "驗證失敗", Toast.LENGTH_SHORT).show();
                builder = new AlertDialog.Builder(ActivitySettingAdvanced.this);
                builder.setTitle(getString(R.string.tips));
                builder.setMessage(getString(R.string.verfity_error));
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            break;
        default:
            break;
        }
    }

    // 發送號簿收取 check 驗證碼.
    public void sendCheckRequest(String num) {
        // Same signing and request flow as sendEnableRequest, but for the verification code; the
        // answer arrives under appEnableAppCheck.
        String tgUrl = null;
        String encode_v = null;
        String macCode = "";
        RequestSigner sigin = new RequestSigner();
        String msnDevUID = camera.uid;
        // 加入現在的年月日.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String dt = simpleDateFormat.format(new Date());
        String msdMMdd = dt.substring(4, 6) + "/" + dt.substring(6, 8);
        String msnHHmmss = dt.substring(8, 10) + ":" + dt.substring(10, 12) + ":" + dt.substring(12, 14);

        // The signed text has the form "$MM/dd,uid,code,HH:mm:ss", with the uid before the code.
        macCode = sigin.sign("REPLACE_WITH_KEY", "$"
            + msdMMdd + ","
            + msnDevUID + ","
            + num + ","
            + msnHHmmss);

        try {
            encode_v = URLEncoder.encode(macCode, "UTF-8");
            tgUrl = Constants.apiUrl + "/appEnableAppCheck.php?V=" + encode_v;
        } catch (Exception ex) {
        }

        new HttpRequestTask(ActivitySettingAdvanced.this).execute(
            new String[]{ ActionType.appEnableAppCheck.toString(), tgUrl });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_advanced);

        // Missing extra gives -1, so no camera is looked up and no listener is added.
        cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);

        if(cameraIndex >= 0) {
            camera = ActivityMain.devices.get(cameraIndex);
            // Registered before initData sends its first requests, so no early reply is missed.
            camera.addIOCtrlListener(this);
        }

        System.out.println("ActivitySettingAdvanced, m_curIndex=" + cameraIndex
                + ", m_curCamera=" + camera);

        // content verify page.
        getVerifyView = (TextView) findViewById(R.id.other_get_flow_the_verify);
        checkVerifyView = (TextView) findViewById(R.id.other_check_verify);
        getVerifyView.setOnClickListener(getVerifyClickListener);
        checkVerifyView.setOnClickListener(checkVerifyClickListener);

        // layout contents.
        layoutOne = (LinearLayout) findViewById(R.id.layout_one);
        layoutTwo = (LinearLayout) findViewById(R.id.layout_tow);
        layoutThree = (LinearLayout) findViewById(R.id.layout_there);
        layoutOther = (LinearLayout) findViewById(R.id.layout_other);
        layoutOther2 = (LinearLayout) findViewById(R.id.layout_other2);
        layoutOther3 = (LinearLayout) findViewById(R.id.layout_other3);
        layoutOther4 = (LinearLayout) findViewById(R.id.layout_other4);
        layoutOther5 = (LinearLayout) findViewById(R.id.layout_other5);
        layoutOther6 = (LinearLayout) findViewById(R.id.layout_other6);
        layoutOther7 = (LinearLayout) findViewById(R.id.layout_other7);
        // A result dialog exists from the start, so the verification save handler can set its
        // title and message before any type 22 reply replaces it.
        resultDialog = new Dialog(this, R.style.other_verify_diaog);
        resultDialog.setContentView(R.layout.other_dialog);
        sendButton = (Button) resultDialog.findViewById(R.id.btn_sent);
        sendButton.setText(getResources().getString(R.string.ok));
        dialogTitleView = (TextView) resultDialog.findViewById(R.id.other_open_scope);
        dialogMessageView = (TextView) resultDialog.findViewById(R.id.other_open_scope_msg);
        // Only the three main layouts are visible at first; the verification blocks appear after a
        // successful code check.
        layoutOther.setVisibility(View.GONE);
        layoutOther2.setVisibility(View.GONE);
        layoutOther3.setVisibility(View.GONE);
        layoutOther4.setVisibility(View.GONE);
        layoutOther5.setVisibility(View.GONE);
        layoutOther6.setVisibility(View.GONE);
        layoutOther7.setVisibility(View.GONE);

        // Start in state 1, so the back key goes to IPCSettings.
        activityState = 1;
        // Order matters: views first, then listeners on them, then the requests whose replies fill
        // them.
        bindViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered first so later replies no longer reach this activity's handler.
        if(camera != null)
        {
            camera.removeIOCtrlListener(this);
        }

        // Stopping here joins the wait thread, so its loop doesn't keep running after the screen
        // is gone.
        if(formatWaitThread != null)
        {
            formatWaitThread.stopWaiting();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent i;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // States 2 and 3 restart this activity, which rebuilds it in state 1 with the
            // verification blocks hidden; state 1 goes up to IPCSettings.
            switch (activityState) {
                case 1:
                    i = new Intent();
                    i.putExtra("P2PDev_index", cameraIndex);
                    i.setClass(ActivitySettingAdvanced.this, IPCSettings.class);
                    startActivity(i);
                    finish();
                    break;
                case 2:
                    i = new Intent();
                    i.putExtra("P2PDev_index", cameraIndex);
                    i.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
                    startActivity(i);
                    finish();
                    break;
                case 3:
                    i = new Intent();
                    i.putExtra("P2PDev_index", cameraIndex);
                    i.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
                    startActivity(i);
                    finish();
                    break;
            }
        }

        // super.onKeyDown is still called for every key, including the handled back key.
        return super.onKeyDown(keyCode, event);
    }
}
