/*
 * Edits one stored situation of a home-automation gateway: a schedule plus the wanted state of
 * section switches, zone switches, four curtains and several appliances. onCreate binds the form,
 * takes a connection from ActivityMain.devices and asks it for the section's switch, zone and
 * curtain lists and, for a positive serial, the situation itself; RefreshTask repeats those
 * requests every two seconds until answers arrive. Replies come in through onResponse and are
 * posted to responseHandler on the main thread, which fills the lists or replays the stored
 * command segments through applyCommand. The Save menu item runs saveSituation, which rebuilds the
 * same segments from the form, packs them behind a binary header and sends them.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class ActSituationSetting extends Activity implements ResponseListener{

	/**
	 * Set by SwitchAdapter.getView to a dimmer row's measured seek-bar height plus 8.
	 */
	public static int listItemHeight;
	public static int zoneItemHeight;
	
	// =================================================================
	protected EditText situName;
	protected RadioGroup scheduleGroup;
	protected RadioButton scheduleOnetimeRadio;
	protected RadioButton scheduleRepeatRadio;
	protected RadioButton scheduleOffRadio;
	
	protected LinearLayout scheduleOnetimeView;
	protected LinearLayout scheduleRepeatView;
	
	protected CheckBox scheduleDay0;
	protected CheckBox scheduleDay1;
	protected CheckBox scheduleDay2;
	protected CheckBox scheduleDay3;
	protected CheckBox scheduleDay4;
	protected CheckBox scheduleDay5;
	protected CheckBox scheduleDay6;
	
	private TextView dateTimeTxt;
	private TextView timeTxt;
	/**
	 * Reset to the current time each time the date picker opens, and handed to the dialog as its
	 * start value.
	 */
	public Date selectedDate;
	Button showDateBtn;
	Button showTimeBtn;
	
	
    /**
     * Hour and minute of the repeat schedule; set by the time picker or by an 'sc,2' segment,
     * shown by updateTimeText, and used as the time picker's start values when onCreateDialog
     * builds it.
     */
    private int selectedHour;
    private int selectedMinute;
	
	// =================================================================
	protected TextView curtain0Txt;
	protected TextView curtain1Txt;
	protected TextView curtain2Txt;
	protected TextView curtain3Txt;
	protected LinearLayout curtain0FuncView;
	protected LinearLayout curtain1FuncView;
	protected LinearLayout curtain2FuncView;
	protected LinearLayout curtain3FuncView;

	
	protected RadioGroup curtain0PowerGroup;
	protected RadioButton curtain0On;
	protected RadioButton curtain0Off;
	protected RadioButton curtain0Ignore;
	
	protected RadioGroup curtain1PowerGroup;
	protected RadioButton curtain1On;
	protected RadioButton curtain1Off;
	protected RadioButton curtain1Ignore;
	
	protected RadioGroup curtain2PowerGroup;
	protected RadioButton curtain2On;
	protected RadioButton curtain2Off;
	protected RadioButton curtain2Ignore;

	
	protected RadioGroup curtain3PowerGroup;
	protected RadioButton curtain3On;
	protected RadioButton curtain3Off;
	protected RadioButton curtain3Ignore;
	
	protected Spinner curtain0Sec;
	protected Spinner curtain1Sec;
	protected Spinner curtain2Sec;
	protected Spinner curtain3Sec;
	// =================================================================
	
	protected RadioGroup acPowerGroup;
	protected RadioButton acOn;
	protected RadioButton acOff;
	protected RadioButton acIgnore;
	
	protected LinearLayout acFuncView;
	protected CheckBox acFuncChk;
	protected EditText acWaitSec;
	protected Spinner acFunc;
	protected Spinner acTemp;
	
	
	// =================================================================
	protected RadioGroup tvPowerGroup;
	protected RadioButton tvOn;
	protected RadioButton tvOff;
	protected RadioButton tvIgnore;

	protected LinearLayout tvFuncView;
	protected CheckBox tvFuncChk;
	protected EditText tvWaitSec;
	protected EditText tvChannel;
	// =================================================================
	
	protected RadioGroup stPowerGroup;
	protected RadioButton stOn;
	protected RadioButton stOff;
	protected RadioButton stIgnore;

	protected LinearLayout stFuncView;
	protected CheckBox stFuncChk;
	protected EditText stWaitSec;
	protected EditText stChannel;
	
	// =================================================================
	protected RadioGroup dvPowerGroup;
	protected RadioButton dvOn;
	protected RadioButton dvOff;
	protected RadioButton dvIgnore;

	protected LinearLayout dvFuncView;
	protected CheckBox dvFuncChk;
	protected EditText dvWaitSec;
	
	// =================================================================
	protected RadioGroup spPowerGroup;
	protected RadioButton spOn;
	protected RadioButton spOff;
	protected RadioButton spIgnore;
	
	// =================================================================
	protected RadioGroup prPowerGroup;
	protected RadioButton prOn;
	protected RadioButton prOff;
	protected RadioButton prIgnore;
	
	protected LinearLayout prFuncView;
	protected CheckBox prFuncChk;
	protected EditText prWaitSec;
	protected Spinner prFunc;
	
	int selectedIndex = 0;
	private ListView swListView;
	private SwitchAdapter swAdapter;
	private ArrayList<String> swItems = new ArrayList<String>();

	private String[] previousStates = {"1","1","1","1","1","1","1","1"};
	/**
	 * Wanted state of each of up to eight section switches, indexed by list position: "0" off, "1"
	 * on, "2" ignore, "3" to "7" dimmer levels. An 'sw' segment fills it, SwitchAdapter changes
	 * it, and saveSituation writes all eight out. The default "2" means a new situation saves
	 * every switch as ignore.
	 */
	private String[] states = {"2","2","2","2","2","2","2","2"}; 
	
	/**
	 * Section id and situation serial from the intent extras, -1 when absent. Only a section id of
	 * zero or more is requested, and only a serial above zero is loaded.
	 */
	int sectionId = 0;
	int situSerial = 0;
	/**
	 * Index into ActivityMain.devices from the "index" extra; at -1 deviceConnection stays null
	 * and nothing is requested.
	 */
	private int curIndex = -1;
	private CameraConnection deviceConnection = null;
	
	
	private ListView zswListView;
	private ZoneSwitchAdapter zswAdapter;
	/**
	 * Raw zone records from the 8212 reply, one string of '##' fields per zone, in list order.
	 */
	private ArrayList<String> zswItems = new ArrayList<String>();
	/**
	 * Zone states as "id,state" strings, found by zone id rather than list position, so the order
	 * of this list need not match zswItems.
	 */
	private ArrayList<String> zswStates = new ArrayList<String>();

	/**
	 * Runs RefreshTask; the task cancels it once nothing is missing, and onDestroy cancels it
	 * otherwise.
	 */
	private Timer refreshTimer;
	/**
	 * Scratch reference reused by responseHandler to set each list's height.
	 */
	public ViewGroup.LayoutParams layoutParams=null;            
	// ===================================================================
	
	private static String formatTwoDigits(int number) {
		// Pads to two digits for the HH:MM text: 7 gives "07", 12 gives "12".
		return (number >= 10) ? String.valueOf(number)
				: "0" + String.valueOf(number);
	}
	
	private void showDatePicker(){	
		// The dialog always starts at the current time; its result arrives in dateSetListener,
		// which writes dateTimeTxt and then asks the device for its clock.
		selectedDate = new Date(Calendar.getInstance().getTimeInMillis());
		DateTimePickerDialog d = new DateTimePickerDialog(ActSituationSetting.this, dateSetListener, selectedDate, true);
		d.show();
	}
	
	// ===================================================================
	
	
	private void applyCommand(String cmd){
		// Replays one comma-separated segment of a stored situation into the form; the first field
		// names the device group and the rest are positional, matching what saveSituation writes.
		// Each segment is handled on its own, so an early return below skips only the rest of that
		// segment and the caller moves on. Checking a radio here also fires the group listener
		// from bindListeners, which shows or hides the matching options. Checkboxes are only ever
		// ticked here, never cleared.
		System.out.println("cmd:"+cmd);
		String[] argv = cmd.trim().split(",");
		// Layout "sc,mode,flag,time": mode 0 is off, 1 is one-time with argv[3] the date-time
		// text, 2 is weekly repeat with argv[2] a day bit mask and argv[3] "HH:MM". Every saved sc
		// segment has these four fields.
		if(argv[0].equalsIgnoreCase("sc")){
			if( argv[1].equalsIgnoreCase("0") ){
				
				scheduleOffRadio.setChecked(true);
				scheduleOnetimeView.setVisibility(View.GONE);
				scheduleRepeatView.setVisibility(View.GONE);
				
				
			}else if( argv[1].equalsIgnoreCase("1") ){
				scheduleOnetimeRadio.setChecked(true);

				scheduleOnetimeView.setVisibility(View.VISIBLE);
				scheduleRepeatView.setVisibility(View.GONE);
				
				dateTimeTxt.setText(argv[3]);
				
			}else if( argv[1].equalsIgnoreCase("2") ){
				scheduleRepeatRadio.setChecked(true);
				
				scheduleOnetimeView.setVisibility(View.GONE);
				scheduleRepeatView.setVisibility(View.VISIBLE);

				System.out.println("76547");
				// Bit n of the mask ticks scheduleDay n; e.g. 21, binary 10101, ticks days 0, 2
				// and 4. Bits above 6 have no box and are ignored.
				int flag = Integer.valueOf(argv[2]);
				if( (flag >> 0 & 1) == 1 ){
					scheduleDay0.setChecked(true);
				}
				if( (flag >> 1 & 1)== 1 ){
					scheduleDay1.setChecked(true);
				}
				if( (flag >> 2 & 1) == 1 ){
					scheduleDay2.setChecked(true);
				}
				
				if( (flag >> 3 & 1) == 1 ){
					scheduleDay3.setChecked(true);
				}
				if( (flag >> 4 & 1) == 1 ){
					scheduleDay4.setChecked(true);
				}
				
				if( (flag >> 5 & 1) == 1 ){
					scheduleDay5.setChecked(true);
				}
				
				if( (flag >> 6 & 1) == 1 ){
					scheduleDay6.setChecked(true);
				}
				
				System.out.println("4321");
				timeTxt.setText(argv[3]);
				System.out.println("fdsafdsa");
				
				// Splits "HH:MM" so selectedHour and selectedMinute match the text; e.g. "07:30"
				// gives hour 7 and minute 30.
				String[] tmp = argv[3].trim().split(":");
				System.out.println("fdsafdsa");
				selectedHour = Integer.valueOf(tmp[0]);
				System.out.println("fdsafdsa");
				selectedMinute =  Integer.valueOf(tmp[1]);
				System.out.println("fdsafdsa");
			}
		}
		else if(argv[0].equalsIgnoreCase("zs")){
			// Fields after the tag are id,state pairs; i stops before the last field so argv[i+1]
			// always exists, and an unpaired trailing field is dropped. A pair is appended only
			// while zswStates is empty; otherwise it replaces the entry whose numeric id matches
			// and is skipped when none does. So whether the 8212 reply has already seeded "id,2"
			// defaults decides which pairs are kept.
			for( int i=1; i < argv.length-1; i+=2 ){
				if( zswStates.size() > 0 ){
					for( int j=0; j<zswStates.size(); j++ ){
						String[] tmp2 = zswStates.get(j).trim().split(",");
						if( Integer.valueOf(argv[i]).equals(Integer.valueOf(tmp2[0])) ){
							// replace
							zswStates.set(j, argv[i]+","+argv[i+1]);
							break;
						}
					}
				}else{
					zswStates.add(argv[i]+","+argv[i+1]);
				}
				zswAdapter.notifyDataSetChanged();
			}}
		else if(argv[0].equalsIgnoreCase("ac")){
			// Layout "ac,1,wait,func,unused,temp". A wait of 0 or less is what saveSituation
			// writes when the options box was off, so only the power radio is set. The spinners
			// are positioned directly by the saved indexes.
			if( argv[1].equalsIgnoreCase("1") ){
				acOn.setChecked(true);
				if( Integer.valueOf(argv[2]) <= 0 )
					return;
				acFuncChk.setChecked(true);
				acWaitSec.setText(argv[2]);
				acFunc.setSelection(Integer.valueOf(argv[3]));
				//argv[4] not used.
				acTemp.setSelection(Integer.valueOf(argv[5]));
			}else if( argv[1].equalsIgnoreCase("0") ){
				acFuncView.setVisibility(View.GONE);
				acOff.setChecked(true);
			}else{
				acFuncView.setVisibility(View.GONE);
				acIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("sw")){
			// Copies at most eight values, one per switch position; with fewer fields the
			// remaining slots keep their earlier values.
			for( int i=1; i < argv.length && i <= states.length; i++ ){
				states[i-1] = argv[i];
			}
		}else if(argv[0].equalsIgnoreCase("tv")){
			// Layout "tv,1,wait,channel" with the same wait rule as ac; the channel text is copied
			// as is.
			if( argv[1].equalsIgnoreCase("1") ){
				tvOn.setChecked(true);
				if( Integer.valueOf(argv[2]) <= 0 )
					return;
				tvFuncChk.setChecked(true);
				tvWaitSec.setText(argv[2]);
				tvChannel.setText(argv[3]);
			}else if( argv[1].equalsIgnoreCase("0") ){
				tvFuncView.setVisibility(View.GONE);
				tvOff.setChecked(true);
			}else{
				tvFuncView.setVisibility(View.GONE);
				tvIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("st")){
			// Same layout and rules as tv.
			if( argv[1].equalsIgnoreCase("1") ){
				stOn.setChecked(true);
				if( Integer.valueOf(argv[2]) <= 0 )
					return;
				stFuncChk.setChecked(true);
				stWaitSec.setText(argv[2]);
				stChannel.setText(argv[3]);
			}else if( argv[1].equalsIgnoreCase("0") ){
				stFuncView.setVisibility(View.GONE);
				stOff.setChecked(true);
			}else{
				stFuncView.setVisibility(View.GONE);
				stIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("dv")){
			// Layout "dv,1,wait,flag"; only the wait is read back, the last field is not used.
			if( argv[1].equalsIgnoreCase("1") ){
				dvOn.setChecked(true);
				if( Integer.valueOf(argv[2]) <= 0 )
					return;
				dvFuncChk.setChecked(true);
				dvWaitSec.setText(argv[2]);
			}else if( argv[1].equalsIgnoreCase("0") ){
				dvFuncView.setVisibility(View.GONE);
				dvOff.setChecked(true);
			}else{
				dvFuncView.setVisibility(View.GONE);
				dvIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("sp")){
			// Speaker segments carry power only, with no option fields.
			if( argv[1].equalsIgnoreCase("1") ){
				spOn.setChecked(true);
			}else if( argv[1].equalsIgnoreCase("0") ){
				spOff.setChecked(true);
			}else{
				spIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("pr")){
			// Layout "pr,1,wait,func" with the same wait rule as ac.
			if( argv[1].equalsIgnoreCase("1") ){
				prOn.setChecked(true);
				if( Integer.valueOf(argv[2]) <= 0 )
					return;
				prFuncChk.setChecked(true);
				prWaitSec.setText(argv[2]);
				prFunc.setSelection(Integer.valueOf(argv[3]));
			}else if( argv[1].equalsIgnoreCase("0") ){
				prFuncView.setVisibility(View.GONE);
				prOff.setChecked(true);
			}else{
				prFuncView.setVisibility(View.GONE);
				prIgnore.setChecked(true);
			}
		}else if(argv[0].equalsIgnoreCase("cu")){
			// Four state,seconds pairs in curtain order. Seconds map to a spinner index by integer
			// halving, the inverse of the doubling in saveSituation: 6 selects index 3, and an odd
			// 5 selects index 2, which would be saved back as 4.
			if( argv[1].equalsIgnoreCase("1") ){
				curtain0On.setChecked(true);
				curtain0FuncView.setVisibility(View.VISIBLE);				
			}else if( argv[1].equalsIgnoreCase("0") ){
				curtain0FuncView.setVisibility(View.GONE);
				curtain0Off.setChecked(true);
			}else{
				curtain0FuncView.setVisibility(View.GONE);
				curtain0Ignore.setChecked(true);
			}
			curtain0Sec.setSelection(Integer.valueOf(argv[2])/2);
			if( argv[3].equalsIgnoreCase("1") ){
				curtain1On.setChecked(true);
				curtain1FuncView.setVisibility(View.VISIBLE);				
			}else if( argv[3].equalsIgnoreCase("0") ){
				curtain1FuncView.setVisibility(View.GONE);
				curtain1Off.setChecked(true);
			}else{
				curtain1FuncView.setVisibility(View.GONE);
				curtain1Ignore.setChecked(true);
			}
			curtain1Sec.setSelection(Integer.valueOf(argv[4])/2);
			
			if( argv[5].equalsIgnoreCase("1") ){
				curtain2On.setChecked(true);
				curtain2FuncView.setVisibility(View.VISIBLE);				
			}else if( argv[5].equalsIgnoreCase("0") ){
				curtain2FuncView.setVisibility(View.GONE);
				curtain2Off.setChecked(true);
			}else{
				curtain2FuncView.setVisibility(View.GONE);
				curtain2Ignore.setChecked(true);
			}
			curtain2Sec.setSelection(Integer.valueOf(argv[6])/2);
			
			if( argv[7].equalsIgnoreCase("1") ){
				curtain3On.setChecked(true);
				curtain3FuncView.setVisibility(View.VISIBLE);				
			}else if( argv[7].equalsIgnoreCase("0") ){
				curtain3FuncView.setVisibility(View.GONE);
				curtain3Off.setChecked(true);
			}else{
				curtain3FuncView.setVisibility(View.GONE);
				curtain3Ignore.setChecked(true);
			}
			curtain3Sec.setSelection(Integer.valueOf(argv[8])/2);
		}
	}
	
	// ===================================================================
	private void updateTimeText() {
		// Writes "HH:MM", the form saveSituation sends in an 'sc,2' segment and applyCommand
		// splits on ':'; e.g. hour 9 and minute 5 give "09:05".
		timeTxt.setText(new StringBuilder().append(
				formatTwoDigits(selectedHour)).append(":").append(
				formatTwoDigits(selectedMinute)));
	}
	
	/**
	 * Rebuilds the situation from the form as '##'-joined segments in the order sc, zs, sw, cu,
	 * ac, tv, st, dv, sp, pr, using the field positions applyCommand reads back; zs is present
	 * only when some zone is not set to ignore. Input problems are gathered in errorMsg rather
	 * than stopping at the first one. If any exist a toast lists them and false is returned before
	 * anything is sent, so the caller keeps the screen open; otherwise the record goes out under
	 * command 4371 and true is returned.
	 */
	private boolean saveSituation(int s_serial) {
		String command = "";
		String errorMsg = "";
		if( scheduleOffRadio.isChecked() ){
			// Off still carries two zero fields so every sc segment has four fields.
			command = (new StringBuilder().append("sc,").append("0,0,0")).toString();
		}else if(scheduleOnetimeRadio.isChecked()){
			command = (new StringBuilder().append("sc,").append("1,0,")).append(dateTimeTxt.getText().toString()).toString();
		}else{
			// Day n sets bit n: e.g. days 0, 2 and 4 give 1 | 4 | 16 = 21, which applyCommand
			// decodes back to the same boxes.
			int flag = 0;
			if( scheduleDay0.isChecked() )
				flag = flag | 0x01;
			if( scheduleDay1.isChecked() )
				flag = flag | 0x02;
			if( scheduleDay2.isChecked() )
				flag = flag | 0x04;
			
			if( scheduleDay3.isChecked() )
				flag = flag | 0x08;
			if( scheduleDay4.isChecked() )
				flag = flag | 0x10;
			if( scheduleDay5.isChecked() )
				flag = flag | 0x20;
			if( scheduleDay6.isChecked() )
				flag = flag | 0x40;
			
			command = (new StringBuilder().append("sc,").append("2,")).append(String.valueOf(flag)).append(",").append(timeTxt.getText().toString()).toString();
		}
		Log.v("sc", command);
		
		command += "##";
		
		
		String zszonie = "zs,";
		// Only zones not set to ignore ("2") are written, each as its stored "id,state". A comma
		// follows every written entry except at the list's last index, so a skipped last entry
		// leaves a trailing comma for the next step to remove; e.g. entries "5,1" and "7,2" give
		// "zs,5,1," and then "zs,5,1".
		for( int i=0; i < zswStates.size(); i++ ){
			String[] tmp = zswStates.get(i).trim().split(",");
			Log.v("zs", tmp[0]+"->"+tmp[1]);
			if( !tmp[1].equalsIgnoreCase("2"))
				zszonie += zswStates.get(i).trim();
			else 
				continue;
			if( i != zswStates.size()-1 ){
				zszonie += ",";
			}
		}
		
		if( zszonie.substring(zszonie.length()-1, zszonie.length()).equalsIgnoreCase(",") ){
			zszonie = zszonie.substring(0, zszonie.length()-1);
		}
		// When every zone is ignored, bare "zs," trims to "zs" of length 2 and the segment is left
		// out; any written entry, such as "zs,1,0", is longer than 4.
		if( zszonie.length() > 4 ){
			Log.v("zs", zszonie);
			command += zszonie + "##";
		}
		
		// All eight switch slots are always written, ignore included, so this segment does not
		// depend on how many switches the section has.
		String swdata = "sw,";
		for( int i=0; i < states.length; i++ ){
			swdata += states[i];
			if( i != states.length-1 ){
				swdata += ",";
			}
		}
		Log.v("sw", swdata);
		
		command += swdata + "##";
		
		// get curtain info
		String cu = "";
		if( curtain0On.isChecked() ){
			cu = (new StringBuilder().append("cu,").append("1,")).toString();
		}else if( curtain0Off.isChecked()){
			cu = (new StringBuilder().append("cu,").append("0,")).toString();
		}else{
			cu = (new StringBuilder().append("cu,").append("2,")).toString();
		}
		// The doubled spinner id is the seconds value applyCommand halves; e.g. index 3 is written
		// as 6, which selects position 3 again on load when item ids equal positions.
		cu += curtain0Sec.getSelectedItemId()*2+",";
		
		if( curtain1On.isChecked() ){
			cu += (new StringBuilder().append("1,")).toString();
		}else if( curtain1Off.isChecked()){
			cu += (new StringBuilder().append("0,")).toString();
		}else{
			cu += (new StringBuilder().append("2,")).toString();
		}
		cu += curtain1Sec.getSelectedItemId()*2+",";
		
		if( curtain2On.isChecked() ){
			cu += (new StringBuilder().append("1,")).toString();
		}else if( curtain2Off.isChecked()){
			cu += (new StringBuilder().append("0,")).toString();
		}else{
			cu += (new StringBuilder().append("2,")).toString();
		}
		cu += curtain2Sec.getSelectedItemId()*2+",";
		
		if( curtain3On.isChecked() ){
			cu += (new StringBuilder().append("1,")).toString();
		}else if( curtain3Off.isChecked()){
			cu += (new StringBuilder().append("0,")).toString();
		}else{
			cu += (new StringBuilder().append("2,")).toString();
		}
		cu +=curtain3Sec.getSelectedItemId()*2;		
		command += cu + "##";
		
		// get ac info
		String ac = "";
		// With options on the segment is "ac,1,wait,func,0,temp"; the constant 0 fills the field
		// applyCommand skips. The wait must be present and at most 60, otherwise an error is
		// recorded and nothing is sent. With options off, the zero wait tells applyCommand to
		// leave the box unticked on load.
		if( acOn.isChecked() ){
			ac = (new StringBuilder().append("ac,").append("1,")).toString();
			
			if( acFuncChk.isChecked() ){
				if( acWaitSec.getText().toString().isEmpty() ) {
					errorMsg += "Please Input AC wait sec.\n";
				}else if( Integer.valueOf(acWaitSec.getText().toString()) <= 60 ){
					ac = (new StringBuilder().append("ac,").append("1,")).toString();
					ac += acWaitSec.getText().toString()+",";
				}else{
					errorMsg += "The AC max wait sec is 60.\n";					
				}
				ac += acFunc.getSelectedItemId()+",";
				ac += "0,";
				ac += acTemp.getSelectedItemId();
			}else{
				ac = (new StringBuilder().append("ac,").append("1,")).toString();;
				ac += "0,0,0,0";
			}
		}else if( acOff.isChecked() ){
			// Off and ignore pad to the same six fields as on.
			ac = (new StringBuilder().append("ac,").append("0,0,0,0,0")).toString();
		}else{
			ac = (new StringBuilder().append("ac,").append("2,0,0,0,0")).toString();
		}
		Log.v("ac", ac);
		command += ac + "##";
		
		// get TV info
		String tv = "";
		// With options on the segment is "tv,1,wait,channel"; the channel is appended only when it
		// is 0 to 998, and the wait follows the same 60-second limit as ac.
		if( tvOn.isChecked() ){
			tv = (new StringBuilder().append("tv,").append("1,")).toString();
			
			if( tvFuncChk.isChecked() ){
				if( tvWaitSec.getText().toString().isEmpty() ) {
					errorMsg += "Please Input TV wait sec.\n";
				}else if( Integer.valueOf(tvWaitSec.getText().toString()) <= 60 ){
					tv = (new StringBuilder().append("tv,").append("1,")).toString();
					tv += tvWaitSec.getText().toString()+",";
				}else{
					errorMsg += "The TV max wait sec is 60.\n";					
				}
				
				if( tvChannel.getText().toString().isEmpty() ) {
					errorMsg += "Please Input TV wait sec.\n";
				}else if( Integer.valueOf(tvChannel.getText().toString()) >= 0 && 
						  Integer.valueOf(tvChannel.getText().toString()) < 999){
					tv += tvChannel.getText().toString()+"";
				}
			}else{
				tv = (new StringBuilder().append("tv,").append("1,")).toString();
				tv += "0,0";
			}
		}else if( tvOff.isChecked() ){
			tv = (new StringBuilder().append("tv,").append("0,0,0")).toString();
		}else{
			tv = (new StringBuilder().append("tv,").append("2,0,0")).toString();
		}
		Log.v("tv", tv);
		command += tv + "##";

		// Same layout and limits as the tv segment.
		String st = "";
		if( stOn.isChecked() ){
			st = (new StringBuilder().append("st,").append("1,")).toString();
			
			if( stFuncChk.isChecked() ){
				if( stWaitSec.getText().toString().isEmpty() ) {
					errorMsg += "Please Input st wait sec.\n";
				}else if( Integer.valueOf(stWaitSec.getText().toString()) <= 60 ){
					st = (new StringBuilder().append("st,").append("1,")).toString();
					st += stWaitSec.getText().toString()+",";
				}else{
					errorMsg += "The st max wait sec is 60.\n";					
				}
				
				if( stChannel.getText().toString().isEmpty() ) {
					errorMsg += "Please Input st wait sec.\n";
				}else if( Integer.valueOf(stChannel.getText().toString()) >= 0 && 
						  Integer.valueOf(stChannel.getText().toString()) < 999){
					st += stChannel.getText().toString()+"";
				}
			}else{
				st = (new StringBuilder().append("st,").append("1,")).toString();
				st += "0,0";
			}
		}else if( stOff.isChecked() ){
			st = (new StringBuilder().append("st,").append("0,0,0")).toString();
		}else{
			st = (new StringBuilder().append("st,").append("2,0,0")).toString();
		}
		Log.v("st", st);
		command += st + "##";
		
		// get DVD info
		String dv = "";
		// With options on the segment is "dv,1,wait,1"; the final 1 is a constant that
		// applyCommand does not read.
		if( dvOn.isChecked() ){
			dv = (new StringBuilder().append("dv,").append("1,")).toString();
			
			if( dvFuncChk.isChecked() ){
				if( dvWaitSec.getText().toString().isEmpty() ) {
					errorMsg += "Please Input dv wait sec.\n";
				}else if( Integer.valueOf(dvWaitSec.getText().toString()) <= 60 ){
					dv = (new StringBuilder().append("dv,").append("1,")).toString();
					dv += dvWaitSec.getText().toString()+",";
				}else{
					errorMsg += "The DVD max wait sec is 60.\n";					
				}
				dv += "1";
			}else{
				dv = (new StringBuilder().append("dv,").append("1,")).toString();
				dv += "0,0";
			}
		}else if( dvOff.isChecked() ){
			dv = (new StringBuilder().append("dv,").append("0,0,0")).toString();
		}else{
			dv = (new StringBuilder().append("dv,").append("2,0,0")).toString();
		}
		Log.v("dv", dv);
		command += dv + "##";
		
		// get Speaker info
		String sp = "";
		// Power state only: 1 on, 0 off, 2 ignore.
		if( spOn.isChecked() ){
			sp = (new StringBuilder().append("sp,").append("1")).toString();
		}else if( spOff.isChecked() ){
			sp = (new StringBuilder().append("sp,").append("0")).toString();
		}else{
			sp = (new StringBuilder().append("sp,").append("2")).toString();
		}
		Log.v("sp", sp);
		command += sp + "##";
		
		// get Projector info
		String pr = "";
		// With options on the segment is "pr,1,wait,func", where func is the selected spinner id.
		if( prOn.isChecked() ){
			pr = (new StringBuilder().append("pr,").append("1,")).toString();
			
			if( prFuncChk.isChecked() ){
				if( prWaitSec.getText().toString().isEmpty() ) {
					errorMsg += "Please Input Projector wait sec.\n";
				}else if( Integer.valueOf(prWaitSec.getText().toString()) <= 60 ){
					pr = (new StringBuilder().append("pr,").append("1,")).toString();
					pr += prWaitSec.getText().toString()+",";
				}else{
					errorMsg += "The Projector max wait sec is 60.\n";					
				}
				pr += prFunc.getSelectedItemId();
			}else{
				pr = (new StringBuilder().append("pr,").append("1,")).toString();
				pr += "0,0";
			}
		}else if( prOff.isChecked() ){
			pr = (new StringBuilder().append("pr,").append("0,0,0")).toString();
		}else{
			pr = (new StringBuilder().append("pr,").append("2,0,0")).toString();
		}
		Log.v("pr", pr);
		// The last segment gets no "##", so splitting the stored text on "##" leaves no empty tail
		// for applyCommand.
		command += pr;
		
		// Any message means the save is refused as a whole; no partial record is sent.
		if( errorMsg.length() > 0 ){
			Toast.makeText(ActSituationSetting.this, errorMsg, Toast.LENGTH_LONG).show();					
        	return false;
 		}
		
		
		// Record layout: 4-byte section id, 4-byte serial, a 64-byte name field, then the command
		// text. The capacity is only a starting size.
		ByteArrayBuffer bab = new ByteArrayBuffer(4+4+64+command.length());
    	
		// section id, little-endian
		byte[] mac = new byte[4];
		for(int i=0;i<4;i++){
			// Byte i takes bits 8i to 8i+7, low byte first; e.g. 258 (0x102) gives 02 01 00 00.
			mac[i] = (byte)(sectionId >>> (i*8));
		}
    	bab.append(mac, 0, mac.length);
    	
    	// The -1 intent default for a missing serial is sent as 0.
    	if( s_serial < 0 )
    		s_serial = 0;
    	
    	mac = new byte[4];
		for(int i=0;i<4;i++){
			mac[i] = (byte)(s_serial >>> (i*8));
		}
    	bab.append(mac, 0, mac.length);
    	
    	byte[] strbyte = new byte[1];
    	strbyte[0] = (byte)0x0;
    	
    	// situation name, zero-padded to 64 bytes
    	String situ = situName.getText().toString().trim();
    	// String.getBytes uses the platform default charset. Names over 64 bytes are cut at byte
    	// 64 and shorter ones padded, e.g. 10 bytes get 54 zero bytes, so the command text always
    	// starts at offset 72.
    	byte[] situBytes = situ.getBytes();
    	int situLen = Math.min(situBytes.length, 64);
    	bab.append(situBytes,0,situLen);
    	for( int i=0; i < 64-situLen; i++)
    		bab.append(strbyte, 0, 1);
		bab.append(command.getBytes(),0,command.length());
        
		// The packet and its length are both taken from the same buffer contents.
		deviceConnection.sendCommand(4371,
				bab.toByteArray(), bab.toByteArray().length);
		
		return true;
	}
	 
	/**
	 * Looks up every form widget in the situation_setting layout; it must run after setContentView
	 * and before bindListeners or any applyCommand call, which all use these fields. The four
	 * curtain option views start hidden; the other groups keep the layout's visibility until a
	 * power radio changes.
	 */
	private void bindViews() {
		
		// =================================================================
		situName = (EditText) findViewById(R.id.situ_name);
		scheduleGroup = (RadioGroup) findViewById(R.id.schd_rg);
		scheduleOnetimeRadio = (RadioButton) findViewById(R.id.schd_onetime);
		scheduleRepeatRadio = (RadioButton) findViewById(R.id.schd_repeat);
		scheduleOffRadio = (RadioButton) findViewById(R.id.schd_off);
		
		scheduleOnetimeView = (LinearLayout) findViewById(R.id.schd_onetime_view);
		scheduleRepeatView = (LinearLayout) findViewById(R.id.schd_repeat_view);
		
		scheduleDay0 = (CheckBox) findViewById(R.id.schd_chk_0);
		scheduleDay1 = (CheckBox) findViewById(R.id.schd_chk_1);
		scheduleDay2 = (CheckBox) findViewById(R.id.schd_chk_2);
		scheduleDay3 = (CheckBox) findViewById(R.id.schd_chk_3);
		scheduleDay4 = (CheckBox) findViewById(R.id.schd_chk_4);
		scheduleDay5 = (CheckBox) findViewById(R.id.schd_chk_5);
		scheduleDay6 = (CheckBox) findViewById(R.id.schd_chk_6);
		
		dateTimeTxt = (TextView) findViewById(R.id.datetime_txt);
		
		timeTxt = (TextView) findViewById(R.id.time_txt);
		
		showDateBtn = (Button) findViewById(R.id.showDateTimeBtn);
        showTimeBtn = (Button) findViewById(R.id.showTimeBtn);
        // =================================================================
		curtain0Txt = (TextView) findViewById(R.id.txt_curtain0);
		curtain0PowerGroup = (RadioGroup) findViewById(R.id.cu0_power_rg);
		curtain0On = (RadioButton) findViewById(R.id.cu0_on);
		curtain0Off = (RadioButton) findViewById(R.id.cu0_off);
		curtain0Ignore = (RadioButton) findViewById(R.id.cu0_ignore);
		
		curtain0FuncView = (LinearLayout) findViewById(R.id.cu0_func_view);
		curtain0Sec = (Spinner) findViewById(R.id.cu0_sec);
		curtain0FuncView.setVisibility(View.GONE);
		
		curtain1Txt = (TextView) findViewById(R.id.txt_curtain1);
		curtain1PowerGroup = (RadioGroup) findViewById(R.id.cu1_power_rg);
		curtain1On = (RadioButton) findViewById(R.id.cu1_on);
		curtain1Off = (RadioButton) findViewById(R.id.cu1_off);
		curtain1Ignore = (RadioButton) findViewById(R.id.cu1_ignore);
		
		curtain1FuncView = (LinearLayout) findViewById(R.id.cu1_func_view);
		curtain1Sec = (Spinner) findViewById(R.id.cu1_sec);
		curtain1FuncView.setVisibility(View.GONE);
		
		curtain2Txt = (TextView) findViewById(R.id.txt_curtain2);
		curtain2PowerGroup = (RadioGroup) findViewById(R.id.cu2_power_rg);
		curtain2On = (RadioButton) findViewById(R.id.cu2_on);
		curtain2Off = (RadioButton) findViewById(R.id.cu2_off);
		curtain2Ignore = (RadioButton) findViewById(R.id.cu2_ignore);
		
		curtain2FuncView = (LinearLayout) findViewById(R.id.cu2_func_view);
		curtain2Sec = (Spinner) findViewById(R.id.cu2_sec);
		curtain2FuncView.setVisibility(View.GONE);
		
		curtain3Txt = (TextView) findViewById(R.id.txt_curtain3);
		curtain3PowerGroup = (RadioGroup) findViewById(R.id.cu3_power_rg);
		curtain3On = (RadioButton) findViewById(R.id.cu3_on);
		curtain3Off = (RadioButton) findViewById(R.id.cu3_off);
		curtain3Ignore = (RadioButton) findViewById(R.id.cu3_ignore);
		
		curtain3FuncView = (LinearLayout) findViewById(R.id.cu3_func_view);
		curtain3Sec = (Spinner) findViewById(R.id.cu3_sec);
		curtain3FuncView.setVisibility(View.GONE);
		
		// =================================================================
		acPowerGroup = (RadioGroup) findViewById(R.id.ac_power_rg);
		acOn = (RadioButton) findViewById(R.id.ac_on);
		acOff = (RadioButton) findViewById(R.id.ac_off);
		acIgnore = (RadioButton) findViewById(R.id.ac_ignore);

		// =================================================================
		
		acFuncView = (LinearLayout) findViewById(R.id.ac_func_view);
		acFuncChk = (CheckBox) findViewById(R.id.ac_func_chk);
		acWaitSec = (EditText) findViewById(R.id.ac_sec);
		acFunc = (Spinner) findViewById(R.id.ac_func);
		acTemp = (Spinner) findViewById(R.id.ac_temp);
		
		// =================================================================
		
		tvPowerGroup = (RadioGroup) findViewById(R.id.tv_power_rg);
		tvOn = (RadioButton) findViewById(R.id.tv_on);
		tvOff = (RadioButton) findViewById(R.id.tv_off);
		tvIgnore = (RadioButton) findViewById(R.id.tv_ignore);
		
		tvFuncView = (LinearLayout) findViewById(R.id.tv_func_view);
		tvFuncChk = (CheckBox) findViewById(R.id.tv_func_chk);
		tvWaitSec = (EditText) findViewById(R.id.tv_sec);
		tvChannel = (EditText) findViewById(R.id.tv_chan);
		
		// =================================================================
		
		stPowerGroup = (RadioGroup) findViewById(R.id.st_power_rg);
		stOn = (RadioButton) findViewById(R.id.st_on);
		stOff = (RadioButton) findViewById(R.id.st_off);
		stIgnore = (RadioButton) findViewById(R.id.st_ignore);
		
		stFuncView = (LinearLayout) findViewById(R.id.st_func_view);
		stFuncChk = (CheckBox) findViewById(R.id.st_func_chk);
		stWaitSec = (EditText) findViewById(R.id.st_sec);
		stChannel = (EditText) findViewById(R.id.st_chan);
		
		// =================================================================
		
		dvPowerGroup = (RadioGroup) findViewById(R.id.dv_power_rg);
		dvOn = (RadioButton) findViewById(R.id.dv_on);
		dvOff = (RadioButton) findViewById(R.id.dv_off);
		dvIgnore = (RadioButton) findViewById(R.id.dv_ignore);
		
		// =================================================================
		dvFuncView = (LinearLayout) findViewById(R.id.dv_func_view);
		dvFuncChk = (CheckBox) findViewById(R.id.dv_func_chk);
		dvWaitSec = (EditText) findViewById(R.id.dv_sec);
		
		// =================================================================
		spPowerGroup = (RadioGroup) findViewById(R.id.sp_power_rg);
		spOn = (RadioButton) findViewById(R.id.sp_on);
		spOff = (RadioButton) findViewById(R.id.sp_off);
		spIgnore = (RadioButton) findViewById(R.id.sp_ignore);
		
		// =================================================================
		prPowerGroup = (RadioGroup) findViewById(R.id.pr_power_rg);
		prOn = (RadioButton) findViewById(R.id.pr_on);
		prOff = (RadioButton) findViewById(R.id.pr_off);
		prIgnore = (RadioButton) findViewById(R.id.pr_ignore);
		
		// =================================================================
		prFuncView = (LinearLayout) findViewById(R.id.pr_func_view);
		prFuncChk = (CheckBox) findViewById(R.id.pr_func_chk);
		prWaitSec = (EditText) findViewById(R.id.pr_sec);
		prFunc = (Spinner) findViewById(R.id.pr_func);
		// =================================================================
	}
    
    /**
     * Shows swItems, one row per section switch, and reads and writes the shared states array by
     * row position. Rows are recycled: listeners are attached only when a row is inflated and find
     * their switch through the position tag refreshed on every getView, so a reused view acts on
     * the row it now shows. Positions must stay below eight, the size of states.
     */
    private class SwitchAdapter extends BaseAdapter{

		private LayoutInflater inflater = null;
		private Context context = null;
		
		
		public SwitchAdapter(Context c){
			context = c;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return swItems.size();
		}

		@Override
		public Object getItem(int index) {
			return swItems.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			
	
			// Each record's '##' fields are positional; field 2 is the name and decides between
			// plain and dimmer rows.
			String row = (String) getItem(pos);
            final SwitchHolder holder;
			boolean isDimmer;
			String[] arg = row.split("##");
			
			// a leading '^' in the name marks a dimmer switch
			isDimmer = (arg[2].indexOf("^") == 0) ? true : false;
            
            if (view == null) {
                view = inflater.inflate(R.layout.swlistview_situ, null);
                holder = new SwitchHolder();
                holder.label = ((TextView) view.findViewById(R.id.textView1));
                holder.powerGroup = ((RadioGroup) view.findViewById(R.id.sw_power_rg));
                holder.onRadio = ((RadioButton) view.findViewById(R.id.sw_on));
                holder.offRadio = ((RadioButton) view.findViewById(R.id.sw_off));
                holder.ignoreRadio = ((RadioButton) view.findViewById(R.id.sw_ignore));
                holder.seekBar = ((SeekBar) view.findViewById(R.id.seekbar));
                holder.seekBarView = ((LinearLayout) view.findViewById(R.id.seekbarView));
                
                
                view.setTag(holder);

                // notifyDataSetChanged re-runs getView, so the dimmer bar is shown or hidden to
                // match the new state.
                holder.powerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        			@Override
        			public void onCheckedChanged(RadioGroup group, int checkedId) {
        				Integer t = (Integer)group.getTag();
        				previousStates[t] = states[t];
        				
        				if( checkedId == R.id.sw_on ){
        					// keep a stored dimmer level; only a switch that was off or ignored becomes plain on
        					if( states[t].equalsIgnoreCase("0") || states[t].equalsIgnoreCase("2") )
        						states[t] = "1";
        				}
        				else if( checkedId == R.id.sw_off )
        					states[t] = "0";
        				else
        					states[t] = "2";
        				swAdapter.notifyDataSetChanged();
        			}
        		});

                holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
                	// Holds the last reported value so onStopTrackingTouch can snap it when the
                	// finger lifts.
                	int progress = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progresValue, boolean fromUser) {
                		progress = progresValue;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    	// A release at 45 falls in 30 to 49, snaps to 40 and stores level "4"; a
                    	// release below 10 snaps to 0 and stores "0", the off value, so the next
                    	// rebind shows the row as off. Nothing is redrawn here.
                    	Integer t = (Integer)seekbar.getTag();
                    	int cmd;
                    	// snap to 20% steps; levels 3..7 stand for 20%..100%
                    	if( progress < 10 ){
                    		progress = 0;
                    		seekbar.setProgress(progress);
                    		cmd = 0;
                    	}
                    	else if( progress >= 10 && progress < 30 ){
                    		progress = 20;
                    		seekbar.setProgress(progress);
                    		cmd = 3;
                    	}else if( progress >= 30 && progress < 50 ){
                    		progress = 40;
                    		seekbar.setProgress(progress);
                    		cmd = 4;
                    	}else if( progress >= 50 && progress < 70 ){
                    		progress = 60;
                    		seekbar.setProgress(progress);
                    		cmd = 5;
                    	}else if( progress >= 70 && progress < 90 ){
                    		progress = 80;
                    		seekbar.setProgress(progress);
                    		cmd = 6;
                    	}else{
                    		progress = 100;
                    		seekbar.setProgress(progress);
                    		cmd = 7;
                    	}
                    	states[t] = Integer.toString(cmd);
                    	
                    	Toast.makeText(ActSituationSetting.this, progress+"%", Toast.LENGTH_SHORT).show();;
                    }
                });
            } else {
            	holder = (SwitchHolder) view.getTag();
            }
            
            // Tags are refreshed on every bind, and before the radios are checked below, so the
            // listeners on a reused view index the row now shown.
            holder.powerGroup.setTag(new Integer(pos));
            holder.label.setTag(new Integer(pos));
            holder.seekBar.setTag(new Integer(pos));
            holder.seekBarView.setTag(new Integer(pos));
            
            holder.label.setText(isDimmer==false ? arg[2].trim() : arg[2].trim().replace("^", ""));		
                        
            // The bar position comes from the state as |state - 2| * 20: level 4 shows 40% and 7
            // shows 100%, while a plain on "1" shows 20%. The bar stays visible only while the row
            // is on.
            if( isDimmer ){
            	listItemHeight = holder.seekBarView.getMeasuredHeight()+8;
            	holder.seekBarView.setVisibility(View.VISIBLE);
            	if( arg[3].equalsIgnoreCase("1") )
            		arg[3] = "7";
            	holder.seekBar.setProgress(Math.abs(Integer.valueOf(states[pos])-2)*20);
            	if( states[pos].equalsIgnoreCase("2") ){
            		holder.ignoreRadio.setChecked(true);
            		holder.seekBarView.setVisibility(View.GONE);
            	}else if( states[pos].equalsIgnoreCase("0") ){
            		holder.offRadio.setChecked(true);
            		holder.seekBarView.setVisibility(View.GONE);                		
            	}else{
            		holder.onRadio.setChecked(true);                		
            	}                	
            }else{
            	holder.seekBarView.setVisibility(View.GONE);
        		if( states[pos].equalsIgnoreCase("2") ){
        			holder.ignoreRadio.setChecked(true);
            	}else if( states[pos].equalsIgnoreCase("0") ){
            		holder.offRadio.setChecked(true);
            	}else{
            		holder.onRadio.setChecked(true);                		
            	}

            }
            
			return view;
		}
		
		public final class SwitchHolder {
			public TextView label;
			public RadioGroup powerGroup;
			public RadioButton onRadio;
			public RadioButton offRadio;
			public RadioButton ignoreRadio;
			public SeekBar seekBar;
			public LinearLayout seekBarView;
		}

	}

    /**
     * Shows zswItems, one row per zone switch, with each row's state kept in zswStates as
     * "id,state" and found by the zone id in field 0, not by position. A zone with no entry shows
     * as ignore.
     */
    private class ZoneSwitchAdapter extends BaseAdapter{

		private LayoutInflater inflater = null;
		private Context context = null;
		
		public ZoneSwitchAdapter(Context c){
			context = c;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return zswItems.size();
		}

		@Override
		public Object getItem(int index) {
			return zswItems.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			String row = (String) getItem(pos);
            final ZoneSwitchHolder holder;

			String[] arg = row.split("##");
            
            if (view == null) {
                view = inflater.inflate(R.layout.swlistview_z_situ, null);
                holder = new ZoneSwitchHolder();
                holder.label = ((TextView) view.findViewById(R.id.ztextView1));
                holder.powerGroup = ((RadioGroup) view.findViewById(R.id.zsw_power_rg));
                holder.onRadio = ((RadioButton) view.findViewById(R.id.zsw_on));
                holder.offRadio = ((RadioButton) view.findViewById(R.id.zsw_off));
                holder.ignoreRadio = ((RadioButton) view.findViewById(R.id.zsw_ignore));
                
                view.setTag(holder);

                holder.powerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        			@Override
        			public void onCheckedChanged(RadioGroup group, int checkedId) {
        				// The group's tag is the zone id, so the entry with that id is replaced,
        				// or a new one appended if the zone has none yet; e.g. choosing off on
        				// zone 5 stores "5,0".
        				Integer t = (Integer)group.getTag();
        				boolean find = false;
        				for( int i=0; i < zswStates.size(); i++ ){
        					String[] stmp = zswStates.get(i).split(",");
        					if( Integer.valueOf(stmp[0]).equals(t) ){
        						String state;
        		    			if( checkedId == R.id.zsw_on )
        		    				state = stmp[0]+","+"1";
        		    			else if( checkedId == R.id.zsw_off )
        		    				state = stmp[0]+","+"0";
        		    			else
        		    				state = stmp[0]+","+"2";
        		    			Log.v("update", state);
        		    			zswStates.set(i, state);
        		    			find = true;
        		    			break;
        					}				
        				}

        				if( find == false ){
        					String state = t+",";
    		    			if( checkedId == R.id.zsw_on )
    		    				state += "1";
    		    			else if( checkedId == R.id.zsw_off )
    		    				state += "0";
    		    			else
    		    				state += "2";
    		    			Log.v("add", state);
        					zswStates.add(state);
        				}
        				
        				zswAdapter.notifyDataSetChanged();
        			}
        		});
            } else {
            	holder = (ZoneSwitchHolder) view.getTag();
            }
            
            // Tagged with the zone id from field 0, which the listener above matches against
            // zswStates; field 4 is the label.
            holder.powerGroup.setTag(Integer.valueOf(arg[0].trim()));
            holder.label.setTag(new Integer(pos));
            
            holder.label.setText(arg[4].trim());		
            
            // Stays 2, shown as ignore, when zswStates has no entry for this zone.
            int state = 2;
            for( int i=0; i<zswStates.size(); i++ ){
            	String[] tmp = zswStates.get(i).split(",");
            	if( Integer.valueOf(arg[0].trim()).equals(Integer.valueOf(tmp[0].trim())) ){
            		state = Integer.valueOf(tmp[1].trim());
            		break;
            	}
            }
            
            Log.v("value", "value="+state);
        	if( state == 2 ){
        		holder.ignoreRadio.setChecked(true);
        	}else if( state == 0 ){
        		holder.offRadio.setChecked(true);
        	}else{
        		holder.onRadio.setChecked(true);
        	}

			return view;
		}
		
		public final class ZoneSwitchHolder {
			public TextView label;
			public RadioGroup powerGroup;
			public RadioButton onRadio;
			public RadioButton offRadio;
			public RadioButton ignoreRadio;
		}

	}
    
    /**
     * Sends the situation serial as four little-endian bytes under command 4117; the 4117 case of
     * responseHandler fills the name and replays the stored segments. The buffer grows past its
     * initial size of 1 as bytes are appended.
     */
    private void requestSituation(int sid){
		ByteArrayBuffer bab = new ByteArrayBuffer(1);
		byte[] mac = new byte[4];
		for(int i = 0;i < 4; i++){ 
			mac[i] = (byte)(sid >>> (i*8));
		}
		bab.append(mac, 0, mac.length);
		deviceConnection.sendCommand(4117, bab.toByteArray(), bab.toByteArray().length);
	}
    
    /**
     * Wires the two picker buttons and every power radio group to show or hide that group's extra
     * options. Called from onCreate after bindViews and again after a situation has been applied;
     * each call replaces the earlier listeners.
     */
    private void bindListeners(){

        showDateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDatePicker();
            }
        });
        
        showTimeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Dialog id 0 is the time picker built by onCreateDialog.
            	showDialog(0);
            }
        });
        
        scheduleGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == scheduleOnetimeRadio.getId() ){
					scheduleOnetimeView.setVisibility(View.VISIBLE);
					scheduleRepeatView.setVisibility(View.GONE);
				}
				if( checkedId == scheduleRepeatRadio.getId() ){
					scheduleOnetimeView.setVisibility(View.GONE);
					scheduleRepeatView.setVisibility(View.VISIBLE);
				}
				if( checkedId == scheduleOffRadio.getId() ){
					scheduleOnetimeView.setVisibility(View.GONE);
					scheduleRepeatView.setVisibility(View.GONE);
				}
			}
        });
        
        // Curtains show their seconds spinner for both on and off and hide it only for ignore; the
        // appliance groups below show options only for on.
        curtain0PowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == curtain0On.getId() )
					curtain0FuncView.setVisibility(View.VISIBLE);
				if( checkedId ==  curtain0Off.getId())
					curtain0FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain0Ignore.getId() )
					curtain0FuncView.setVisibility(View.GONE);
			}
        });

        curtain1PowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == curtain1On.getId() )
					curtain1FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain1Off.getId() )
					curtain1FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain1Ignore.getId() )
					curtain1FuncView.setVisibility(View.GONE);
			}
        });
        curtain2PowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == curtain2On.getId() )
					curtain2FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain2Off.getId() )
					curtain2FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain2Ignore.getId() )
					curtain2FuncView.setVisibility(View.GONE);
			}
        });
        
        curtain3PowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == curtain3On.getId() )
					curtain3FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain3Off.getId() )
					curtain3FuncView.setVisibility(View.VISIBLE);
				if( checkedId == curtain3Ignore.getId() )
					curtain3FuncView.setVisibility(View.GONE);
			}
        });
        
        acPowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == acOn.getId() )
					acFuncView.setVisibility(View.VISIBLE);
				if( checkedId == acOff.getId() )
					acFuncView.setVisibility(View.GONE);
				if( checkedId == acIgnore.getId() )
					acFuncView.setVisibility(View.GONE);
			}
        });
        
        tvPowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == tvOn.getId() )
					tvFuncView.setVisibility(View.VISIBLE);
				if( checkedId == tvOff.getId() )
					tvFuncView.setVisibility(View.GONE);
				if( checkedId == tvIgnore.getId() )
					tvFuncView.setVisibility(View.GONE);
			}
        });
        
        stPowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == stOn.getId() )
					stFuncView.setVisibility(View.VISIBLE);
				if( checkedId == stOff.getId() )
					stFuncView.setVisibility(View.GONE);
				if( checkedId == stIgnore.getId() )
					stFuncView.setVisibility(View.GONE);
			}
        });
        
        dvPowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == dvOn.getId() )
					dvFuncView.setVisibility(View.VISIBLE);
				if( checkedId == dvOff.getId() )
					dvFuncView.setVisibility(View.GONE);
				if( checkedId == dvIgnore.getId() )
					dvFuncView.setVisibility(View.GONE);
			}
        });
        
        prPowerGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId == prOn.getId() )
					prFuncView.setVisibility(View.VISIBLE);
				if( checkedId == prOff.getId() )
					prFuncView.setVisibility(View.GONE);
				if( checkedId == prIgnore.getId() )
					prFuncView.setVisibility(View.GONE);
			}
        });
    }
    
    /**
     * Sends the section id, four little-endian bytes, under three commands whose replies are the
     * 4114, 8212 and 4119 cases of responseHandler. The calling thread sleeps 50 ms after each
     * send, so a call takes at least 150 ms; onCreate calls it on the main thread and RefreshTask
     * on the timer thread.
     */
    private void requestSectionInfo(int sid){
		byte[] mac = new byte[4];
		for(int i = 0;i < 4; i++){ 
			mac[i] = (byte)(sid >>> (i*8));
		}
		// switches, zone switches and curtains of the section
		deviceConnection.sendCommand(4114, mac, mac.length);
	    try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		deviceConnection.sendCommand(8212, mac, mac.length);
	    try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    deviceConnection.sendCommand(4119, mac, mac.length);
	    try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Asks the device for its clock with a four-byte zero payload; the 36881 case compares the
     * reply with the phone's time.
     */
    private void requestDateTime(){
		byte[] mac = new byte[4];
		for(int i = 0;i < 4; i++){ 
			mac[i] = (byte) 0x0;
		}
		deviceConnection.sendCommand(36881, mac, mac.length);
	}
    
    /**
     * After a repeat time is picked, the time text is updated and the device clock is requested
     * for comparison.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
		 new TimePickerDialog.OnTimeSetListener() {
    		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    			selectedHour = hourOfDay;
    			selectedMinute = minute;

    			updateTimeText();
    			requestDateTime();
    		}
	 };
    
    /**
     * monthOfYear is zero-based, hence the +1; e.g. month index 0 becomes "01", and hour 9 becomes
     * "09".
     */
    protected DateTimePickerDialog.OnDateTimeSetListener dateSetListener =
    		new DateTimePickerDialog.OnDateTimeSetListener() {
		public void onDateTimeSet(DatePicker view, TimePicker view2, int year, int monthOfYear,
		int dayOfMonth ,int hour, int minute) {
			int month;
			month = monthOfYear+1;
			Log.v("got date", year+"-"+month+"-"+dayOfMonth);
			
			String mm = String.format("%02d", month);
			String dd = String.format("%02d", dayOfMonth);
			String h =  String.format("%02d", hour);
			String m =  String.format("%02d", minute);

			// The text follows the pattern "yyyy-MM-dd HH:mm", the same one the 36881 case parses;
			// saveSituation copies it unchanged into an 'sc,1' segment.
			dateTimeTxt.setText( (year+"-"+mm+"-"+dd+" "+h+":"+m));
			
			requestDateTime();
		}
	};
	
	/**
	 * Created with the activity on the main thread, so every reply posted by onResponse is handled
	 * there: msg.what is the command type and the "data" bytes are decoded with the default
	 * charset. Replies hold records split by "&&" whose fields are split by "##". Because messages
	 * are queued, none is handled until onCreate has returned, by which time both adapters and
	 * list views exist.
	 */
	protected Handler responseHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			String strResp = "";
			byte[] data = null;
			
			if( bundle != null ){
				data = bundle.getByteArray("data");
				strResp = (data != null) ? new String( data ) : "";
			}
			
			switch(msg.what){
				case 36881:
					Date devDateTime = new Date();
					Log.v("SYS_GET_DATETIME", strResp.trim());
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
					try {
						// If parsing fails, devDateTime keeps the time it was created, close to
						// now, so the difference stays small and no dialog is offered.
						devDateTime = sdf.parse(strResp.trim());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					Date curDateTime = new Date();
					
					Long devSeconds,curSeconds;
					devSeconds = devDateTime.getTime()/1000;
					curSeconds = curDateTime.getTime()/1000;
					
					// offer to sync when the device clock is off by more than 5 minutes
					if( Math.abs(devSeconds-curSeconds) > 5*60 ){
						AlertDialog dialog = new AlertDialog.Builder(ActSituationSetting.this).create();
						dialog.setTitle("The time may be incorrect on device!");
						dialog.setMessage("智能网关(8200) 上的日期可能不正确, 是否用手机目前的时间来设置?\n"+
										  "(8200时间为:"+strResp.trim()+")");
						// The yes-labelled button is registered as BUTTON_NEGATIVE and is the one
						// that sends the phone's time; the cancel label sits on BUTTON_POSITIVE.
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								 ByteArrayBuffer bab = new ByteArrayBuffer(24);
								 
								 String s;
						    	 Date curDate = new Date();
						    	 // Month, day, hour, minute, year: 12 characters, padded below to
						    	 // 16.
						    	 SimpleDateFormat sysdateformat = new SimpleDateFormat("MMddHHmmyyyy");  
						    	 s = sysdateformat.format(curDate);  
						    	 System.out.println(s); 
						    	 
						    	 TimeZone tz = TimeZone.getDefault( );
						    	 Calendar cal = Calendar.getInstance(TimeZone.getDefault());
						    	 SimpleDateFormat TZformat = new SimpleDateFormat("Z");
						    	 
						    	 // Pattern "Z" gives an offset such as "+0800", five bytes, padded
						    	 // below to eight, so the payload totals the 24 bytes the buffer
						    	 // was sized for.
						    	 String tzStr = TZformat.format(cal.getTime());
								 
								 // 8-byte time zone field followed by a 16-byte date field, zero-padded
								 byte[] fill = new byte[1];
								 fill[0] = (byte)0x0;
								 bab.append(tzStr.getBytes(), 0, tzStr.getBytes().length);
								 for( int i=0; i<8-tzStr.getBytes().length; i++)
									 bab.append(fill, 0, 1);
								 
                                 bab.append(s.getBytes(), 0, s.getBytes().length);
								 for( int i=0; i<16-s.getBytes().length; i++)
									 bab.append(fill, 0, 1);
								 deviceConnection.sendCommand(37138, bab.toByteArray(), bab.toByteArray().length);
								 dialog.dismiss();
							}
							
						});
						
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					break;
				case 8212:
					Log.v("ZE_GET_SW", strResp.trim());
					String[] arg2 = strResp.trim().split("&&");
					// The zone list is rebuilt on each reply while zswStates is kept. Defaults
					// "id,2" are added only when zswStates was empty before the loop, so states
					// set by an applied 'zs' segment or by earlier taps survive repeated replies.
					zswItems.clear();
					if( arg2.length > 0 && arg2[0].length() > 0 ){
						zswItems.clear();
						
						int havezsw = zswStates.size();
						int height = 0;
						// Row height is the measured radio height, or 48 when it is under 46 as
						// before layout, plus 8; e.g. three zones before layout give 3 * 56 = 168
						// pixels.
						int add = ((curtain0On.getMeasuredHeight()<46) ? 48 : curtain0On.getMeasuredHeight())+8;
						for( int i=0; i < arg2.length; i++ ){
							Log.v("zsw", arg2[i]);
							zswItems.add(arg2[i]);
							String[] argv = arg2[i].trim().split("##");
							if(havezsw < 1){
								zswStates.add(argv[0]+","+"2");
							}
							height += add;
						}
						zswListView.setAdapter(zswAdapter);
						layoutParams= zswListView.getLayoutParams();
				        layoutParams.height=height;
						zswListView.setLayoutParams(layoutParams);
						zswAdapter.notifyDataSetChanged();
						Log.v("z_listView", "height="+height);
						
					}else{
						// An empty reply hides the zone list.
						zswListView.setVisibility(View.GONE);
					}
					break;
				case 4119:
					Log.v("RF_GET_SECTION_CURTAINS", strResp.trim());
					String[] arg3 = strResp.trim().split("&&");
					// Exactly four records fill the four curtain labels from field 2; any other
					// count leaves them unchanged.
					if( arg3.length == 4 ) {
						String[] argv = arg3[0].split("##");
						curtain0Txt.setText( argv[2] );
						argv = arg3[1].split("##");
						curtain1Txt.setText( argv[2] );
						argv = arg3[2].split("##");
						curtain2Txt.setText( argv[2] );
						argv = arg3[3].split("##");
						curtain3Txt.setText( argv[2] );
					}
					break;
				case 4117:
					Log.v("RF_GET_SITUATION", strResp.trim());
					// Field 1 is the name and field 3 the '##'-joined segments, each replayed by
					// applyCommand in order. A non-empty name also ends RefreshTask's repeat of
					// this request.
					String[] arg1 = strResp.trim().split("&&");
					if( arg1.length > 0 ){
						situName.setText(arg1[1]);
						String[] cmds = arg1[3].trim().split("##");
						Log.v("RF_GET_SITUATION", "cmds.length="+cmds.length);
						for( int i=0; i < cmds.length; i++ ){
							applyCommand(cmds[i]);
						}
						// The 'sw' segment changed states directly, so the switch list is redrawn
						// to show it.
						swAdapter.notifyDataSetChanged();
						bindListeners();
					}
					break;
				case 4114:
					Log.v("RF_GET_SECTION", strResp.trim());
					// Records from index 3 on are switches. Dimmer rows, with a leading '^' in
					// field 2, count 128 pixels, others the measured radio height, or 48 when
					// under 10, plus 8; e.g. one dimmer and two plain switches before layout give
					// 128 + 56 + 56 = 240.
					String[] arg = strResp.trim().split("&&");
					if( arg.length > 0 ){
						// Once at least one switch has been added, RefreshTask stops requesting
						// the section again.
						swItems.clear();
						int height = 0;
						for( int i=3; i < arg.length; i++ ){
							Log.v("RF sw", arg[i]);
							swItems.add(arg[i]);
							String[] argv = arg[i].split("##");
							boolean isDimmer  = (argv[2].indexOf("^") == 0) ? true : false;
							height += ( isDimmer ? 128 : ((curtain0On.getMeasuredHeight()<10 ) ? 48 : curtain0On.getMeasuredHeight())+8 );
						}
						swListView.setAdapter(swAdapter);
						Log.v("m_listView", "height="+height);
						layoutParams= swListView.getLayoutParams();
				        layoutParams.height=height;
						swListView.setLayoutParams(layoutParams);
						swAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	};
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Views and listeners are bound first so replies and applyCommand find their widgets. The
    	// extras "index", "section_id" and "situ_serial" default to -1. Requests are sent before
    	// the adapters below are created, which works because responseHandler runs replies only
    	// after this method has returned.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.situation_setting);
        
        bindViews();
        bindListeners();
		Intent intent = getIntent();
		curIndex = intent.getIntExtra("index", -1);
		sectionId = intent.getIntExtra("section_id", -1);
        situSerial = intent.getIntExtra("situ_serial", -1);
		Log.v("ActSituationSetting", "m_curIndex="+curIndex+",section_id="+sectionId+"situ_serial="+situSerial);
		
		if( curIndex >= 0 )
			deviceConnection = ActivityMain.devices.get(curIndex);
        
		if( deviceConnection != null ){
			// Registers for replies; onDestroy removes the registration.
			deviceConnection.addIOCtrlListener(this);
	        
	        if( sectionId >= 0 ){
	        	requestSectionInfo(sectionId);
			}

	        // Only a positive serial is loaded; otherwise the form keeps its defaults and
	        // saveSituation sends serial 0.
	        if( situSerial > 0 ){
	        	requestSituation(situSerial);
	        }
	        
			
		}
        
        swAdapter = new SwitchAdapter(ActSituationSetting.this);
        swListView = (ListView) findViewById(R.id.listView_sw);
        
        zswAdapter = new ZoneSwitchAdapter(ActSituationSetting.this);
        zswListView = (ListView) findViewById(R.id.listView_zsw);
        
        // A daemon timer, so it does not keep the process alive; first run after two seconds, then
        // every two seconds.
        refreshTimer = new Timer(true);
	    refreshTimer.schedule(new RefreshTask(), 2*1000, 2*1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Only id 0, the repeat-time picker, is known; it opens at selectedHour and selectedMinute in
     * 24-hour mode.
     */
    @Override  
    protected Dialog onCreateDialog(int id) {  
    	switch(id) {  
    	case 0:  
    		return new TimePickerDialog(this, timeSetListener, selectedHour, selectedMinute, true);  
    	} 
    	return null; 
    }  

	/**
	 * Returning true lets the menu show; its single item is added in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
    /**
     * Stops the retry timer and unregisters, so no further replies reach this activity's handler.
     */
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
    	refreshTimer.cancel();
    	
    	deviceConnection.removeIOCtrlListener(this);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch(item.getItemId()) {
			case 1:
				// The screen closes only when saveSituation sent the record; on input errors it
				// stays open with the toast shown.
				if( saveSituation(situSerial) )
					finish();
				break;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before every menu display; the size check adds the Save item,
		// id 1, only once.
		if( menu.size() == 0 )
			menu.add(0, 1, 1, getText(R.string.btn_save).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResponse(int type, Object sender, byte[] data) {
		
		// May be called on the connection's own thread, so it only wraps the reply in a Message
		// for responseHandler; type becomes msg.what. A null payload sends no bundle, and the
		// handler then reads an empty string.
		Message msg = responseHandler.obtainMessage();
		msg.what = type;
		msg.obj = sender;
		
		if( data != null ){
			String str = new String(data);
    		Bundle bundle = new Bundle();
    		bundle.putByteArray("data", data);
    		msg.setData(bundle);
    	}
		responseHandler.sendMessage(msg);
	}
	
	/**
	 * Runs on the timer's thread. The section is requested again while no switch row exists, and
	 * the situation while the name box is empty; when neither is needed count stays 0 and the
	 * timer cancels itself, which also happens at once when there is no section id and no positive
	 * serial.
	 */
	public class RefreshTask extends TimerTask {  
		  
	    public void run() {  
	    	// keep asking until the section and the situation have arrived
	    	int count=0;
	    	if( swItems.size() < 1 && sectionId >= 0 ){
	    		requestSectionInfo(sectionId);
	    		count++;
	    	}
	    	
	    	if( situName.getText().toString().length() < 1 && situSerial > 0 ){
	    		requestSituation(situSerial);
	    		count++;
	    	}
	    	
	    		
	    	if( count == 0 ){
	    		Log.v("timer", "timer stoped");
	    		refreshTimer.cancel();
	    	}
	    }  
	} 

}
