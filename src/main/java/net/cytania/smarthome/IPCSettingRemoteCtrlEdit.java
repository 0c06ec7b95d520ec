/*
 * Edits one stored smart-home remote control. It shows the remote's name, and for frames in mode 3
 * or 4 it also shows the type and brand and lets the user page through the candidate IR codes for
 * that brand, sending each one to the selected device to test it. onCreate loads the CommandFrame
 * picked by an intent index, then runs initTypeLists, initViews and requestDeviceState in that
 * order; these share currentPage, pageCount, codeValue, deviceCode and typeIndex as fields. Device
 * replies arrive through onResponse and are posted to messageHandler. Save writes the chosen page,
 * code and brand back into the frame and sends it as command 136, and delete sends the frame's id
 * as command 134.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.RecordEncoder;
import com.p2p.protocol.TripleEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the ResponseListener on the camera connection from onCreate until it unregisters on
 * close, on a failed send, on reply 101 or in onDestroy; it is also the item listener for the
 * type/brand list built in initViews.
 */
public class IPCSettingRemoteCtrlEdit extends Activity implements AdapterView.OnItemClickListener, ResponseListener
{
    private Button closeButton = null;
    private Button saveButton = null;
    private TextView backButton = null;
    
    private Button deleteButton = null;                     //删除按钮
    private ImageButton trainButton = null;				//学习按钮
    private Button prevButton = null;						//上一个按钮
    private Button nextButton = null;						//下一个按钮
    private Button elecDirectionButton = null;
    private TextView trainNumText = null;					//学习数量
    private LinearLayout trainLayout = null;                //学习布局
    
    private EditText remoteText = null;					//遥控器名称
    
    private List<String> items = null;
    /**
     * Bound only for mode 3 or 4 frames, when initViews builds the two-row type/brand list.
     */
    private ExpandableHeightListView itemList = null;
	  //遥控器种类名字
    private String[] electricNames = null;
    
    private int  pendingIndex = 0;
    private int  lastIndex = -1;
    
    private String[] brandNames = null;                     //遥控器品牌名字
    private int  brandCode = 0;                             //遥控器品牌CODE
    private int  selectedIndex=-1;
    
    /**
     * Stays null when the intent carries no valid index; the click handlers and initTypeLists
     * dereference it.
     */
    private CommandFrame device = null;                     //学习设备
    
    private int  codeCount = 0;								//学习数量
    /**
     * Zero-based index into the brand's candidate codes; updatePageText shows it one-based.
     */
    private int  currentPage = 0;						    //当前页码
    /**
     * Set to -1 when the type has no lookup, which stops any send; type 1 always uses 0.
     */
    private int  codeValue = -1;  							//遥控键码
    
    /**
     * Number of candidate codes for the brand, taken from the irCode tables in initTypeLists; for
     * kind 1 it is replaced by the count in reply 149.
     */
    private int pageCount=0;
    
    /**
     * Shared by save and delete; their timer threads dismiss whichever dialog was last stored
     * here.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Mirrors the frame's kind 0..5 once initTypeLists has run; stays -1 if the kind matches none
     * of them, and the code lookups then fall to the default branch.
     */
    private byte typeIndex = -1;								//遥控器种类索引
    /**
     * Brand code restored from the frame by initViews and requestDeviceState, and used as the key
     * for every IR code lookup.
     */
    private int deviceCode = -1;							//遥控器品牌编码                
    private int lastCode = -1;
    
