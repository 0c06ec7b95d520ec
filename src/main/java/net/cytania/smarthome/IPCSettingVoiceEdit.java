/*
 * Lets the user pick a voice command of a voice-control device and choose which devices, scenes or
 * alarm zones it acts on, then stores that mapping on the device through the shared camera
 * connection. onCreate loads the label arrays, finds the device by the intent id, sets up the
 * group boxes and builds the scene list. Tapping a label in VoiceCmdAdapter calls showCommands,
 * which rebuilds items from the connection's device lists and ticks those already present in the
 * device bucket for the current group. ItemAdapter shows those rows and lets the user tick them or
 * edit a channel. Save rewrites the bucket and sends it as command 317, whose reply comes back
 * through onResponse and the handler; Delete removes the device locally and sends command 134.
 */
package net.cytania.smarthome;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Scene;
import com.p2p.protocol.Header;
import com.p2p.protocol.Message3;
import com.p2p.protocol.NamedEntry;
import com.p2p.protocol.ShortHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ResponseListener so it can be added to the connection in onCreate and removed on
 * close, back, a failed send or onDestroy; every reply is forwarded to handler.
 */
public class IPCSettingVoiceEdit extends Activity implements ResponseListener
{
	private ListView voiceList = null;
	private ListView cmdList = null;
	private TextView backButton = null;
	/**
	 * Close, save and delete all share clickListener, which tells them apart by view id.
	 */
	public Button closeButton = null;
	public Button saveButton = null;
	public Button deleteButton = null;
	private VoiceCmdAdapter voiceCmdAdapter = null;
	private ItemAdapter itemAdapter = null;
	/**
	 * Command label arrays, one per main type: voiceCmds for type 0, voiceCmds2 for 2, voiceCmds3
	 * for 3, voiceCmds4 for 4 and 5, wsCmds for 1; VoiceCmdAdapter and the save dialog pick the
	 * one matching device.getMainType().
	 */
	private String[] voiceCmds = null;
	private String[] voiceCmds2 = null;
	private String[] voiceCmds3 = null;
	private String[] voiceCmds4 = null;
	private String[] wsCmds = null;
	/**
	 * Command index in the numbering that showCommands, the buckets and the saved payload use: the
	 * list position for main type 0 and the position plus one for other types; -1 while nothing is
	 * picked, which makes Save and the group boxes stop before touching the command list.
	 */
	private int selectedIndex = -1;
	private ProgressDialog progressDialog = null;
	/**
	 * The four group boxes behave as one radio group; which of them are visible depends on the
	 * device kind and sub flags in initViews.
	 */
	private CheckBox group1Box = null;
	private CheckBox group2Box = null;
	private CheckBox group3Box = null;
	private CheckBox group4Box = null;
	/**
	 * The voice-control frame being edited, found by loadDevice; its bucketsA to bucketsD maps,
	 * keyed by command index, hold the target entries for groups 0 to 3.
	 */
	private CommandFrame device = null;
	/**
	 * Rows of the target list for the current command; each Message3 carries its object in obj,
	 * its kind in arg (0 CommandFrame, 1 NamedEntry scene, 2 DeviceSettings zone) and its ticked
	 * state in timeout, which Save reads.
	 */
	private List<Message3> items = new ArrayList<Message3>();
	private String[] sceneModes = null;
	/**
	 * Selected group 0 to 3; it chooses which bucket map showCommands reads and Save rewrites, and
	 * is sent as the group byte of the payload.
	 */
	private int groupType = 0;
	/**
	 * Scene choices built in onCreate from sceneModes, one per index that toCommandCode maps; they
	 * become the rows of the scene commands.
	 */
	public List<NamedEntry> sceneItems = new ArrayList<NamedEntry>();
	
	// Maps a scene mode index to its command code; -1 means the index has no command.
	private int toCommandCode(int index)
	{
		int cmdCode = -1; 	//ignore type
		if(index == 0){
			cmdCode = 3;
		}else if(index == 1){
			cmdCode = 4;
		}else if(index == 2){
			cmdCode = 10;
		}else if(index == 3){
			cmdCode = 11;
		}else if(index == 4){
			cmdCode = 0;
		}else if(index == 5){
			cmdCode = 7;
		}else if(index == 6){
			cmdCode = 8;
		}else if(index == 7){
			cmdCode = 9;
		}else if(index == 8){
			cmdCode = 1;
		}else if(index == 9){
			cmdCode = 2;
		}else if(index == 10){
			cmdCode = 5;
		}else if(index == 11){
			cmdCode = 6;
		}
		// Example: index 4 gives 0 and index 8 gives 1; indices 12 and above fall through to -1,
		// so onCreate skips any sceneModes entries past the twelfth.
		return cmdCode;
	}
		
