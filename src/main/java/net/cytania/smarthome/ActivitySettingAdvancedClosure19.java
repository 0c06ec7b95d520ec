/*
 * Shows a dialog for choosing one of the access points in ActivitySettingAdvanced.wifiApList,
 * entering its password and sending that Wi-Fi setting to the parent's camera. Each click builds a
 * fresh dialog and fills a spinner from the shared static list. Listeners then update the security
 * and signal labels, toggle password masking, and send or cancel. After sending, a progress dialog
 * runs for a fixed ten seconds before a success message appears, while the parent's SSID and
 * status views change at once.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_IOCTRLSetWifiReq;
import com.p2p.pppp_api.Ex_SWifiAp;

class ActivitySettingAdvancedClosure19 implements View.OnClickListener {
    /**
     * The activity whose camera, views, resources and finishing state every handler here reads or
     * writes.
     */
    final ActivitySettingAdvanced parent;

    ActivitySettingAdvancedClosure19(ActivitySettingAdvanced parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setTitle(parent.getText(R.string.dialog_ManagWiFiNetworks));
        dialog.setIcon(android.R.drawable.ic_menu_more);
        View dialogView = dialog.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
        dialog.setView(dialogView);
        Spinner ssidSpinner = (Spinner) dialogView.findViewById(R.id.spinWiFiSSID);
        TextView txtWiFiSignal = dialogView.findViewById(R.id.txtWiFiSignal);
        TextView txtWiFiSecurity = dialogView.findViewById(R.id.txtWiFiSecurity);
        EditText editText = dialogView.findViewById(R.id.edtWiFiPassword);
        CheckBox checkBox = dialogView.findViewById(R.id.chbShowHiddenPassword);
        Button btnOK = dialogView.findViewById(R.id.btn_ok);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        // SSIDs are stored as byte arrays; String.trim also strips NUL characters, so any NUL
        // padding in the bytes is removed from the spinner labels.
        String[] xItems = new String[ActivitySettingAdvanced.wifiApList.size()];
        for (int i = 0; i < ActivitySettingAdvanced.wifiApList.size(); i++) {
            xItems[i] = new String(ActivitySettingAdvanced.wifiApList.get(i).ssid).trim();
        }
        // With no access points, the spinner reports no selection and OK would look up an invalid
        // index, so all input controls are disabled and only Cancel works.
        if (ActivitySettingAdvanced.wifiApList.size() == 0) {
            ssidSpinner.setEnabled(false);
            btnOK.setEnabled(false);
            checkBox.setEnabled(false);
            editText.setEnabled(false);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parent, android.R.layout.simple_spinner_item, xItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssidSpinner.setAdapter(adapter);
        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedView, int selPos, long rowId) {
                Ex_SWifiAp wifiAp = ActivitySettingAdvanced.wifiApList.get(selPos);
                // Maps the numeric encryption code to a label; any code outside 0 to 6 is shown as
                // "Unknown".
                String security = wifiAp.enctype == 0 ? "Invalid"
                        : wifiAp.enctype == 1 ? "None"
                        : wifiAp.enctype == 2 ? "WEP"
                        : wifiAp.enctype == 6 ? "WPA2 AES"
                        : wifiAp.enctype == 5 ? "WPA2 TKIP"
                        : wifiAp.enctype == 4 ? "WPA AES"
                        : wifiAp.enctype == 3 ? "WPA TKIP" : "Unknown";
                txtWiFiSecurity.setText(security);
                // The signal value is cast to int and shown as a percentage, so a value of 73
                // displays as "73 %".
                txtWiFiSignal.setText(((int) wifiAp.signal) + " %");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Adds 5 dp of left padding, scaled by screen density; at density 2.0 that is 10 extra
        // pixels.
        checkBox.setPadding(checkBox.getPaddingLeft() + ((int) (parent.getResources().getDisplayMetrics().density * 5.0f)), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password, and checked shows it as plain text.
                editText.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener so the delayed runnable can dismiss it; each successful OK
            // click replaces it.
            ProgressDialog progressDialog;

            @Override
            public void onClick(View v) {
                String password = editText.getText().toString();
                // Reads the access point before the password check, so the index must be valid
                // even when the password is empty.
                Ex_SWifiAp wifiAp = ActivitySettingAdvanced.wifiApList.get(ssidSpinner.getSelectedItemPosition());
                // An empty password shows a message and returns early, leaving the dialog open for
                // correction.
                if (password.length() == 0) {
                    DialogHelper.showMessage(parent, parent.getText(R.string.tips_all_field_can_not_empty).toString());
                    return;
                }
                // With no camera, nothing is sent and no progress is shown, but the dialog is
                // still dismissed below.
                if (parent.camera != null && wifiAp != null) {
                    // The request packs the selected AP's SSID, mode and encryption code with the
                    // password bytes in the platform default charset.
                    byte[] wifiReq = Ex_IOCTRLSetWifiReq.toBytes(wifiAp.ssid, wifiAp.mode, wifiAp.enctype, password.getBytes());
                    parent.camera.sendCommand(29, wifiReq, wifiReq.length);
                    progressDialog = new ProgressDialog(parent);
                    progressDialog.setTitle(R.string.dialogSettingStatus);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    // Created inside a click handler, so the delayed runnable runs on the UI
                    // thread and may touch views.
                    Handler handler = new Handler();
                    // Report success after a fixed delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips both dialogs if the activity is closing during the delay.
                            if (parent.isFinishing()) {
                                return;
                            }
                            progressDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                            // The empty listener means the neutral button only closes the message.
                            builder.setMessage(R.string.dialogWifiSetSuccess).setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.show();
                        }
                    }, 10000L);
                    // Updates the parent's display right away, showing the chosen SSID in bold
                    // with a connecting status.
                    parent.wifiSsidView.setText(new String(wifiAp.ssid).trim());
                    parent.wifiSsidView.setTypeface(null, Typeface.BOLD);
                    parent.wifiStatusView.setText(parent.getText(R.string.tips_wifi_connecting));
                }
                // Reached on every path except an empty password.
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