    /**
     * One listener serves every button on the screen and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
        {
			switch (v.getId())
			{
			// Back and close both remove the response listener before finishing, so replies are no
			// longer routed to this closing screen.
			case R.id.btn_back:
			case R.id.id_btn_close:
			    ActivityMain.vibrator.vibrate(150);
				unregisterCallback();
				finish();
				return;
	        case R.id.id_btn_save:
	            ActivityMain.vibrator.vibrate(150);
	            // A blank name keeps the frame's stored name and skips the saving dialog, but the
	            // frame is still sent below.
	            if("".equals(remoteText.getText().toString().trim()))
	            {
	                device.setName(device.getName());
	            }
	            else
	            {
	                progressDialog = ProgressDialog.show(IPCSettingRemoteCtrlEdit.this, null, getString(R.string.settings_saving));
	            }
	         // 做保存
	            new Thread()
	            {
	                public void run()
	                {
	                    try
	                    {
	                        sleep(1000);
	                    }
	                    catch (Exception e)
	                    {
	                        e.printStackTrace();
	                    }
	                    finally
	                    {
	                        if (progressDialog != null)
	                        {
	                            progressDialog.dismiss();
	                        }
	                        finish();
	                    }
	                }
	            }.start();
	            
	            // send settings command to device
	            if (!"".equals(remoteText.getText().toString().trim()))
	            {
	                device.setName(remoteText.getText().toString());
	            }
	            if (device == null || ActivityLiveView_v3.cameraConnection == null)
	            {
	                return;
	            }
	            
	            // Mode 3 and 4 frames carry the paging state in spare fields: for example, page 3
	            // with code 47 is stored as deadline 3 and time limit 47, which requestDeviceState
	            // reads back into currentPage and codeValue.
	            if (device.getMode() == 3
	                || device.getMode() == 4)
	            {
	                device.setDeadline((short)currentPage);
	                device.setTimeLimit((short)codeValue);
	                device.setBrand((short)deviceCode);
	            }
	            
	            byte buf[] = device.toBytes();
	            // A negative result from sendCommand is treated as a failure: an error dialog
	            // opens and the listener is removed.
	            if(ActivityLiveView_v3.cameraConnection.sendCommand(136, buf, buf.length) < 0)
	            {
	                startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
                    unregisterCallback();
	            }
	            break;
	        case R.id.id_btn_del:
	            ActivityMain.vibrator.vibrate(150);
	          // 做删除
	    			if (device == null)
	    				return;
	    			
	    			// show remote control deletion confirm dialog
	    			final CommandFrame device_info = device;
	    			// Builds the prompt as the tip text followed by the quoted name and a question
	    			// mark.
	    			StringBuffer sb = new StringBuffer();
	    			sb.append(getText(R.string.tips_del2)).append(" '")
	    					.append(device_info.getName()).append("' ?");
	    			
	    			// Deletion runs from the negative button, which is labelled yes; the positive
	    			// button, labelled no, has an empty handler and only closes the dialog.
	    			new AlertDialog.Builder(IPCSettingRemoteCtrlEdit.this)
	    					.setTitle(getText(R.string.tips_del1))
	    					.setMessage(sb.toString())
	    					.setNegativeButton(getText(R.string.btn_yes),
	    							new DialogInterface.OnClickListener()
	    							{
	    								@Override
	    								public void onClick(DialogInterface dialog,
	    										int which)
	    								{
	    								    // show deletion progress dialog
	    								    progressDialog = ProgressDialog.show(IPCSettingRemoteCtrlEdit.this, null, getString(R.string.del_remote_tip));
	    								    
	    								    // make deletion timeout
	    								    new Thread()
	    								    {
	    								        public void run()
	    								        {
	    								            try
	    								            {
	    								                sleep(1000);
	    								            }
	    								            catch (Exception e)
	    								            {
	    								                e.printStackTrace();
	    								            }
	    								            finally
	    								            {
	    								                progressDialog.dismiss();
	    								                finish();
	    								            }
	    								        }
	    								    }.start();
	    								    
	    									// do deletion
	    									if (ActivityLiveView_v3.cameraConnection == null)
	    										return;
	    									
	    									// The delete payload is 8 bytes, zeroed first, with
	    									// the id's bytes copied to the start, so any bytes
	    									// after the id stay zero.
	    									byte[] data = new byte[8];
	    									Arrays.fill(data, (byte) 0);
	    									
	    									byte[] devidBuf = ByteUtils
	    											.intToBytes(device_info.getId());
	    									System.arraycopy(devidBuf, 0, data, 0,
	    											devidBuf.length);
	    									
	    									// Command 134 is the delete request and carries only
	    									// the remote's id.
	    									if (ActivityLiveView_v3.cameraConnection.sendCommand(
	    											134,
	    											data, data.length) < 0)
	    									{
	                                            startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
	                                            unregisterCallback();
	    									}
	    									
	    									// Reports RESULT_OK with an empty intent to the
	    									// starting activity; this runs even after a failed
	    									// send, but not when the connection is null.
	    									Intent intent = new Intent();
	    									setResult(Activity.RESULT_OK, intent);
	    								}
	    							})
	    					.setPositiveButton(getText(R.string.btn_no),
	    							new DialogInterface.OnClickListener()
	    							{
	    								@Override
	    								public void onClick(
	    										DialogInterface dialog,
	    										int which)
	    								{
	    								}
	    							}).show();
	            break;
	        case R.id.id_btn_elec_direction:
	            ActivityMain.vibrator.vibrate(150);
                // get device information
                SnapPositionDialog dlg = new SnapPositionDialog(IPCSettingRemoteCtrlEdit.this,device.getName(),device.getId());
	            dlg.show();
	            break;
	        case R.id.id_btn_next:
	            ActivityMain.vibrator.vibrate(150);
	            //request net
	            if(currentPage < (pageCount-1))
	            {
	                currentPage++;
	                updatePageText();
	                // Looks up the IR code for the new page by type and brand; type 1 always sends
	                // 0 as its code value.
	                switch(typeIndex)
	                {
	                case 0:
	                    codeValue=IPCSettingRemoteCtrl.getTvIrValue(deviceCode,currentPage);
	                    break;
	                case 1:
	                    codeValue=0;
	                    break;
	                case 2:
	                    codeValue=IPCSettingRemoteCtrl.getDvdIrValue(deviceCode,currentPage);
	                    break;
	                case 3:
	                    codeValue=IPCSettingRemoteCtrl.getStbIrValue(deviceCode,currentPage);
	                    break;
	                case 4:
	                    codeValue=IPCSettingRemoteCtrl.getFanIrValue(deviceCode,currentPage);
	                    break;
	                case 5:
	                    codeValue=IPCSettingRemoteCtrl.getProjectorIrValue(deviceCode,currentPage);
	                    break;
	                default:
	                    codeValue=-1;
	                    break;
	                }
	                // An unknown type stops here, after the page and its text have already moved.
	                if(codeValue==-1)  return ;
	                // The test record packs id, kind, brand, page index and code value.
	                byte[] data = RecordEncoder.encodeRecord(device.getId(),
	                                                         device.getKind(),
	                                                         device.getBrand(),
	                                                         currentPage,
	                                                         codeValue);
	                // Test codes go through the ActivityMain.devices entry at the selected index,
	                // not through the camera connection used by save and delete; a negative index
	                // shows an error instead.
	                int index = ActivityMain.selectedDeviceIndex;
	                if (index < 0)
	                {
	                    DialogHelper.showMessage(IPCSettingRemoteCtrlEdit.this,   
	                                   getResources().getString(R.string.err_invalid_index));
	                    return;
	                }
	                // Command 150 sends one candidate code for the device to try.
	                if(ActivityMain.devices.get(index).sendCommand(150, data, data.length) < 0)
	                {
                        startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
                        unregisterCallback();
	                }
	            }

	            break;
            case R.id.id_btn_prev:
                ActivityMain.vibrator.vibrate(150);
                //request net
                if(currentPage > 0)
                {
                    currentPage--;
                    updatePageText();
                    switch(typeIndex)
                    {
                    case 0:
                        codeValue=IPCSettingRemoteCtrl.getTvIrValue(deviceCode,currentPage);
                        break;
                    case 1:
                        codeValue=0;
                        break;
                    case 2:
                        codeValue=IPCSettingRemoteCtrl.getDvdIrValue(deviceCode,currentPage);
                        break;
                    case 3:
                        codeValue=IPCSettingRemoteCtrl.getStbIrValue(deviceCode,currentPage);
                        break;
                    case 4:
                        codeValue=IPCSettingRemoteCtrl.getFanIrValue(deviceCode,currentPage);
                        break;
                    case 5:
                        codeValue=IPCSettingRemoteCtrl.getProjectorIrValue(deviceCode,currentPage);
                        break;
                    default:
                        codeValue=-1;
                        break;
                    }
                    if(codeValue==-1)  return ;
                    byte[] data = RecordEncoder.encodeRecord(device.getId(),
                                                             device.getKind(),
                                                             device.getBrand(),
                                                             currentPage,
                                                             codeValue);
                    int index = ActivityMain.selectedDeviceIndex;
                    if (index < 0)
                    {
                        DialogHelper.showMessage(IPCSettingRemoteCtrlEdit.this,   
                                       getResources().getString(R.string.err_invalid_index));
                        return;
                    }
                    if(ActivityMain.devices.get(index).sendCommand(150, data, data.length) < 0)
                    {
                        startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
                        unregisterCallback();
                    }
                }
                break;
            case R.id.btn_train:
                ActivityMain.vibrator.vibrate(150);
                //do vibrate
                ((Vibrator)IPCSettingRemoteCtrlEdit.this.getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(250);
                // Training re-sends the code for the current page without moving the page, so the
                // user can test the same candidate again.
                switch(typeIndex)
                {
                case 0:
                    codeValue=IPCSettingRemoteCtrl.getTvIrValue(deviceCode,currentPage);
                    break;
                case 1:
                    codeValue=0;
                    break;
                case 2:
                    codeValue=IPCSettingRemoteCtrl.getDvdIrValue(deviceCode,currentPage);
                    break;
                case 3:
                    codeValue=IPCSettingRemoteCtrl.getStbIrValue(deviceCode,currentPage);
                    break;
                case 4:
                    codeValue=IPCSettingRemoteCtrl.getFanIrValue(deviceCode,currentPage);
                    break;
                case 5:
                    codeValue=IPCSettingRemoteCtrl.getProjectorIrValue(deviceCode,currentPage);
                    break;
                default:
                    codeValue=-1;
                    break;
                }
                if(codeValue==-1)  return ;
                byte[] data = RecordEncoder.encodeRecord(device.getId(),
                                                         device.getKind(),
                                                         device.getBrand(),
                                                         currentPage,
                                                         codeValue);
                int index = ActivityMain.selectedDeviceIndex;
                if (index < 0)
                {
                    DialogHelper.showMessage(IPCSettingRemoteCtrlEdit.this,   
                                   getResources().getString(R.string.err_invalid_index));
                    return;
                }
                if(ActivityMain.devices.get(index).sendCommand(150, data, data.length) < 0)
                {
                    startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
                    unregisterCallback();
                }
                break;
			}
		}
	};
	
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // msg.what holds the io type set in onResponse; data stays null when the reply carried
            // no bytes.
            int type = msg.what;
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null)
            {
                data = bundle.getByteArray("data");
            }
            switch (type)
            {
            case 149:
                // The code count is read as an int at byte offset 8 of the reply.
                codeCount = ByteUtils.readIntAt(data, 8);
                System.out.println("IOCTRL_TYPE_SMART_DEVICE_TRAIN_START_RESP m_codeCntOfAIRC="+codeCount);
                // Only kind 1 takes its page count from this reply; the other kinds keep the count
                // set from the irCode tables.
                if(device.getKind()==1)
                {
                    pageCount=codeCount;
                    updatePageText();
                }
                break;
            case 101:
                // Reply 101 opens the error dialog and detaches the listener, like a failed send.
                startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
                unregisterCallback();
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    private void updatePageText()
    {
        // Shows the page one-based against the total: currentPage 0 with pageCount 12 shows
        // "1/12".
        String text = Integer.toString(currentPage+1)+"/"+Integer.toString(pageCount);
        // The view is looked up again on each call because initTypeLists calls this before
        // initViews has bound trainNumText.
        trainNumText=(TextView)findViewById(R.id.id_train_txt_num);
        trainNumText.setText(text);
    }
    
	private void initTypeLists() {
		ArrayAdapter<CharSequence> brandResource = ArrayAdapter.createFromResource(
				this, R.array.ELECTRIC_TYPE_LIST_CODE,
				android.R.layout.simple_spinner_item);
		// electricNames is allocated only when the resource list is non-empty.
		int cnt = brandResource.getCount();
		if (cnt > 0)
			electricNames = new String[cnt];
		for (int i = 0; i < cnt; i++)
			electricNames[i] = brandResource.getItem(i).toString();

		// Each kind from 0 to 5 picks its brand list and sets typeIndex to the same number; kind 3
		// uses BRAND_STB_LIST rather than an extra list.
		if (device.getKind() == 0) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_TV_EXTRA_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 0;
		} else if (device.getKind() == 1) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_AC_EXTRA_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 1;
		} else if (device.getKind() == 2) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_DVD_EXTRA_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 2;
		} else if (device.getKind() == 3) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_STB_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 3;
		} else if (device.getKind() == 4) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_FAN_EXTRA_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 4;
		} else if (device.getKind() == 5) {
			brandResource = ArrayAdapter.createFromResource(this,
					R.array.BRAND_PROJECT_EXTRA_LIST,
					android.R.layout.simple_spinner_item);
			typeIndex = 5;
		}

		// Brand names, the tip text, the page count and the train button image are set up only for
		// mode 3 or 4 frames.
		if (device.getMode() == 3
				|| device.getMode() == 4) {
			cnt = brandResource.getCount();
			if (cnt > 0)
				brandNames = new String[cnt];
			for (int i = 0; i < cnt; i++)
				brandNames[i] = brandResource.getItem(i).toString();

			((TextView) findViewById(R.id.id_train_tip))
					.setText(getResources().getStringArray(
							R.array.txt_train_tip_array)[device.getKind()]);

			// brandCode is read from the frame here, so page counts use the stored brand.
			brandCode = device.getBrand();
			ImageButton btnImage = (ImageButton) findViewById(R.id.btn_train);
			// A kind outside 0..5 matches no case and leaves pageCount and the button image
			// unchanged.
			switch (device.getKind()) {
			case 1:
				pageCount = IPCSettingRemoteCtrl.irCode.getAcCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.io);
				break;
			case 2:
				pageCount = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.dvd_ejct);
				break;
			case 4:
				pageCount = IPCSettingRemoteCtrl.irCode.getFanCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.io);
				break;
			case 0:
				pageCount = IPCSettingRemoteCtrl.irCode.getTvCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.tv01_07);
				break;
			case 3:
				pageCount = IPCSettingRemoteCtrl.irCode.getStbCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.tv01_07);
				break;
			case 5:
				pageCount = IPCSettingRemoteCtrl.irCode.getProjectorCodeCount(brandCode);
				btnImage.setImageResource(R.drawable.io);
				break;
			}
			// Shows the starting page against the new total; requestDeviceState later overwrites
			// currentPage with the stored value.
			updatePageText();
		}
	}

	protected void loadDevice() {
		Intent intent = getIntent();
		// Defaults to -1, and any negative index leaves device null, as onCreate has just reset
		// it.
		int index = intent.getIntExtra("intent_smartdevice_index", -1);
		if (index >= 0)// 修改数据的情况
		{
			// device refers to the same object as the array entry, so setName and the other
			// setters change that entry too.
			device = IPCSettingRemoteCtrl.devices[index];
		}
	}

	// 设备响应回调
	@Override
	public void onResponse(int iotype, Object arg, byte[] data) {
		// Hands each reply to messageHandler so that handleMessage, which opens activities and
		// updates views, runs on the thread that created the handler rather than the caller's
		// thread.
		Message msg = messageHandler.obtainMessage();
		msg.what = iotype;
		msg.obj = arg;
		// A bundle is attached only when bytes came with the reply; otherwise handleMessage sees
		// null data.
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	// 请求设备状态
	protected void requestDeviceState()
	{
		int devid = device.getId();
		int kind = device.getKind();
		// Restores the brand, page and code that save wrote into the brand, deadline and time
		// limit fields.
		deviceCode=device.getBrand();
		currentPage=device.getDeadline();
		codeValue=device.getTimeLimit();
		   
		 updatePageText();
		// The state request packs id, kind and brand, and goes out as command 148 to the selected
		// device.
		byte[] req_param = TripleEncoder.encodeTriple(devid, kind, deviceCode);
		//send request command
		int index = ActivityMain.selectedDeviceIndex;
		// With no selected device, only an error message is shown and no request is sent, though
		// the page text has already been updated.
		if(index<0)
		{
			DialogHelper.showMessage(IPCSettingRemoteCtrlEdit.this,   
				getResources().getString(R.string.err_invalid_index));
			return;
		}
		if (ActivityMain.devices.get(index).sendCommand(148, req_param, req_param.length) < 0)
		{
            startActivity(new Intent(IPCSettingRemoteCtrlEdit.this,IOS_Dialog.class));
            unregisterCallback();
		}
	}
	
	protected void initViews()
	{
	    // Back is a TextView drawn with the app's icon typeface and shares the click listener with
	    // the buttons.
	    backButton = (TextView)findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(clickListener);
	    
	    closeButton = (Button) findViewById(R.id.id_btn_close);
	    saveButton = (Button) findViewById(R.id.id_btn_save);
	    
	    closeButton.setOnClickListener(clickListener);
	    saveButton.setOnClickListener(clickListener);
	    
	    remoteText = (EditText)findViewById(R.id.remote_text);
	    deleteButton = (Button) findViewById(R.id.id_btn_del);
	    trainButton = (ImageButton) findViewById(R.id.btn_train);
	    prevButton = (Button) findViewById(R.id.id_btn_prev);
	    nextButton = (Button) findViewById(R.id.id_btn_next);
	    elecDirectionButton = (Button) findViewById(R.id.id_btn_elec_direction);
	    trainNumText = (TextView)findViewById(R.id.id_train_txt_num);
	    trainLayout=(LinearLayout)findViewById(R.id.linear_train);
	    
	    deleteButton.setOnClickListener(clickListener);
	    trainButton.setOnClickListener(clickListener);
	    prevButton.setOnClickListener(clickListener);
	    nextButton.setOnClickListener(clickListener);
	    elecDirectionButton.setOnClickListener(clickListener);
	    

	    
	    // Prefills the editable name with the stored one; save keeps the stored name when this is
	    // left blank.
	    remoteText.setText(device.getName());
        //text编辑完之后收回键盘
        remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int keyid, KeyEvent event)
            {
                // On Done, the field loses focus and the soft keyboard is hidden; returning false
                // still lets the default editor action run.
                if(keyid==EditorInfo.IME_ACTION_DONE)
                {
                    remoteText.clearFocus();
                    IBinder windowToken = remoteText.getWindowToken();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
	    
        
	    // Mode 3 and 4 frames get a two-row list: the type name first, then the brand name.
	    if (device.getMode() == 3 || device.getMode() == 4)
        {
            items = new ArrayList<String>();
            
            String typeName = "";
            String brandName = "";
            
            // get brand name
            deviceCode = device.getBrand();
            switch (device.getKind())
            {
            case 1:
                // electricNames and typeIndex come from initTypeLists, so that method must run
                // before this one.
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getAcBrandName(deviceCode);
                break;
            case 2:
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getDvdBrandName(deviceCode);
                break;
            case 4:
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getFanBrandName(deviceCode);
                break;
            case 0:
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getTvBrandName(deviceCode);
                break;
            case 3:
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getStbBrandName(deviceCode);
                break;
            case 5:
                typeName = electricNames[typeIndex];
                brandName = IPCSettingRemoteCtrl.getProjectBrandName(deviceCode);
                break;
            }
            items.add(typeName);
            items.add(brandName);
            
            itemList = (ExpandableHeightListView)findViewById(R.id.remotectrler_items);
            SettingItemAdapter adapter = new SettingItemAdapter(this, items);
            itemList.setExpanded(true); // set setExpanded

            itemList.setAdapter(adapter);
            itemList.setOnItemClickListener(this);
        }
	}
	
	protected void registerCallback()
    {
        // device not found in device list
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }
        
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }
    
    protected void unregisterCallback()
    {
        // device not found in device list
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }
        
        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this editor is open.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_remotectrl_edit);
		
		// Reset so that only what loadDevice finds in the intent decides which frame is edited.
		device = null;
		
		// Order matters: the frame must be loaded before the type lists, and the type lists must
		// exist before initViews reads electricNames.
		loadDevice();
		initTypeLists();
		initViews();
		// The stored paging state is requested and the training controls shown only for mode 3 or
		// 4 frames.
		if (device != null
				&& (device.getMode() == 3 || device
						.getMode() == 4))
		{
		    requestDeviceState();
		    if(trainLayout!=null)
		    {
		        trainLayout.setVisibility(View.VISIBLE);
		    }
		}
		
		registerCallback();
	}

	@Override
	protected void onDestroy()
	{
	    // Detaches the listener when the screen is destroyed, whether or not an earlier path
	    // already did.
	    unregisterCallback();
	    super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clicks on the type row (0) or the brand row (1) currently do nothing.
		switch(position)
		{
		case 0:
			break;
		case 1:
			break;
		}
	}
}