	/**
	 * Shared click handler for back, close, save, delete and the four group boxes, attached to
	 * each of them in initViews.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.btn_back:
			case R.id.id_btn_close:
				{
					// Removing the listener before finish keeps replies from reaching this
					// activity's handler while it closes.
					unregisterListener();
					finish();
				}
				break;
			case R.id.id_btn_save:
				// Nothing to save when the current command has no target rows, as for the commands
				// whose case in showCommands only empties items.
				if(items.size() == 0) return;
				if(selectedIndex < 0) break;
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(IPCSettingVoiceEdit.this);
				alertBuilder.setTitle(getText(R.string.txt_voice_recognition));
				// The label lookup mirrors the selectedIndex numbering: type 0 uses selectedIndex
				// directly, other types subtract one to get the list position back, e.g. command 1
				// of a type 4 device shows voiceCmds4[0].
				if(device.getMainType() == 0){
					alertBuilder.setMessage(getText(R.string.txt_voice_edit_confirm)+ voiceCmds[selectedIndex] + getText(R.string.txt_voice_edit_confirm2));
				}else if(device.getMainType() == 1){
					alertBuilder.setMessage(getText(R.string.txt_voice_edit_confirm)+ wsCmds[selectedIndex-1] + getText(R.string.txt_voice_edit_confirm2));
				}else if(device.getMainType() == 2 || device.getMainType() == 3){
					alertBuilder.setMessage(getText(R.string.txt_voice_edit_confirm)+ (device.getMainType() == 2 ? voiceCmds2 : voiceCmds3)[selectedIndex-1] + getText(R.string.txt_voice_edit_confirm2));
				}else if(device.getMainType() == 5 || device.getMainType() == 4){
					alertBuilder.setMessage(getText(R.string.txt_voice_edit_confirm)+ voiceCmds4[selectedIndex-1] + getText(R.string.txt_voice_edit_confirm2));				
				}
				else{
					alertBuilder.setMessage(getText(R.string.txt_voice_edit_confirm)+ voiceCmds[selectedIndex] + getText(R.string.txt_voice_edit_confirm2));
				}
				
				// The negative button carries the OK text and performs the save; the positive
				// button is Cancel and does nothing.
				alertBuilder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						List<ShortHeader> params = null;
						// Buckets are keyed by the Integer command index; the list found here is
						// the device's own, so clearing and refilling it below changes the cached
						// mapping before the command is sent, whatever the send returns.
						Integer index = new Integer(selectedIndex);
						if(groupType == 0){
							params = device.bucketsA.get(index);
						}else if(groupType == 1){
							params = device.bucketsB.get(index);
						}else if(groupType == 2){
							params = device.bucketsC.get(index);
						}else if(groupType == 3){
							params = device.bucketsD.get(index);
						}
						// Without a bucket for this command in this group nothing is built or
						// sent.
						if(params == null) return;

						for(ShortHeader entry : params)
						{
						}
						params.clear();
						
						// Only ticked rows of kind 0, 1 or 2 become entries; first holds the
						// target's id (frame id, scene value or zone id) and second the command
						// index.
						for(Message3 msg : items)
						{
							if(msg.timeout)
							{
								ShortHeader entry = new ShortHeader();
								if(msg.arg == 0)
								{
									CommandFrame frame = (CommandFrame)msg.obj;
									entry.first = (short)frame.getId();
									entry.second = (short)selectedIndex;
									// Example for the channel commands: 506 splits into data[1] =
									// 5 and data[0] = 6, and showCommands later rebuilds it as 5 *
									// 100 + 6.
									if((device.getMainType() == 5 || device.getMainType() == 4) && 
										(selectedIndex == 17 || selectedIndex == 18 ||selectedIndex == 20 ||selectedIndex == 19 ||selectedIndex == 21)){
										// channel number is stored as hundreds and remainder bytes
										int nCh = msg.count;
										int nLH = nCh/100;
										int nLL = nCh%100;
										entry.data[1] = (byte)nLH;
										entry.data[0] = (byte)nLL;										
									}									
								}
								else if(msg.arg == 1)
								{
									NamedEntry mode = (NamedEntry)msg.obj;
									entry.first = (short)mode.value;
									entry.second = (short)selectedIndex;
								}
								else if(msg.arg == 2)
								{
									com.p2p.protocol.DeviceSettings ds = (com.p2p.protocol.DeviceSettings)msg.obj;
									entry.first = (short)ds.getZoneId();
									entry.second = (short)selectedIndex;
								}else 
									continue;
								
								params.add(entry);
							}
						}
						
						// The payload is one 12-byte header slot plus one 12-byte slot per entry,
						// e.g. three entries give 48 bytes; it relies on the header and each entry
						// serializing into at most 12 bytes.
						int blen = 12 * (1 + params.size());
						byte[] data = new byte[blen];
						com.p2p.protocol.VoiceCmdHeader cmd = new com.p2p.protocol.VoiceCmdHeader();
						cmd.deviceId = device.getId();
						cmd.cmdIndex = (short)selectedIndex;
						cmd.group = (byte)groupType;
						// count tells the receiver how many 12-byte entry slots follow the header;
						// the header index and group say which bucket they replace.
						cmd.count = (short)params.size();
						byte[] temp = cmd.toBytes();
						System.arraycopy(temp, 0, data, 0, temp.length);
						
						int pos = 12; 
						for(ShortHeader elem : params)
						{
							temp = elem.toBytes();
							System.arraycopy(temp, 0, data, pos, temp.length);
							pos += 0xc;
						}
						
						// Command 317 goes out on the shared connection; a negative return opens
						// IOS_Dialog and drops the listener, while success is confirmed only later
						// by the 318 reply shown in handler.
						if(ActivityLiveView_v3.cameraConnection.sendCommand(317, data, data.length) < 0)
						{
							startActivity(new Intent(IPCSettingVoiceEdit.this, IOS_Dialog.class));
							unregisterListener();
						}
				}
				});
				alertBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alertBuilder.create().show();
				
				break;
			case R.id.id_btn_delete:
				// Delete needs the device for its name in the prompt and for its id and address in
				// the removal.
				if(device == null) return;
				{
					StringBuffer sb = new StringBuffer();
					sb.append(getText(R.string.tips_del2)).append(" '").append(device.getName()).append("' ?");
					new AlertDialog.Builder(IPCSettingVoiceEdit.this)
					.setTitle(getText(R.string.tips_del1))
					.setMessage(sb.toString())
					.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The removal runs on a new thread after a one-second pause; because
							// it sits in the finally block, it also runs when the sleep throws.
							progressDialog = ProgressDialog.show(IPCSettingVoiceEdit.this, null, getString(R.string.device_deleting));
							new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										sleep(1*1000);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										boolean ret = true;
										byte[] data = new byte[8];
										Arrays.fill(data, (byte) 0);
										byte[] temp = ByteUtils.intToBytes(device.getId());
										byte[] mac = device.getAddress();
										// an all-zero prefix means the device is matched by id instead
										if(mac[0] == 0x00 && mac[1] == 0x00 && mac[2] == 0x00)
										{
											// Only the first frame with the same id is removed;
											// the break right after remove ends the for-each
											// before it iterates the changed list again.
											for(CommandFrame frame : ActivityMain.channelList)
											{
												if(frame.getId() == device.getId())
												{
													// The four bucket maps are emptied before the frame
													// leaves the list.
													frame.bucketsA.clear();
													frame.bucketsB.clear();
													frame.bucketsC.clear();
													frame.bucketsD.clear();
													ActivityMain.channelList.remove(frame);
													break;
												}
											}
										}
										else
										{
											// Otherwise every frame whose first three address
											// bytes match is removed, so several entries can go at
											// once; removing through the iterator keeps the loop
											// valid.
											for(Iterator<CommandFrame> iter = ActivityMain.channelList.iterator(); iter.hasNext(); )
											{
												CommandFrame frame = iter.next();
												byte[] mac2 = frame.getAddress();
												if(mac[0] == mac2[0] && mac[1] == mac2[1] && mac[2] == mac2[2])
												{
													frame.bucketsA.clear();
													frame.bucketsB.clear();
													frame.bucketsC.clear();
													frame.bucketsD.clear();
													iter.remove();
												}
											}
										}
										// The 8-byte payload holds the device id bytes at its
										// start followed by zeros.
										System.arraycopy(temp, 0, data, 0, temp.length);
										Log.i("IPCSettingSwitchEdit", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
										// Command 134 is the delete request; the result code is 1
										// when sendCommand returns zero or more and 0 when it is
										// negative, and the intent carries the device and the
										// action "delete" for the caller.
										ret = ActivityLiveView_v3.cameraConnection.sendCommand(134, data, data.length)<0?false:true;
										Intent intent2 = new Intent();
										intent2.putExtra("intent_smartdevice_object", device);
										intent2.putExtra("action", "delete");
										setResult(ret?1:0, intent2);
										progressDialog.dismiss();
										finish();
									}
								}
							}.start();
						}
					})
					.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
				}
				break;
			// The clicked box is checked, the others cleared and groupType set to its index; the
			// command list is then reloaded from the new group's bucket.
			case R.id.cb_grp1:
				group1Box.setChecked(true);
				group2Box.setChecked(false);
				group3Box.setChecked(false);
				group4Box.setChecked(false);
				groupType = 0;
				if(selectedIndex < 0) break;
				// selectedIndex already holds the command index rather than the list position, so
				// it is passed back unchanged for every main type.
				if(device.getMainType() == 0){
					showCommands(selectedIndex);
				}else{
					showCommands(selectedIndex);
				}
				break;
			case R.id.cb_grp2:
				group1Box.setChecked(false);
				group2Box.setChecked(true);
				group3Box.setChecked(false);
				group4Box.setChecked(false);
				groupType = 1;
				if(selectedIndex < 0) break;
				if(device.getMainType() == 0){
					showCommands(selectedIndex);
				}else{
					showCommands(selectedIndex);
				}
				break;
			case R.id.cb_grp3:
				group1Box.setChecked(false);
				group2Box.setChecked(false);
				group3Box.setChecked(true);
				group4Box.setChecked(false);
				groupType = 2;
				if(selectedIndex < 0) break;
				if(device.getMainType() == 0){
					showCommands(selectedIndex);
				}else{
					showCommands(selectedIndex);
				}
				break;

			case R.id.cb_grp4:
				group1Box.setChecked(false);
				group2Box.setChecked(false);
				group3Box.setChecked(false);
				group4Box.setChecked(true);
				groupType = 3;
				if(selectedIndex < 0) break;
				if(device.getMainType() == 0){
					showCommands(selectedIndex);
				}else{
					showCommands(selectedIndex);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Makes index the current command and rebuilds items for it: picks the bucket for groupType,
	 * chooses the target source by main type and index, then ticks each row whose id appears as
	 * first in a bucket entry. It returns early without refreshing the list when the bucket is
	 * missing or the index has no case; selectedIndex is updated even then, while items keep the
	 * previous command's rows.
	 */
	private void showCommands(int index)
	{
		List<ShortHeader> params = null;
		
		selectedIndex = index;
		Integer indexInteger = new Integer(selectedIndex);
		if(groupType == 0){
			params = device.bucketsA.get(indexInteger);
		}else if(groupType == 1){
			params = device.bucketsB.get(indexInteger);
		}else if(groupType == 2){
			params = device.bucketsC.get(indexInteger);
		}else if(groupType == 3){
			params = device.bucketsD.get(indexInteger);
		}
		if(params == null) return;

		// Each main type has its own numbering: type 0 handles 0 to 19, types 2 and 3 handle 1 to
		// 26, types 4 and 5 handle 1 to 23 and type 1 handles 1 to 14; any other main type returns
		// at once.
		if(device.getMainType() == 0){
			switch(selectedIndex)
			{
			case 0:{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index2 = 0;
					// index2 keeps counting across switches, outlets, colour lamps and lamps,
					// numbering the rows as one sequence over all four sources.
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							// Switch frames of kinds 0xbe, 0xbf and 0xc0 are left out of the
							// targets; the outlet loop applies the same filter, the lamp loops do
							// not.
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.colorLampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.colorLampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.lampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.lampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					// A row is ticked when any bucket entry's first equals the frame id; the inner
					// loop stops at the first match.
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			// Command 1 offers the same targets and matching as command 0.
			case 1: {
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index2 = 0;
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.colorLampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.colorLampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.lampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.lampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 2: /* fallthrough */
			case 3: /* fallthrough */
			case 4: /* fallthrough */
			case 5:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// dimmerItems are added only when airConditionerItems is non-empty, so with no
					// air conditioners the list stays empty even if dimmers exist.
					if(!ActivityLiveView_v3.cameraConnection.airConditionerItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.airConditionerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.dimmerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;

			case 6: /* fallthrough */
			case 7:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 6 and 7 target televisions, matched by frame id like the other
					// device lists.
					if(!ActivityLiveView_v3.cameraConnection.televisionItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.televisionItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			
			case 8: /* fallthrough */
			case 9:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 8 and 9 target fans.
					if(!ActivityLiveView_v3.cameraConnection.fanItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.fanItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;

			case 10: /* fallthrough */
			case 11: /* fallthrough */
			case 12:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 10 to 12 target curtains.
					if(!ActivityLiveView_v3.cameraConnection.curtainItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.curtainItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;

			case 13: /* fallthrough */
			case 14:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 13 and 14 target roll gates.
					if(!ActivityLiveView_v3.cameraConnection.rollGateItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.rollGateItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 15: /* fallthrough */
			// Commands 15 and 19 target scenes; their rows have arg 1 and are matched by the
			// scene's value instead of a frame id.
			case 19:
				{					
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!sceneItems.isEmpty())
					{
						int index3 = 0;
						for(NamedEntry elem : sceneItems)
						{
							Message3 msg = new Message3(index3, 1, elem);
							items.add(msg);
							index3++;
						}
					}
					
					for(Message3 msg: items)
					{
						NamedEntry scene = (NamedEntry)msg.obj;
						for(ShortHeader entry : params)
						{
							if((int)entry.first == scene.value)
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 16: /* fallthrough */
			case 17: /* fallthrough */
			// Commands 16 to 18 have no targets: items is emptied, so the list shows nothing and
			// Save returns early.
			case 18:
				{					
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
				}
				break;
			default:
				return;
			}
		}
		else if(device.getMainType() == 2 || device.getMainType() == 3){
			switch(selectedIndex)
			{
			case 1: /* fallthrough */
			case 2: /* fallthrough */
			case 3: /* fallthrough */
			case 4: /* fallthrough */
			case 5: /* fallthrough */
			// Commands 1 to 6 of types 2 and 3 have no targets, like 16 to 18 of type 0.
			case 6:
				{					
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
				}
				break;
			// Command 7 offers the scene list, matched by scene value.
			case 7:
				{					
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!sceneItems.isEmpty())
					{
						int index3 = 0;
						for(NamedEntry elem : sceneItems)
						{
							Message3 msg = new Message3(index3, 1, elem);
							items.add(msg);
							index3++;
						}
					}
					
					for(Message3 msg: items)
					{
						NamedEntry scene = (NamedEntry)msg.obj;
						for(ShortHeader entry : params)
						{
							if((int)entry.first == scene.value)
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 8: /* fallthrough */
			// Commands 8 and 9 use the same four lamp and switch sources as command 0 of type 0.
			case 9:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index2 = 0;
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.colorLampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.colorLampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.lampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.lampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 10: /* fallthrough */
			case 11:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index3 = 0;
					// Alarm zones come from alarmZones, and only those with model 33 are offered;
					// rows have arg 2 and match on zone id.
					List<com.p2p.protocol.DeviceSettings> modes = ActivityLiveView_v3.cameraConnection.alarmZones;
					for(com.p2p.protocol.DeviceSettings mode : modes)
					{
						if(mode.getModel() != 33) continue;

						Message3 msg = new Message3(index3, 2, mode);
						items.add(msg);
						++index3;
					}
					
					for(Message3 msg : items)
					{
						com.p2p.protocol.DeviceSettings mode = (com.p2p.protocol.DeviceSettings)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == mode.getZoneId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 12: /* fallthrough */
			case 13: /* fallthrough */
			case 14:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.windowItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.windowItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 15: /* fallthrough */
			case 16: /* fallthrough */
			case 17:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.curtainItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.curtainItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 18: /* fallthrough */
			case 19:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.airConditionerItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.airConditionerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.dimmerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
					
				}
				break;
			case 20: /* fallthrough */
			case 21:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.rollGateItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.rollGateItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 22: /* fallthrough */
			case 23:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.televisionItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.televisionItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 24: /* fallthrough */
			case 25:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 24 and 25 use only switches and outlets, with the same kind filter,
					// while 8 and 9 also add lamps.
					int index2 = 0;
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 26:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Command 26 targets valves.
					if(!ActivityLiveView_v3.cameraConnection.valveItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.valveItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
				
			default:
				return;
			}			
		}
		else if(device.getMainType() == 5 || device.getMainType() == 4)
		{
			switch(selectedIndex)
			{
			// For types 4 and 5, command 1 is the scene command.
			case 1:
				{					
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!sceneItems.isEmpty())
					{
						int index3 = 0;
						for(NamedEntry elem : sceneItems)
						{
							Message3 msg = new Message3(index3, 1, elem);
							items.add(msg);
							index3++;
						}
					}
					
					for(Message3 msg: items)
					{
						NamedEntry scene = (NamedEntry)msg.obj;
						for(ShortHeader entry : params)
						{
							if((int)entry.first == scene.value)
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 2: /* fallthrough */
			case 3:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index2 = 0;
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.colorLampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.colorLampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.lampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.lampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 4: /* fallthrough */
			case 5:/* fallthrough */
			case 6:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.curtainItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.curtainItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			
			case 7: /* fallthrough */
			case 8:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					// Commands 7 and 8 target projectors.
					if(!ActivityLiveView_v3.cameraConnection.projectorItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.projectorItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;

			case 9: /* fallthrough */
			case 10: /* fallthrough */
			case 11: /* fallthrough */
			case 12: /* fallthrough */
			case 13: /* fallthrough */
			case 14:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.airConditionerItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.airConditionerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.dimmerItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
			case 15: /* fallthrough */
			case 16:/* fallthrough */
			case 17:/* fallthrough */
			case 18:/* fallthrough */
			case 19:/* fallthrough */
			case 20:/* fallthrough */
			case 21:/* fallthrough */
			case 22:/* fallthrough */
			// Commands 15 to 23 target televisions; for 17 to 21 each row starts with a default
			// channel that a matching bucket entry overrides.
			case 23:
				{
					// default channel number for the commands that carry one
					int nChNum = 0;
					// Example: command 18 starts each row at 616; commands 15, 16, 22 and 23 keep
					// 0 and show no channel field.
					if(selectedIndex == 17 ){
						nChNum = 506;
					}else if(selectedIndex == 18 ){
						nChNum = 616;
					}else if(selectedIndex == 19 ){
						nChNum = 203;
					}else if(selectedIndex == 20 ){
						nChNum = 153;
					}else if(selectedIndex == 21 ){
						nChNum = 353;
					}
				
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}

					if(!ActivityLiveView_v3.cameraConnection.televisionItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.televisionItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							// Every television row gets the default first, so a row without a
							// bucket entry still shows that channel and saves it once ticked.
							msg.count = nChNum;
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								// A stored entry replaces the default by joining its two bytes:
								// data[1] 6 and data[0] 16 give 616; masking with 0xFF reads each
								// byte as 0 to 255.
								msg.count = (int)(entry.data[1]& 0xFF)*100 + (int)(entry.data[0]& 0xFF);
								Log.i("IPCSettingVoiceEdit","obj channel "+msg.count);
								break;
							}
						}
					}
				}
				break;
				
			
			default:
				return;
			}						
		}else if(device.getMainType() == 1){
			// Main type 1 handles commands 1 to 14, and 1 to 9 have no targets.
			switch(selectedIndex)
			{
			case 1: /* fallthrough */
			case 2: /* fallthrough */
			case 3: /* fallthrough */
			case 4: /* fallthrough */
			case 5: /* fallthrough */
			case 6: /* fallthrough */
			case 7: /* fallthrough */
			case 8: /* fallthrough */
			case 9:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
				}
				break;
			case 10: /* fallthrough */
			case 11:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					int index2 = 0;
					if(!ActivityLiveView_v3.cameraConnection.switchItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.switchItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.outletItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.outletItems)
						{
							if(frame.getKind() == 0xbe || frame.getKind() == 0xbf || frame.getKind() == 0xc0) continue;
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.colorLampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.colorLampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					if(!ActivityLiveView_v3.cameraConnection.lampItems.isEmpty())
					{
						for(CommandFrame frame : ActivityLiveView_v3.cameraConnection.lampItems)
						{
							Message3 entry = new Message3(index2, 0, frame);
							items.add(entry);
							++index2;
						}
					}
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
				
			case 12:/* fallthrough */
			case 13:/* fallthrough */
			case 14:
				{
					if(!items.isEmpty())
					{
						for(Message3 msg : items)
						{
						}
						items.clear();
					}
					
					if(!ActivityLiveView_v3.cameraConnection.curtainItems.isEmpty())
					{
						int index3 = 0;
						for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.curtainItems)
						{
							Message3 msg = new Message3(index3, 0, frame);
							items.add(msg);
							++index3;
						}
					}
					
					for(Message3 msg : items)
					{
						CommandFrame frame = (CommandFrame)msg.obj;
						for(ShortHeader entry : params)
						{							
							if((int)entry.first == frame.getId())
							{
								msg.timeout = true;
								break;
							}
						}
					}
				}
				break;
				
			default:
				return;
			}			
		}else{
			return;
		}
		
		// Reached only when a case ran, so the target list redraws from the rebuilt items.
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows items as the target list with a name, a tick box and, for the channel commands, a
	 * channel field; its listeners write straight into the shared Message3 rows that Save reads.
	 */
	private class ItemAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		private Context context;
		/**
		 * Row whose channel dialog is open, kept as a field so the dialog's OK handler can reach
		 * it.
		 */
		private Message3 editing = null;
		
		
		public ItemAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Positions past the end give null.
			if(position >= items.size()) return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Message3 msg = (Message3)getItem(position);
			ItemViewHolder holder = null;
			
			// Views are inflated once and recycled; the holder kept in the tag spares repeated
			// findViewById calls.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item2, null);
				holder = new ItemViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_enable);
				holder.channel = (TextView)convertView.findViewById(R.id.tv_channel);
				holder.channelTitle = (TextView)convertView.findViewById(R.id.tv_channel_title);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder)convertView.getTag();
			}
			
			// The channel field shows only for main types 4 and 5 with commands 17 to 21, the
			// range for which Save writes channel bytes; it is hidden otherwise because views are
			// recycled.
			if((device.getMainType() == 4 || device.getMainType() == 5) &&
				(selectedIndex == 17 || selectedIndex == 18 ||selectedIndex == 19 ||selectedIndex == 20 ||selectedIndex == 21)){	
				holder.channel.setVisibility(View.VISIBLE);
				holder.channelTitle.setVisibility(View.VISIBLE);
				CommandFrame frame = (CommandFrame)msg.obj;				
				holder.channel.setText(Integer.toString(msg.count));
			}else{
				holder.channel.setVisibility(View.GONE);
				holder.channelTitle.setVisibility(View.GONE);
			}
				
			// arg picks the cast and the name source: frame name, scene name or zone device name.
			if(msg.arg == 0)
			{
				CommandFrame frame = (CommandFrame)msg.obj;
				holder.name.setText(frame.getName());
			}
			else if(msg.arg == 1)
			{
				NamedEntry elem = (NamedEntry)msg.obj;
				holder.name.setText(elem.getName());
			}
			else if(msg.arg == 2)
			{
				com.p2p.protocol.DeviceSettings mode = (com.p2p.protocol.DeviceSettings)msg.obj;
				holder.name.setText(mode.getDeviceName());
			}
			
			// The tick box mirrors timeout, so recycled rows show each row's own state.
			if(msg.timeout)
			{
				holder.checkBox.setChecked(true);
			}
			else
			{
				holder.checkBox.setChecked(false);
			}
			// The tag carries flags, and the listener looks up the first row in items with the
			// same flags instead of using the position.
			holder.checkBox.setTag(msg.flags);
			holder.checkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CheckBox checkBox = (CheckBox)v;
					int code = (Integer)checkBox.getTag();
					Message3 msg = null;
					for(Iterator<Message3> iter = items.iterator(); iter.hasNext(); )
					{
						Message3 next = iter.next();
						if(next.flags == code)
						{
							msg = next;
							break;
						}
					}
					if(msg == null) return;
					msg.timeout = checkBox.isChecked();
					// a selected scene entry deselects all others
					if(msg.timeout && msg.arg == 1)
					{
						for(Message3 msg2 : items)
						{
							if(msg2.flags == code) continue;
							msg2.timeout = false;
						}
						// Refreshing redraws the other scene rows unticked; unticking needs no
						// refresh since the box already shows it.
						itemAdapter.notifyDataSetChanged();
					}
				}
			});
			holder.channel.setTag(msg.flags);
			holder.channel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextView channelView = (TextView)v;
					// A short 150 ms vibration acknowledges the tap before the dialog opens.
					ActivityMain.vibrator.vibrate(150);
					
					editing = null;
					int code = (Integer)channelView.getTag();
					
					for(Message3 msg : items)
					{
						if(msg.flags == code)
						{
							editing = msg;
							break;
						}	
					}
					
					if(editing == null) return;
					
					final EditText input = new EditText(context);
					// Only digits can be typed, so the value cannot be negative; an empty or too
					// long entry fails in parseInt.
					input.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
					input.setText(Integer.toString(editing.count));
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.txt_edit_channel);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setView(input);
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String inputString = input.getText().toString();
							try
							{
								// On a parse failure the dialog closes and count keeps its old
								// value; the new channel reaches the device only when Save runs
								// later.
								editing.count = Integer.parseInt(inputString);
							}
							catch(NumberFormatException e)
							{
								return;
							}
							notifyDataSetChanged();
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					builder.create().show();
				}
			});
			return convertView;
		}
		
		/**
		 * Holds the four row views found once per inflated row.
		 */
		public final class ItemViewHolder
		{
			public TextView name;
			public CheckBox checkBox;
			public TextView channelTitle;
			public TextView channel;			
		}
	}
	
