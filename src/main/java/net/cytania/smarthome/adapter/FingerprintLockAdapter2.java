/*
 * Shows the hub's fingerprint-lock devices as list rows and turns taps on each row into
 * confirmation dialogs and hub commands. The lock devices are the alarm zones whose model is 33.
 * getCount and getItem filter hub.alarmZones by model, so row i is the i-th model-33 zone in list
 * order. getView binds a row and tags its controls with the zone id; at click time each listener
 * looks the zone up again in hub.alarmZones, checks liveView.hasPrivilege, and sends a serialized
 * protocol object through hub.sendCommand. Dialog callbacks read shared fields (selectedItem,
 * selectedId, audioIndex, extSoundId, selectedChoice), so they act on whatever the most recent
 * click stored.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.AccountInfo;
import com.p2p.protocol.ChannelInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;
import com.p2p.protocol.ResponseCode;
import com.p2p.protocol.ScheduleRule;
import com.p2p.protocol.SecurityInfo;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

public class FingerprintLockAdapter2 extends BaseAdapter  {

	private LayoutInflater inflater=null;
	private CameraConnection  hub=null;
	private Context context;
	/**
	 * Static, so it is shared by every instance of this adapter; each click handler clears it and
	 * sets it again, and the dialog callbacks read it later when a button is pressed.
	 */
	public static DeviceSettings selectedItem;
	private ActivityLiveView_v3 liveView;
	/**
	 * Set by the lock, unlock and master-PIN handlers from the row's R.id.lock_dev_id tag, and
	 * read again when their dialog's OK is pressed.
	 */
	private int selectedId =0;  //id of the lock being operated
	/**
	 * Preselected clip in the external-sound dialog, overwritten by the user's choice and sent as
	 * arg1, truncated to a byte.
	 */
	private int audioIndex =0; //audio clip index for the device
	/**
	 * Zone id of the first model-34 zone found in hub.alarmZones; reset to 0 on every
	 * external-sound click before the search.
	 */
	private int extSoundId =0; //id of the first external sound device
	
	/**
	 * Labels for the scene dialog, reloaded on each scene click; entries 9 to 12 are replaced by
	 * the hub's scene names, so the array resource needs at least 13 entries.
	 */
	private	 String[] sceneItems=null;
	/**
	 * Position chosen in the scene dialog; it starts at the zone's current position so that
	 * pressing OK without a change can be detected.
	 */
	private int selectedChoice=-1;
	
	public FingerprintLockAdapter2( Context context, ActivityLiveView_v3 liveView,
			CameraConnection hub) {
		this.context=context;
		this.liveView=liveView;
		this.hub = hub;
		//infactor for xml
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Maps a position in the scene dialog list to the device's preset mode and is the inverse of
	 * modeToSceneIndex for positions 1 to 12. Position 0 gives index-1 = -1, which falls to
	 * default and returns -1, as does any position above 12. Example: position 5 becomes case 4
	 * and returns mode 0.
	 */
	public  int sceneToMode(int index){
		  switch(index-1){
		     case 0: return 3;        //mode= 3; index = 1
		     case 1: return 4;        //mode= 4; index = 2
		     case 2: return 10;       //mode=10; index = 3
		     case 3: return 11;       //mode=11; index = 4
	         case 4: return 0;        //mode= 0; index = 5
		     case 5: return 7;        //mode= 7; index = 6
		     case 6: return 8;        //mode= 8; index = 7
		     case 7: return 9;        //mode= 9; index = 8
 	         case 8: return 1;        //mode= 1; index = 9
		     case 9: return 2;        //mode= 2; index =10
		     case 10:return 5;        //mode= 5; index =11
		     case 11:return 6;        //mode= 6; index =12
		     default:
		    	 break;
		   }	   
		  
		return -1;
	}
	
    /**
     * Maps a preset mode to its position in the scene dialog list: -1 goes to position 0, and
     * modes 0 to 11 go to positions 1 to 12. Any other mode returns -1, which setSingleChoiceItems
     * takes as no item checked. Example: mode 7 returns 6, and sceneToMode(6) gives 7 back.
     */
    public int modeToSceneIndex(int mode) {
		  switch(mode){  
		     case -1:  return 0 ;                        //mode=-1; index = 0
		     case 0:   return 5 ;                        //mode= 0; index = 5
		     case 1:   return 9 ;                        //mode= 1; index = 9
		     case 2:   return 10;                        //mode= 2; index =10
		     case 3:   return 1 ;                        //mode= 3; index = 1
		     case 4:   return 2 ;                        //mode= 4; index = 2
		     case 5:   return 11;                        //mode= 5; index =11
		     case 6:   return 12;                        //mode= 6; index =12
		     case 7:   return 6 ;                        //mode= 7; index = 6
		     case 8:   return 7 ;                        //mode= 8; index = 7
		     case 9:   return 8 ;                        //mode= 9; index = 8
	         case 10:  return 3 ;                        //mode=10; index = 3
		     case 11: return 4 ;                         //mode=11; index = 4
		     default:
		    	 break;
		   }	   
		  	   
		return -1;
	} 
	
	/**
	 * Counts the model-33 zones by walking the whole zone list on each call, and returns 0 while
	 * no hub is set.
	 */
	public int getCount() {
		if(hub==null)
			return 0;
		int i=0;
   		for (DeviceSettings item : hub.alarmZones) {
   			if (item.getModel()==33)
   				i++;
   		}
	   return i;
	}

	/**
	 * Walks hub.alarmZones, counting only model-33 entries, and returns the entry whose rank
	 * equals position. It returns null if there is no hub or position is past the last lock.
	 * Example: zones of models 33, 34, 33 with position 1 return the third zone.
	 */
	public Object getItem(int position) {
		if(hub==null)
			return null;
		int i=0;
		for( DeviceSettings item: hub.alarmZones){
			if(item.getModel()==33){
				if(position==i)
				    return item;
				i++;				
			}
		}
		
		return null;
	}

	/**
	 * Every row reports id 0; rows are told apart by the zone id stored in their view tags, not by
	 * this value.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a row only when there is no recycled view, and caches its children in a ViewHolder
	 * kept as the view's tag. Every visible field and visibility is set again on each call because
	 * a recycled view still shows the previous row. item comes from getItem and is used without a
	 * null check, so position must be below getCount.
	 */
	@TargetApi(16)
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		DeviceSettings item = (DeviceSettings)getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.liveview_fingerprint_lock_item, null);
			holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.signal = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			holder.lockButton=(ImageView) convertView.findViewById(R.id.item_lock);
			holder.unlockButton=(ImageView) convertView.findViewById(R.id.item_unlock);
			holder.masterPin = (TextView) convertView.findViewById(R.id.item_icon_master_pin);
			holder.masterPin.setTypeface(ActivityMain.cytaniaTypeface);
			holder.userPin   = (TextView) convertView.findViewById(R.id.item_icon_user_pin);
			holder.userPin.setTypeface(ActivityMain.cytaniaTypeface);
			holder.armCheck  = (CheckBox) convertView.findViewById(R.id.item_check_arm);
			holder.audioCheck= (CheckBox) convertView.findViewById(R.id.item_check_audio);
			holder.scene     = (TextView) convertView.findViewById(R.id.item_icon_scene);
			holder.scene.setTypeface(ActivityMain.cytaniaTypeface);
			holder.extSound  = (TextView) convertView.findViewById(R.id.item_icon_ext_sound);
			holder.extSound.setTypeface(ActivityMain.cytaniaTypeface);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		   
		holder.name.setText(item.getDeviceName());
		
		 // alarmOutput is shown as a signal level: 0 to 3 pick the matching strength icons, and
		 // any other value shows the full icon.
		 switch(item.alarmOutput)
		 {
		  case 0: holder.signal.setImageResource(R.drawable.wifi_00);break;
		  case 1: holder.signal.setImageResource(R.drawable.wifi_20);break;
		  case 2: holder.signal.setImageResource(R.drawable.wifi_40);break;
		  case 3: holder.signal.setImageResource(R.drawable.wifi_80);break;
		  default:holder.signal.setImageResource(R.drawable.wifi_full);break;
		  }
		
		holder.armCheck.setEnabled(true);
		// Armed means motionDetect is nonzero, while audio counts as on only when playbackMode is
		// exactly 1.
		holder.armCheck.setChecked(item.motionDetect!=0? true:false);
		holder.audioCheck.setChecked(item.playbackMode==1? true:false);
		// Listeners read the zone id from these tags instead of holding the bound item, so a
		// recycled row acts on the zone it currently shows. The lock, unlock and PIN views use the
		// keyed tag R.id.lock_dev_id.
		holder.armCheck.setTag(item.getZoneId());
		holder.audioCheck.setTag(item.getZoneId());
		holder.extSound.setTag(item.getZoneId());
		
		holder.lockButton.setTag(R.id.lock_dev_id,item.getZoneId());	
		holder.unlockButton.setTag(R.id.lock_dev_id,item.getZoneId());
		holder.masterPin.setTag(R.id.lock_dev_id, item.getZoneId());
		holder.userPin.setTag(R.id.lock_dev_id, item.getZoneId());		
				
		// recordMode 1 shows master and user PIN buttons. recordMode 10 relabels them as add and
		// delete PIN and hides the lock button with INVISIBLE, which keeps its space. Any other
		// mode removes both PIN buttons with GONE. Every branch sets all three visibilities so
		// that recycled rows don't keep an earlier state.
		if(item.recordMode == 1){
			holder.masterPin.setVisibility(View.VISIBLE);
			holder.masterPin.setText(R.string.ifont_fprtlck_master_pin);
			holder.userPin.setVisibility(View.VISIBLE);
			holder.userPin.setText(R.string.ifont_fprtlck_user_pin);
			holder.lockButton.setVisibility(View.VISIBLE);
		}
		else if (item.recordMode == 10) {
			holder.masterPin.setVisibility(View.VISIBLE);
			holder.masterPin.setText(R.string.ifont_fprtlck_add_pin);
			holder.userPin.setVisibility(View.VISIBLE);
			holder.userPin.setText(R.string.ifont_fprtlck_del_pin);
			holder.lockButton.setVisibility(View.INVISIBLE);
		} 	
		else{
			holder.masterPin.setVisibility(View.GONE);
			holder.userPin.setVisibility(View.GONE);	
			holder.lockButton.setVisibility(View.VISIBLE);
		}
		// Control port 1 shows the locked icon; any other value shows the unlocked icon.
		if(item.getControlPort()==1)
			holder.icon.setText(R.string.ifont_lock_locked);
		else
		    holder.icon.setText(R.string.ifont_lock_unlocked);		
		
		holder.scene.setTag(item.getZoneId());
		 // Preset modes -1 to 11 each pick a scene icon; other values leave the view's existing
		 // text in place.
		 switch(item.getPresetIndex())
		 {
		   case -1: holder.scene.setText(R.string.ifont_lv_sce_unset); break;
		   case 0:  holder.scene.setText(R.string.ifont_lv_sce_home);  break;
		   case 1:  holder.scene.setText(R.string.ifont_lv_sce_cust1); break;
		   case 2:  holder.scene.setText(R.string.ifont_lv_sce_cust2); break;
		   case 3:  holder.scene.setText(R.string.ifont_lv_alarm_arm_out); break;
		   case 4:  holder.scene.setText(R.string.ifont_lv_alarm_disarm);  break;	
		   case 5:  holder.scene.setText(R.string.ifont_lv_sce_cust3); break;	
		   case 6:  holder.scene.setText(R.string.ifont_lv_sce_cust4); break;	
		   case 7:  holder.scene.setText(R.string.ifont_lv_sce_out);   break;	
		   case 8:  holder.scene.setText(R.string.ifont_lv_sce_sleep); break;	
		   case 9:  holder.scene.setText(R.string.ifont_lv_sce_getup); break;	
		   case 10: holder.scene.setText(R.string.ifont_lv_sce_allon); break;	
		   case 11: holder.scene.setText(R.string.ifont_lv_sce_alloff);break;		  	   		                              
		  }
		 
		 // Scene selection needs privilege level 1, while arming, audio, lock and unlock need
		 // level 2.
		 holder.scene.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
		
					int item_id  = (Integer) v.getTag();	
					int index;
					
					selectedItem=null;
					if(hub==null)
						return;
					if(liveView.hasPrivilege(hub, 1) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
					}	
					// The zone is found again by id at click time; if it is no longer in the list,
					// nothing is shown.
					for(DeviceSettings item: hub.alarmZones){
						if(item.getZoneId()==item_id){							
							selectedItem=item;
							Log.i("ListAdapter_Alarm","item_icon_scene zoneId "+item_id);
							break;
						}
					}

					if(selectedItem==null)
						return;
					
					sceneItems = context.getResources().getStringArray(R.array.scene_mode_item_2);
					// Scenes whose device id is 1, 2, 5 or 6 rename list positions 9 to 12. Those
					// positions are the ones modeToSceneIndex gives for modes 1, 2, 5 and 6.
					for (index=0; index < hub.scenes.size(); index++) 
					{
					    Scene scene = hub.scenes.get(index);
					    switch(scene.getDevId())
					    {
					      case 0x01: sceneItems[9] =scene.getName(); break;
					      case 0x02: sceneItems[10]=scene.getName(); break;
					      case 0x05: sceneItems[11]=scene.getName(); break;
					      case 0x06: sceneItems[12]=scene.getName(); break;
					      default: break;
					    }
					}


					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_scene_select));

					// The current mode's position is both the checked item and the starting
					// selectedChoice.
					index = modeToSceneIndex(selectedItem.getPresetIndex());
					selectedChoice = index;
					builder.setSingleChoiceItems(sceneItems, index, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {										
									selectedChoice = (byte) which;
								}
							});

					// The confirm action sits on the negative button and the cancel action on the
					// positive one; the labels, not the slots, tell the user which is which.
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									System.out.println("AlertDialog scene index ="+selectedChoice);
									// Sends nothing if the choice equals the current position.
									// Otherwise it stores the mapped mode, redraws the list and
									// sends the whole settings object with command 205. Example:
									// choosing position 6 stores mode 7.
									int index = modeToSceneIndex(selectedItem.getPresetIndex());
									if(selectedChoice==index )
										return;
									selectedItem.setPresetIndex(sceneToMode(selectedChoice));
									 System.out.println("AlertDialog set scene mode "+selectedItem.getPresetIndex());									 
									notifyDataSetChanged();
						
                                    byte [] buffer = selectedItem.toBytes();
                                    hub.sendCommand(205,buffer,buffer.length);

								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					
					AlertDialog dlg = builder.create();			
					dlg.show();
				}
			});
		 		 
		 // Needs privilege 2. When onClick fires the checkbox has already toggled, so isChecked
		 // gives the new state, which is written into motionDetect and sent as a ChannelInfo with
		 // command 268.
		 holder.armCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox  checkBox  = (CheckBox)v;
					int zoneId=(Integer) checkBox.getTag();
					
					// The vibration happens before the hub and privilege checks, so a refused tap
					// still vibrates.
					ActivityMain.vibrator.vibrate(150);

					if(hub==null)
						return;
					if(liveView.hasPrivilege(hub, 2) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
					}		
					
					for(DeviceSettings item: hub.alarmZones){
						
						if(item.getZoneId()!= zoneId)
							continue;
						
						item.motionDetect = checkBox.isChecked()? (byte)1: 0;
											
						ChannelInfo alarm = new ChannelInfo();
						alarm.channel=item.getZoneId();
						// Flag 0 here and flag 1 in the audio handler let both checkboxes share
						// command 268; type carries the new 0 or 1 state.
						alarm.flag=0;
						alarm.type=item.motionDetect;
						
						// Turning arming on also calls setOptionsEnabled(0) on the zone; turning
						// it off leaves the options as they are.
						if(item.motionDetect==1)
							item.setOptionsEnabled(0);
						
						Log.i("ListAdapter_FPRTLock","item_arm_state zoneId "+zoneId +" arm "+alarm.type);
				 		byte []buffer = alarm.toBytes();
				 		hub.sendCommand(268, buffer, buffer.length);
				 		break;
					}	
				}				 	
						
			});
		 
		 
		 // Same pattern as arming: the new checkbox state goes into playbackMode and is sent with
		 // flag 1 on command 268.
		 holder.audioCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox  checkBox  = (CheckBox)v;
					int zoneId=(Integer) checkBox.getTag();
					
					ActivityMain.vibrator.vibrate(150);

					if(hub==null)
						return;
					if(liveView.hasPrivilege(hub, 2) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
					}		
					
					for(DeviceSettings item: hub.alarmZones){
						
						if(item.getZoneId()!= zoneId)
							continue;
						
						item.playbackMode=checkBox.isChecked()? (byte)1: 0;
										
						ChannelInfo alarm = new ChannelInfo();
						alarm.channel=item.getZoneId();
						alarm.flag=1;
						alarm.type=item.playbackMode;
						
						Log.i("ListAdapter_FPRTLock","item_arm_sound zoneId "+zoneId +" sound "+alarm.type);
				 		byte []buffer = alarm.toBytes();
				 		hub.sendCommand(268, buffer, buffer.length);
				 		break;
					}	
				}				 	
						
			});
		 
		
		 // Needs privilege 1 and at least one model-34 zone; the first such zone in list order
		 // becomes the target, and if there is none only an error message is shown.
		 holder.extSound.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					
					int item_id  = (Integer) v.getTag();
					
					extSoundId = 0;
					
					ActivityMain.vibrator.vibrate(150);

					if(hub==null)
						return;
					if(liveView.hasPrivilege(hub, 1) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
					}	
											
					boolean find_ext_sound=false;
					for( DeviceSettings item: hub.alarmZones){
						if(item.getModel()==34){
							 extSoundId=item.getZoneId();
							 find_ext_sound=true;
							 break;
						}
					}
					if(find_ext_sound==false)
					{
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(context);
						builder.setMessage(R.string.set_sound_err_no_ext_sound);
						builder.setNeutralButton(
								context.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						builder.show();
							
						return;						
					}

					selectedItem=null;				
					for(DeviceSettings item: hub.alarmZones){
						if(item.getZoneId() == item_id){
							selectedItem=item;
							break;
						}	
					}
					
				
					if(selectedItem==null)
						return;
					
					// The stored channel is preselected as the clip only when it is nonzero and
					// ddnsMode matches the external sound zone just found; otherwise item 0 is
					// checked. Example: channel 3 with ddnsMode equal to extSoundId preselects
					// item 3.
					audioIndex=0;
					if(selectedItem.getChannel()!=0){
					 if(selectedItem.ddnsMode!=0){
						if(selectedItem.ddnsMode==extSoundId)
						   audioIndex=selectedItem.getChannel();
					 }
					}
					
					String[] audioItems = context.getResources().getStringArray(R.array.audio_clip_group2);                                                    
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.txt_audio_select));
					builder.setSingleChoiceItems(audioItems, audioIndex, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {										
									audioIndex=(byte)which;			
								}
							});
					
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Command 301 carries the lock's zone id, the external sound
									// zone id and the chosen clip index.
									ResponseCode code = new ResponseCode();							
									code.id   =selectedItem.getZoneId();
									code.value =extSoundId;
									code.arg1 = (byte)audioIndex;		
									byte []buffer = code.toBytes();
									hub.sendCommand(301, buffer, buffer.length);
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				
								}
							});
					
					AlertDialog dlg = builder.create();			
					dlg.show();	
				}
				
		 });
		

		 // Needs privilege 2 and a zone that is still model 33; after confirmation it sends a
		 // SecurityInfo with type 1 on command 154.
		 holder.lockButton.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {
				
				 selectedId  = (Integer) v.getTag(R.id.lock_dev_id);	
				 selectedItem=null;
				 
				 ActivityMain.vibrator.vibrate(150);

				 
				 if(hub==null)
					 return;
				 if(liveView.hasPrivilege(hub, 2) == false ) {
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				 }	
											
				 for(DeviceSettings item: hub.alarmZones){
						if(item.getZoneId() == selectedId){
							selectedItem=item;
							break;
						}
				 }
				
				 if(selectedItem==null)
					 return; 
				 
				 if(selectedItem.getModel()!=33)
					 return; 
								 

				 AlertDialog.Builder builder;
				 builder = new AlertDialog.Builder(context); 	 
				 builder.setMessage(R.string.txt_lock_lock_confirm);
				 builder.setNegativeButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								byte [] buffer;
								SecurityInfo alarm = new SecurityInfo();
								// Reads selectedId when OK is pressed, which is the id stored by
								// the most recent lock, unlock or master-PIN click.
								alarm.id   = selectedId; 
								alarm.type = 1;    //1-lock 2-unlock
								alarm.arg1 = 1;
								buffer = alarm.toBytes();
								hub.sendCommand(154, buffer, buffer.length);
							}
						});
				 builder.setPositiveButton(R.string.btn_cancel,
				 		new DialogInterface.OnClickListener() {
				 			public void onClick(DialogInterface dialog, int which) {
				 		}
				 });

				 AlertDialog dlg = builder.create();
				 dlg.show();				
			 }			    
		});
		


		 // Same checks as locking. On confirmation a recordMode-10 lock gets an AccountInfo with
		 // kind 0 on command 332, and any other lock gets a SecurityInfo with type 2 on command
		 // 154.
		 holder.unlockButton.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {				
				 
				 selectedId  = (Integer) v.getTag(R.id.lock_dev_id);	
				 selectedItem=null;						 
				 
				 ActivityMain.vibrator.vibrate(150);

				 if(hub==null)
					 return;
				 if(liveView.hasPrivilege(hub, 2) == false ) {
					 DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					 return;
				 }				
											
				 for(DeviceSettings item: hub.alarmZones){
						if(item.getZoneId() == selectedId){
							selectedItem=item;
							break;
						}	
				 }

				
				 if(selectedItem==null)
					 return;				 
				 if(selectedItem.getModel()!=33)
					 return;

							 
				 AlertDialog.Builder builder;
				 builder = new AlertDialog.Builder(context); 	
				 builder.setMessage(R.string.txt_lock_unlock_confirm);

				 builder.setNegativeButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								byte [] buffer;
								if(selectedItem.recordMode == 10){
									AccountInfo alarm = new AccountInfo();
									alarm.serial= selectedId;
									alarm.kind=0;	
									buffer = alarm.toBytes();
									hub.sendCommand(332, buffer, buffer.length);
								}
								else
								{	 
									SecurityInfo alarm = new SecurityInfo();
									alarm.id   = selectedId;
									alarm.type = 2;    //1-lock 2-unlock
									alarm.arg1 = 1;
									buffer = alarm.toBytes();
									hub.sendCommand(154, buffer, buffer.length);
					
								}
							}
						});
				 builder.setPositiveButton(R.string.btn_cancel,
					 	new DialogInterface.OnClickListener() {
					 		public void onClick(DialogInterface dialog, int which) {
					 		}
				 });

				 AlertDialog dlg = builder.create();
				 dlg.show();
				 
			 }			    
			});
		
		 
		 
		 
		 
		 // Needs privilege 1 and a model-33 zone. recordMode 10 asks for a number for a temporary
		 // PIN request; any other mode asks for the master PIN to verify.
		 holder.masterPin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				 selectedId  = (Integer) v.getTag(R.id.lock_dev_id);	
				 selectedItem=null;
				 
				 ActivityMain.vibrator.vibrate(150);
				
				 if(hub==null)
					 return;
				 if(liveView.hasPrivilege(hub, 1) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
				 }	
								
				 for(DeviceSettings item: hub.alarmZones){
					 if(item.getZoneId() == selectedId){
							selectedItem=item;
							break;
					 }	
				 }				
				
				 if(selectedItem==null)
					 return;				 
				 if(selectedItem.getModel()!=33)
					 return;
							
				 
				 if(selectedItem.recordMode == 10){
                     View myview= LayoutInflater.from(context).inflate(R.layout.lock_tmp_pass_req,null);
                     final EditText  timeInput =  (EditText) myview.findViewById(R.id.et_pass_time); 
                     AlertDialog.Builder builder = new AlertDialog.Builder(context);
                     builder.setTitle(R.string.txt_htlock_request_pin);
                     builder.setView(myview);	
                     builder.setIcon(android.R.drawable.ic_dialog_info);
                     builder.setNegativeButton(context.getText(R.string.btn_ok),
                 		new DialogInterface.OnClickListener() {
                 			public void onClick(DialogInterface dialog, int which) {
                 				
						        byte [] buffer;
								AccountInfo alarm = new AccountInfo();
								alarm.serial= selectedId;
								alarm.kind=1;
                				// Empty or non-numeric input fails parseInt and returns without
                				// sending, and the dialog still closes. A valid number is sent as
                				// count with kind 1 on command 332.
                				try {
                					alarm.count=Integer.parseInt(timeInput.getText().toString());
                				} catch (NumberFormatException e) {
                					return;
                				}
								buffer = alarm.toBytes();
								hub.sendCommand(332, buffer, buffer.length);																   

                			}
                 	     });
					         builder.setPositiveButton(R.string.btn_cancel,
					                 	new DialogInterface.OnClickListener() {
					                 		public void onClick(DialogInterface dialog, int which) {
				                 		
					                		 }
							});
					
                    AlertDialog dlg = builder.create();
                    dlg.show();					
				}
				else
				{
				  // The digits-only key listener limits typed input to 0 to 9, so getBytes yields
				  // one byte per digit. An empty field still sends an empty PIN.
				  final EditText pinInput = new EditText(context);
                  pinInput.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
					
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.txt_verify_master_pin);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setView(pinInput);
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									  String pinCode = pinInput.getText().toString();
	                                  byte [] buffer=pinCode.getBytes();
			
									  // The PIN is sent in a ScheduleRule with weekday 0, endTime
									  // -1 and mode 0 on command 309. liveView is set to verify
									  // mode 1 before sending, while the user-PIN path sends the
									  // same command with mode 0.
									  ScheduleRule rule = new ScheduleRule();
									  rule.zoneId=selectedItem.getZoneId();
	                                  rule.weekday=0;
									  rule.endTime=-1;
	                                  rule.mode=0;       
									  rule.setPin(buffer);								  
									  buffer = rule.toBytes();
									  liveView.setPinVerifyMode(0x1);    
									  hub.sendCommand(309, buffer, buffer.length);	
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				
								}
							});
					
					AlertDialog dlg = builder.create();
					dlg.show();
				}
					
			}
		});
		
	   

		 // Mirrors the master-PIN handler, but it captures the zone id in a final local instead of
		 // selectedId.
		 holder.userPin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				 final int menu_id  = (Integer) v.getTag(R.id.lock_dev_id);	
				 selectedItem=null;
										
				 ActivityMain.vibrator.vibrate(150);

				
				 if(hub==null)
					 return;
				 if(liveView.hasPrivilege(hub, 1) == false ) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
				 }	
								
				 for(DeviceSettings item: hub.alarmZones){
					 if(item.getZoneId() == menu_id){
							selectedItem=item;
							break;
					 }	
				 }				
				
				 if(selectedItem==null)
					 return;				 
				 if(selectedItem.getModel()!=33)
					 return;
							
				 
				 // For recordMode 10 it only asks for confirmation and then sends an AccountInfo
				 // with kind 3 on command 332; no input is needed.
				 if(selectedItem.recordMode == 10){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.txt_htlock_tmp_pin);
					builder.setMessage(R.string.txt_htlock_delete_pin);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {								 
									
								    byte [] buffer;
									AccountInfo alarm = new AccountInfo();
									alarm.serial=menu_id;
									alarm.kind=3;
									buffer = alarm.toBytes();
									hub.sendCommand(332, buffer, buffer.length);
									
									
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
					AlertDialog dlg = builder.create();
					dlg.show();		
				}
				else
				{
				  // Builds the same PIN verification request as the master-PIN path, differing
				  // only in the verify mode 0 passed to liveView.
				  final EditText pinInput = new EditText(context);
                  pinInput.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
					
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.txt_verify_master_pin);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setView(pinInput);
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									  String pinCode =pinInput.getText().toString();
									  byte [] buffer=pinCode.getBytes();	
									
									  ScheduleRule rule = new ScheduleRule();
									  rule.zoneId=selectedItem.getZoneId();
	                                   rule.weekday=0;
									  rule.endTime=-1;
	                                   rule.mode=0;       
									  rule.setPin(buffer);								  
									  buffer = rule.toBytes();
									  liveView.setPinVerifyMode(0);
									  hub.sendCommand(309, buffer, buffer.length);	
	
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				
								}
							});
					
					AlertDialog dlg = builder.create();
					dlg.show();
				}
					
			}
		});
	   

		return convertView;
		
	}
	
	/**
	 * Row child views found once at inflation and reused through the convertView tag, so rebinding
	 * needs no further findViewById calls.
	 */
	public final class ViewHolder {
		public TextView icon;
		public TextView name;
		public ImageView signal;	
		public TextView masterPin;
		public TextView userPin;
		public ImageView lockButton;
		public ImageView unlockButton;
		public CheckBox armCheck;
		public CheckBox audioCheck;
		public TextView scene;
		public TextView extSound;
	}
	
}
