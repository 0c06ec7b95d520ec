package net.cytania.smarthome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Credentials;
import com.p2p.protocol.DeviceConfig2;
import com.p2p.protocol.StringPadder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zxinglibrary.android.CaptureActivity;

public class CreateSwQrcode extends Activity implements AdapterView.OnItemClickListener, ResponseListener {
    private Integer savedIndex;
    private Button closeButton = null;
    private Button saveButton = null;
    private EditText devNameInput = null;

    private ListView itemList = null;
    private LinearLayout itemContainer = null;

    private TextView backView = null;

    private String scannedCode = "";
    private String lastDevType = "";

    private int retryCount = 0;
    private int stateFlag = 0;

    private List<String> devNames = null;
    private List<String> devValues = null;

    @Override
    protected void onDestroy() {
        if (ActivityMain.selectedDeviceIndex >= 0)
            ActivityMain.devices.get(ActivityMain.selectedDeviceIndex).removeIOCtrlListener(this);

        super.onDestroy();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    ActivityMain.vibrator.vibrate(150);
                    unregisterActivity();
                    finish();
                    break;
                case R.id.id_btn_save:
                    ActivityMain.vibrator.vibrate(150);
                    DeviceConfig2 config = new DeviceConfig2();
                    if (devNameInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                        builder.setMessage(R.string.dev_name_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.show();
                        break;
                    } else {
                        config.setDeviceName(devNameInput.getText().toString());  //设置device name
                        if (scannedCode.length() < 28) {
                            DialogHelper.showMessage(CreateSwQrcode.this, getResources().getString(R.string.err_qrcode_scan));
                            break;
                        }
                        try {
                        // the parse calls only check that the digit fields of the scanned code are numeric
                        Integer.parseInt(scannedCode.substring(0, 1));
                        Integer.parseInt(scannedCode.substring(1, 2));
                        config.setTypeDigit(scannedCode.substring(1, 2));
                        Integer.parseInt(scannedCode.substring(2, 3));
                        config.setThirdDigit(scannedCode.substring(2, 3));
                        Integer.parseInt(scannedCode.substring(3, 5));
                        scannedCode.substring(7, 10);
                        config.setTypeCode(scannedCode.substring(7, 10).getBytes());
                        scannedCode.substring(10, 18);
                        config.setCodeId(scannedCode.substring(10, 18));
                        scannedCode.substring(18, 20);
                        config.setCodeValue(scannedCode.substring(18, 20));
                        scannedCode.substring(20, 28);
                        config.setAddress(scannedCode.substring(20, 28));
                        config.setMode2((byte) 2);
                        config.setFlags((byte) 2);
                        } catch (NumberFormatException e) {
                            DialogHelper.showMessage(CreateSwQrcode.this, getResources().getString(R.string.err_qrcode_scan));
                            break;
                        }
                    }

                    final byte[] dataBytes = config.toBytes();

                    int index = ActivityMain.selectedDeviceIndex;
                    if (index < 0)
                        DialogHelper.showMessage(CreateSwQrcode.this, getResources().getString(R.string.err_invalid_index));
                    else if (ActivityMain.devices.get(index).sendCommand(132, dataBytes, dataBytes.length) < 0) {
                        startActivity(new Intent(CreateSwQrcode.this, IOS_Dialog.class));
                        unregisterActivity();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;

            if (bundle != null)
                data = bundle.getByteArray("data");

            switch (msg.what) {
                case 101:
                    startActivity(new Intent(CreateSwQrcode.this, IOS_Dialog.class));
                    unregisterActivity();
                    break;
                case 217:
                    if (data != null && data.length >= 16) {
                        Credentials stResp = new Credentials(data);
                        String stMessage = stResp.getDevType();
                        char[] char1 = stMessage.toCharArray();
                        if (char1[0] == 'A' || char1[0] == 'B' || char1[0] == 'C' || char1[0] == 'D') {
                            lastDevType = stMessage;
                            System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,stResp.getDevType()=" + stMessage);
                            String messageResult = MessageTable.getMessage(stMessage);
                            if (messageResult != "") {
                                Random r = new Random();
                                devNameInput.setText(messageResult + r.nextInt(1000));
                                devNames.add(messageResult);
                                devValues.add("");
                                ZoneListAdapter adapter = (ZoneListAdapter) itemList.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (char1[0] != 'A') {
                                if (stateFlag == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                                    builder.setMessage(R.string.not_Correct_QRcodr);
                                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                        stateFlag = 0;
                    }
                    break;
                case 133:
                    DeviceConfig2 rsp = new DeviceConfig2(data, 0);
                    int result = rsp.getResult();
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);

                    if (result == 0)
                        builder.setMessage(R.string.Store_Success);
                    if (result == -1)
                        builder.setMessage(R.string.QRcode_add_failed);
                    if (result == -2)
                        builder.setMessage(R.string.QRcode_add_exist);

                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    stateFlag = 1;
                    builder.show();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    protected void initViews() {
        backView = (TextView) findViewById(R.id.btn_back);
        backView.setOnClickListener(clickListener);
        backView.setTypeface(ActivityMain.cytaniaTypeface);

        closeButton = (Button) findViewById(R.id.id_btn_close);
        saveButton = (Button) findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        devNameInput = (EditText) findViewById(R.id.yc_sw_dev_name);

        itemContainer = (LinearLayout) findViewById(R.id.linearLayout_alarm_add_item);

        devNames = new ArrayList<String>();
        devNames.add(getResources().getString(R.string.txt_qrcode_scan));

        itemList = (ListView) findViewById(R.id.alarm_add_item);
        devValues = new ArrayList<String>();
        devValues.add("");
        ZoneListAdapter adapter = new ZoneListAdapter(CreateSwQrcode.this, devNames, devValues);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(this);
        devNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // drop the focus and hide the soft keyboard
                    devNameInput.clearFocus();
                    if (getCurrentFocus() != null) {
                        IBinder iBinder = getCurrentFocus().getWindowToken();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
                return false;
            }
        });
    }

    @Override
    public void onResponse(int nType, Object oData, byte[] byData) {
        Message msg = messageHandler.obtainMessage();
        msg.what = nType;
        msg.obj = oData;

        if (byData != null) {
            Bundle data = new Bundle();
            data.putByteArray("data", byData);
            msg.setData(data);
        }

        messageHandler.sendMessage(msg);
    }

    protected void registerActivity() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;

        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    protected void unregisterActivity() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;

        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_sw_qrcode);
        initViews();
        registerActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: //扫描二维码
                if (devNames.size() > 1) {
                    devNames.remove(1);
                    devValues.remove(1);
                }

                int index = ActivityMain.selectedDeviceIndex;
                if (index < 0)
                    DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
                else
                    com.yanzhenjie.permission.AndPermission.with(this)
                            .permission(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
                            .onGranted(new com.yanzhenjie.permission.Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    Intent intent = new Intent(CreateSwQrcode.this, CaptureActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                            }).onDenied(new com.yanzhenjie.permission.Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Uri packageUri = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            Toast.makeText(CreateSwQrcode.this, getString(R.string.txt_qrcode_not_permit), Toast.LENGTH_LONG).show();
                        }
                    }).start();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**处理扫描结果（在界面上显示）*/
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("codedContent");
                if (scanResult.length() == 28) {
                    int index = ActivityMain.selectedDeviceIndex;
                    if (index < 0)
                        DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
                    else {
                        String prefix_str = scanResult.substring(20, 28);
                        int address;
                        try {
                            address = Integer.parseInt(prefix_str);
                        } catch (NumberFormatException e) {
                            DialogHelper.showMessage(this, getResources().getString(R.string.err_qrcode_scan));
                            return;
                        }
                        if (address == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.add_fsk_ret_addr_invalid);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.show();
                        }

                        boolean addrExist = false;
                        if (ActivityMain.channelList.size() > 0) {
                            for (CommandFrame channel : ActivityMain.channelList) {
                                if (channel.getMode() == 0 || channel.getMode() == 1) {
                                    byte[] data1 = channel.getAddress();

                                    // the address is stored little-endian in the first three bytes
                                    int addr = 0;
                                    for (int i = 0; i < 3; ++i)
                                        addr += (data1[i] & 0xFF) << (i * 8);

                                    if (address == addr) {
                                        addrExist = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (addrExist) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                            builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.show();
                        }

                        scannedCode = scanResult;
                        scanResult = scanResult.substring(7, 10);

                        // ask the device for the type that belongs to the scanned code
                        CameraConnection session = ActivityMain.devices.get(index);
                        session.addIOCtrlListener(this);
                        byte[] data1 = StringPadder.toPaddedBytes(scanResult);
                        int nRetSendIO = session.sendCommand(216, data1, data1.length);
                        if (nRetSendIO < 0) {
                            startActivity(new Intent(CreateSwQrcode.this, IOS_Dialog.class));
                            unregisterActivity();
                            System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO=" + nRetSendIO);
                        }
                    }
                } else {

                    DialogHelper.showMessage(this, getResources().getString(R.string.err_qrcode_scan));
                    return;
                }

            }
        }
    }
}