	/**
	 * Shows the command labels for the device's main type and highlights the selected row; tapping
	 * a label calls showCommands with the command index.
	 */
	private class VoiceCmdAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater = null;
		/**
		 * Highlighted list position, separate from selectedIndex, which is one higher for main
		 * types other than 0.
		 */
		private int selected = -1;
		private int offset = 0;
		private int anchor = -1;
		private ViewHolder lastHolder = null;
		
		public VoiceCmdAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			// Each main type reads its own label array, the same pairing the save dialog uses;
			// other main types show no rows.
			if(device.getMainType() == 0){
				return voiceCmds.length;
			}else if(device.getMainType() == 3){
				return voiceCmds3.length;
			}else if(device.getMainType() == 2){
				return voiceCmds2.length;
			}else if(device.getMainType() == 4 || device.getMainType() == 5){
				return voiceCmds4.length;				
			}else if(device.getMainType() == 1){
				return wsCmds.length;
			}else{
				return 0;
			}
		}

		@Override
		public Object getItem(int position)
		{
			if(device.getMainType() == 0){
				if(position >= voiceCmds.length) return null;
				return voiceCmds[position];
			}else if(device.getMainType() == 3){
				if(position >= voiceCmds3.length) return null;
				return voiceCmds3[position];
			}else if(device.getMainType() == 2){
				if(position >= voiceCmds2.length) return null;
				return voiceCmds2[position];
			}else if(device.getMainType() == 4 || device.getMainType() == 5){
				if(position >= voiceCmds4.length) return null;
				return voiceCmds4[position];				
			}else if(device.getMainType() == 1){
				if(position >= wsCmds.length) return null;
				return wsCmds[position];
			}else{
				// Other main types get an Integer 0 here, but getCount gives them no rows.
				return 0;
			}
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String label = (String)getItem(position);
			ViewHolder vholder = null;
			
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item, null);
				vholder = new ViewHolder();
				vholder.name = (TextView)convertView.findViewById(R.id.tv_name);
				vholder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_enable);
				vholder.checkBox.setVisibility(View.INVISIBLE);
				convertView.setTag(vholder);
			}
			else
			{
				vholder = (ViewHolder)convertView.getTag();
			}
			
			vholder.name.setText(label);
			lastHolder = vholder;
			
			Log.i("IPCSettingVoiceEdit","position "+position);
			
			// The background is set on every bind because recycled views keep their old colour.
			if(position == selected)
				convertView.setBackgroundColor(getResources().getColor(R.color.def_blue_base));
			else
				convertView.setBackgroundColor(Color.TRANSPARENT);
			
			vholder.name.setTag(position);
			vholder.name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Type 0 command indices equal list positions; other types number commands
					// from 1, so position 0 becomes command 1.
					int index = (Integer)v.getTag();
					selected = index;
					if(device.getMainType() == 0){
						showCommands(index);
					}else{
						showCommands(index+1);
					}
					// Redraws so the highlight moves to the tapped row.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		public final class ViewHolder
		{
			public TextView name;
			public CheckBox checkBox;
		}
	}
	
	/**
	 * Adds this activity to the connection's listeners so onResponse receives replies; skipped
	 * when there is no connection.
	 */
	protected void registerListener() 
	{
		if(ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	protected void unregisterListener()
	{
		if(ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	/**
	 * Called by the connection; packs the type, object and data bytes into a handler message so
	 * handleMessage deals with the reply.
	 */
	@Override
	public void onResponse(int type, Object object, byte[] data)
	{
		Message message = handler.obtainMessage();
		message.what = type;
		message.obj = object;
		if(data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}
	
	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread,
	 * where dialogs and activities can be started.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = null;
			if(bundle != null)
			{
				data = bundle.getByteArray("data");
			}
			
			// Type 101 opens IOS_Dialog and stops listening, the same response as a failed send.
			if(msg.what == 101)
			{
				startActivity(new Intent(IPCSettingVoiceEdit.this, IOS_Dialog.class));
				unregisterListener();
			}
			else if(msg.what == 318)
			{
				// A 318 reply of at least 8 bytes is read as a Header at offset 0; id 0 reports
				// the store as successful and any other id as failed.
				if(data != null && data.length >= 8)
				{
					Header header = new Header(data, 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit.this);
					builder.setMessage(header.id == 0?R.string.Store_Success:R.string.Store_Failed);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					builder.show();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Finds the device by the intent_device_id extra among the connection's voiceControlItems;
	 * device stays null when the extra is missing (default -1) or no frame has that id, and most
	 * later code reads device without checking.
	 */
	protected void loadDevice()
	{
		device = null;
		
		int deviceId = getIntent().getIntExtra("intent_device_id", -1);
		if(deviceId < 0) return;
		
		List<CommandFrame> sources = ActivityLiveView_v3.cameraConnection.voiceControlItems;
		for(CommandFrame frame : sources)
		{
			if(frame.getId() == deviceId)
			{
				device = frame;
				break;
			}
		}
	}
	
	/**
	 * Binds the buttons and group boxes to clickListener, sets which groups are offered for the
	 * device, then attaches both adapters.
	 */
	protected void initViews()
	{
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);
		
		voiceList = (ListView)findViewById(R.id.voice_item);
		cmdList = (ListView)findViewById(R.id.cmd_item);
		
		closeButton = (Button)findViewById(R.id.id_btn_close);
		closeButton.setOnClickListener(clickListener);
		saveButton = (Button)findViewById(R.id.id_btn_save);
		saveButton.setOnClickListener(clickListener);
		deleteButton = (Button)findViewById(R.id.id_btn_delete);
		deleteButton.setOnClickListener(clickListener);
		
		group1Box = (CheckBox)findViewById(R.id.cb_grp1);
		group1Box.setOnClickListener(clickListener);
		group2Box = (CheckBox)findViewById(R.id.cb_grp2);
		group2Box.setOnClickListener(clickListener);
		group3Box = (CheckBox)findViewById(R.id.cb_grp3);
		group3Box.setOnClickListener(clickListener);
		group4Box = (CheckBox)findViewById(R.id.cb_grp4);
		group4Box.setOnClickListener(clickListener);

		if(device != null)
		{
			// Kind 35, and kind 37 with main type 0 or 1, have a single group: group 1 is checked
			// and locked, the others hidden, and groupType stays 0.
			if(device.getKind() == 35 || ((device.getKind() == 37) && device.getMainType() == 0) || ((device.getKind() == 37) && device.getMainType() == 1)){
				group1Box.setChecked(true);
				group2Box.setChecked(false);
				group3Box.setChecked(false);
				group4Box.setChecked(false);
				group1Box.setEnabled(false);

				group2Box.setVisibility(View.INVISIBLE);
				group3Box.setVisibility(View.INVISIBLE);
				group4Box.setVisibility(View.INVISIBLE);
			}else if((device.getKind() == 37) && (device.getMainType() == 2 || device.getMainType() == 5)){
				group1Box.setVisibility(View.GONE);
				group2Box.setVisibility(View.GONE);
				group3Box.setVisibility(View.GONE);
				group4Box.setVisibility(View.GONE);

				// show the groups whose bit is set and check the first of them
				byte flags = device.getSubFlags();
				boolean flag = false;
				for(int i=0; i<4; i++)
				{
					if(((1<<i)&flags) !=0  )
					{
						// The first set bit becomes groupType and its box is checked; e.g. flags
						// 0b0110 show groups 2 and 3, check group 2 and set groupType to 1.
						if(!flag) groupType = i;
						if(i == 0)
						{
							group1Box.setVisibility(View.VISIBLE);
							
							if(flag)
								group1Box.setChecked(false);
							else
								group1Box.setChecked(true);
							
							flag = true;
						}
						else if(i == 1)
						{
							group2Box.setVisibility(View.VISIBLE);
							
							if(flag)
								group2Box.setChecked(false);
							else
								group2Box.setChecked(true);
															
							flag = true;
						}
						else if(i == 2)
						{
							group3Box.setVisibility(View.VISIBLE);
							
							if(flag)
								group3Box.setChecked(false);
							else
								group3Box.setChecked(true);
							
							flag = true;
						}
						else if(i == 3)
						{
							group4Box.setVisibility(View.VISIBLE);
							
							if(flag)
								group4Box.setChecked(false);
							else
								group4Box.setChecked(true);
							
							flag = true;
						}
					}
				}
			}
		}
		
		// Adapters are attached last because their getCount and getView read device and the label
		// arrays.
		voiceCmdAdapter = null;
		voiceCmdAdapter = new VoiceCmdAdapter(IPCSettingVoiceEdit.this);
		voiceList.setAdapter(voiceCmdAdapter);
		
		itemAdapter = null;
		itemAdapter = new ItemAdapter(this);
		cmdList.setAdapter(itemAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_voice_recog3);
		
		// The label arrays must be loaded before initViews attaches the adapters, since getCount
		// reads them.
		voiceCmds = getResources().getStringArray(R.array.VOICE_CMD_ARRAY);
		voiceCmds2 = getResources().getStringArray(R.array.VOICE_CMD_ARRAY2);
		voiceCmds3 = getResources().getStringArray(R.array.VOICE_CMD_ARRAY3);
		voiceCmds4 = getResources().getStringArray(R.array.VOICE_CMD_ARRAY4);
		wsCmds = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY);
		sceneModes = getResources().getStringArray(R.array.scene_mode_item);
		
		// loadDevice must run before initViews, which reads device to set up the group boxes.
		loadDevice();
		initViews();
		
		items.clear();
		// No command is selected at start, so the target list is empty until a label is tapped.
		selectedIndex = -1;
		
		// Scene names from the connection replace the labels at positions 8 to 11 for scene dev
		// ids 1, 2, 5 and 6; other ids are ignored, and sceneModes needs at least 12 entries.
		for(int i=0; i < ActivityLiveView_v3.cameraConnection.scenes.size(); i++)
		{
			Scene scene = ActivityLiveView_v3.cameraConnection.scenes.get(i);
			int devId = scene.getDevId();
			if(devId == 1)
			{
				sceneModes[8] = scene.getName();
			}
			else if(devId == 2)
			{
				sceneModes[9] = scene.getName();
			}
			else if(devId == 5)
			{
				sceneModes[10] = scene.getName();
			}
			else if(devId == 6)
			{
				sceneModes[11] = scene.getName();
			}
		}
		
		if(!sceneItems.isEmpty())
		{
			for(NamedEntry elem : sceneItems)
			{
			}
			sceneItems.clear();
		}
		
		// Each index that toCommandCode maps becomes a NamedEntry built from the index and its
		// code and named with its label; indices it does not map are skipped.
		for(int i=0; i<sceneModes.length; i++)
		{
			int type = toCommandCode(i);
			if(type == -1) continue;
			
			{
				NamedEntry elem = new NamedEntry(i, type);
				elem.setName(sceneModes[i]);
				sceneItems.add(elem);
			}
		}
		// Listening starts only after the views and scene list exist, since replies can open
		// dialogs on this activity.
		registerListener();
	}
	
	/**
	 * Stops listening when the activity is destroyed, which covers exits other than the close and
	 * back buttons.
	 */
	@Override
	protected void onDestroy()
	{
		unregisterListener();
		super.onDestroy();
	}
}
