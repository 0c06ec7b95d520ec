package net.cytania.smarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class IOS_Dialog extends Activity {
    public static boolean touched = false;
    public Dialog dialog;
    public Button sentButton;
    private TextView titleView;
    private TextView messageView;
    private int presetIndex = 1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int actionType = ev.getAction();
        if (MotionEvent.ACTION_OUTSIDE == actionType) {
            touched = true;
        }
        return super.dispatchTouchEvent(ev);
    }


    private void showDialog() {
        dialog = new Dialog(IOS_Dialog.this, R.style.other_verify_diaog);
        dialog.setContentView(R.layout.other_dialog);

        sentButton = (Button) dialog.findViewById(R.id.btn_sent);
        sentButton.setText(getResources().getString(R.string.Back_to_Main_page));

        titleView = (TextView) dialog.findViewById(R.id.other_open_scope);
        titleView.setText(getResources().getString(R.string.error_happen));

        messageView = (TextView) dialog.findViewById(R.id.other_open_scope_msg);
        messageView.setText(getResources().getString(R.string.sorry_For_Disconnect));


        dialog.setCancelable(false);//关闭了点外围消失


        sentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IOS_Dialog.this, ActivityMain.class);
                i.putExtra("Preset", presetIndex);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                IOS_Dialog.this.finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        showDialog();
    }

}
