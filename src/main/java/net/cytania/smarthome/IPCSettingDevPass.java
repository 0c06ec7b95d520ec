/*
 * Lets the user change the camera's device password and stores the new one locally once the camera
 * accepts it. The Save button checks the three fields, packs the old and new passwords into a
 * 64-byte frame and sends it as command 21 over the shared ActivityLiveView_v3.cameraConnection.
 * Replies come back through onResponse, which this activity receives by registering as an IO
 * control listener on the device chosen in ActivityMain.devices. onResponse forwards each reply to
 * messageHandler. On reply 22 with a zero status byte, the new password goes onto the connection
 * and into the camera database, and it may also be reported to the server. The listener is removed
 * on the back key, on reply 101 and in onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.Result;
import net.cytania.signin.view.AuthView;

public class IPCSettingDevPass extends Activity implements AuthView, ResponseListener {  
    /**
     * Custom-styled dialog reused for every validation message; scopeView and scopeMsgView are
     * filled in before each show().
     */
    public Dialog otherDialog;
	TextView backView;
	private TextView oldPasswordView;
	private TextView newPasswordView;
	private TextView confirmPasswordView;
    private TextView scopeView;
    private TextView scopeMsgView;
    private Button okButton;
	private Button sendButton;
	/**
	 * Set to the new password when command 21 is sent, and applied to the connection and database
	 * only when reply 22 reports success.
	 */
	private String devPassword = "";
	private String oldPassword = "";
	private String newPassword = "";
	private String confirmPassword = "";
	private boolean dirty = false;
	/**
	 * Stopped and cleared when reply 2106 reports that the device disconnected.
	 */
	ThreadWaiter waiter = null;
	int maxRetries = 3;

	private Typeface iconFont = null;
	
	/**
	 * Created only when wiflyhome.buildType is 0, so sendCommand may only run under that same
	 * condition.
	 */
	AuthPresenter2 commandSender = null;
	
	/**
	 * Handler() binds to the looper of the thread that builds the activity, the main thread, so
	 * reply handling here can safely touch views and show dialogs.
	 */
	private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	byte [] data = null;
        	// data stays null when onResponse got no payload, because then no bundle was attached.
        	if (msg.getData() != null)
        		data = msg.getData().getByteArray("data");
        	switch( msg.what ) {
        	case 22: // result of the password change
        		if( data != null && ActivityLiveView_v3.cameraConnection != null ) {
        			System.out.println("====ActivitySettingAdvanced, recvMsg, data[0]=" + data[0]);
        			// The first byte of the reply is the status; zero means success, and any other
        			// value is reported as a wrong old password.
        			if( data[0] == 0 ) { // success 		
        				ActivityLiveView_v3.cameraConnection.accessKey = devPassword;
        				ContentValues cv = new ContentValues();
        		    	// The password is saved in encoded form in the view_pwd column.
        		    	cv.put("view_pwd", CameraDatabase.encodeDevId(devPassword));
        		    	try {
        					// A negative cameraId skips the database update, but the connection's
        					// accessKey has already been changed.
        					if(ActivityLiveView_v3.cameraConnection.cameraId >= 0)
        						CameraDatabase.updateCamera(IPCSettingDevPass.this, cv, (int)ActivityLiveView_v3.cameraConnection.cameraId);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				// Report the new password to the server as well
        		    	if(wiflyhome.buildType == 0 && ActivityLiveView_v3.cameraConnection.authStatus == 0){
        		    		sendCommand(ActivityLiveView_v3.cameraConnection.pendingUid, ActivityLiveView_v3.cameraConnection.username, ActivityLiveView_v3.cameraConnection.accessKey );
        		    	}
        				createAlertDialog( getResources().getString(R.string.tips)
        						, getResources().getString(R.string.tips_new_passwords_ok)).show();  
        			}
        			else { // failed
        				createAlertDialog( getResources().getString(R.string.tips)
        						, getResources().getString(R.string.tips_old_password_is_wrong)).show();  	     
        			}
        		}
        		break;
           	// Opens IOS_Dialog and removes this activity as a listener.
           	case 101:
             	startActivity(new Intent(IPCSettingDevPass.this, IOS_Dialog.class));
             	disconnect();
            	break;
        	// Stops any waiter before the message is shown, so its one-second polling loop ends.
        	case 2106: // device disconnected
        		if( waiter != null ) {
        			waiter.stopWaiting();
        		}
        		DialogHelper.showMessage(IPCSettingDevPass.this,  getText(R.string.tips_disconnected_dev).toString());
        		break;
        	}
        }
    };

    /**
     * Builds the dialog but does not show it; callers chain show().
     */
    private AlertDialog createAlertDialog( final String title, final String msg ) {
		final AlertDialog.Builder ab = new AlertDialog.Builder(IPCSettingDevPass.this);
        ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton( getResources().getString(R.string.btn_ok)
				, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
            	dialog.dismiss();
            }
        });
		
		return ab.create();
    }
    
	/**
	 * Polls its running flag once a second, then dismisses dialog and sends message 1 to handler.
	 * owner and handler must be assigned before it starts, because both are dereferenced without
	 * checks.
	 */
	private class ThreadWaiter extends Thread {
		
		public AlertDialog dialog;
		
		private boolean running;
		
		IPCSettingDevPass owner;
		
		private Handler handler;
		
		/**
		 * Clears the flag, then joins owner.waiter, not necessarily this thread. The caller blocks
		 * for up to about one sleep interval while the loop notices the flag.
		 */
		public void stopWaiting() {
			running = false;
			if( owner.waiter != null && owner.waiter.isAlive() ) {
				try {
					owner.waiter.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				owner.waiter = null;
			}
		}
		
		public void run() {
			running = true;
			while(running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if( dialog != null )
				dialog.dismiss();
			handler.sendEmptyMessage(1);
			System.out.println("===ThreadWaiting exit");
		}
	}
	
	/**
	 * Forwards to editHost with the fixed type "ipcam" and a trailing 1; commandSender must not be
	 * null.
	 */
	private void sendCommand(String cameraId, String userId, String command){
		commandSender.editHost("ipcam"
			, cameraId, userId, command, 1);
		
	}
	/**
	 * Registers on the device selected in ActivityMain. A negative index shows an error and
	 * registers nothing.
	 */
	protected void connect() {
		int index = ActivityMain.selectedDeviceIndex;
    	if( index < 0 ) {
    		DialogHelper.showMessage( this, getResources().getString(R.string.err_invalid_index) );
    		return;
    	}
    	ActivityMain.devices.get(index).addIOCtrlListener(this);
	}
	
    /**
     * Mirrors connect(): a negative index shows an error and removes nothing.
     */
    protected void disconnect() {
    	int index = ActivityMain.selectedDeviceIndex;
    	if( index < 0 ) {
    		DialogHelper.showMessage( this, getResources().getString(R.string.err_invalid_index) );
    		return;
    	}
    	ActivityMain.devices.get(index).removeIOCtrlListener(this);
    }

    @Override
    public void showProgress(int state) {
    }

    @Override
    public void onResponse( int reason, Object sender, byte [] data ) {
    	Message msg = messageHandler.obtainMessage();
    	msg.what = reason;
    	msg.obj = sender;
    	if( data != null ) {
    		Bundle bundle = new Bundle();
    		bundle.putByteArray("data", data);
    		msg.setData(bundle);
    	}
    	messageHandler.sendMessage(msg);
    }

    @Override
    public void handleResult(int type, Result result) {
    	result.getRet();
    	result.getMsg();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.setting_password);

    	iconFont = Typeface.createFromAsset(getAssets(), "fonts/cytania.ttf");
    	
    	getIntent();
		
		backView = (TextView) findViewById(R.id.btn_back);
		backView.setTypeface(iconFont);
		backView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	IPCSettingDevPass.this.finish();
            }
        } );
		
		//Initialize the command sender
    	if(wiflyhome.buildType == 0 && commandSender == null){
    		commandSender = new AuthPresenter(this, this);
    	}

    	AlertDialog mdialog = (new AlertDialog.Builder(this)).create();      
        mdialog.setTitle(R.string.dialog_ModifyDevPasswd);      
        mdialog.setIcon(android.R.drawable.ic_menu_more);      
        LayoutInflater factory = mdialog.getLayoutInflater();  
        final View view = factory.inflate(R.layout.modify_dev_passwd,null);
        mdialog.setView(view);   
        
        otherDialog = new Dialog(IPCSettingDevPass.this, R.style.other_verify_diaog); // 创建自定义样式dialog
		otherDialog.setContentView(R.layout.other_dialog);
		
		// These views belong to otherDialog's layout, so they are looked up on the dialog rather
		// than on the activity.
		sendButton = (Button) otherDialog.findViewById(R.id.btn_sent);
		sendButton.setText(getResources().getString(R.string.ok));
		scopeView = (TextView) otherDialog.findViewById(R.id.other_open_scope);
		scopeMsgView = (TextView) otherDialog.findViewById(R.id.other_open_scope_msg);
		sendButton.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
      			otherDialog.dismiss();
      		}
      	});
		
		oldPasswordView = (EditText) findViewById(R.id.edtOldPassword);
		newPasswordView = (EditText) findViewById(R.id.edtNewPassword);
		confirmPasswordView = (EditText) findViewById(R.id.edtConfirmPassword);
		

        okButton = (Button) findViewById(R.id.yc_btnOK);
        okButton.setText(getResources().getString(R.string.txt_btn_save));
		okButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            
            	oldPassword = oldPasswordView.getText().toString();
            	newPassword = newPasswordView.getText().toString();
            	confirmPassword = confirmPasswordView.getText().toString();            	
            	
            	// validate
            	if( oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0 ) {
                    scopeView.setText(getResources().getString(R.string.tips));
                    scopeMsgView.setText(getResources().getString(R.string.tips_all_field_can_not_empty));
                    otherDialog.show();
                    return;
            	}
            	
            	// The new password must be 4 to 8 characters: "abc" (3) is rejected and "abcd1234"
            	// (8) passes. The old password has no length check.
            	if( newPassword.length() < 4 || newPassword.length() > 8 ) {
                    scopeView.setText(getResources().getString(R.string.tips));
                    scopeMsgView.setText(getResources().getString(R.string.change_device_passowrd_note));
                    otherDialog.show();
                    return;
            	}
            	
            	// The comparison ignores letter case, so "Abcd" and "abcd" count as matching.
            	if( !newPassword.equalsIgnoreCase(confirmPassword) ) {
                    scopeView.setText(getResources().getString(R.string.tips));
                    scopeMsgView.setText(getResources().getString(R.string.tips_new_passwords_do_not_match));
                    otherDialog.show();

                    return;
            	}
            	
            	if( ActivityLiveView_v3.cameraConnection != null ) {
            		// old password at offset 0, new password at offset 32
            		byte [] data = new byte[64];
            		Arrays.fill( data, (byte)0 );
            		byte [] tmp = oldPassword.getBytes();
            		// Each password starts at the beginning of its 32-byte slot, and the rest
            		// stays zero. The bytes come from the platform's default charset.
            		System.arraycopy(tmp, 0, data, 0, tmp.length);          		
            		tmp = newPassword.getBytes();
            		System.arraycopy(tmp, 0, data, 32, tmp.length);
           			ActivityLiveView_v3.cameraConnection.sendCommand( 21, data, data.length );
           			// Recorded only after the send, and only when a connection exists. Reply 22
           			// then decides whether it is applied.
           			devPassword = newPassword;
            	}
            }
        });
		// Registering last means replies can only arrive after all views and listeners are in
		// place.
		connect();
    }
	
	/**
	 * The back key removes the listener before super handles the key and closes the activity;
	 * onDestroy removes it again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			disconnect();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unlike disconnect(), an invalid index is silently ignored here because the activity is
		// closing.
		int index = ActivityMain.selectedDeviceIndex;
		if( index >= 0 ) {
			ActivityMain.devices.get(index).removeIOCtrlListener(this);
		}
		super.onDestroy();
	}
}
