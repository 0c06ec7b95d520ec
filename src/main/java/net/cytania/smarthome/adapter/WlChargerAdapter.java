/*
 * Shows the connection's wireless charger entries as list rows and turns taps on a row's on/off
 * icons into device commands. When the live view's control button is 5 and a token is selected,
 * getCount and getItem both count only the frames whose token matches it. getView draws each
 * frame's name, signal level and status text, then tags the on/off icons with the frame id. The
 * shared click listener reads that id back, finds the frame, checks the user's privilege, and
 * either hands the frame to the live view or sends a 20-byte on/off packet as command 154.
 */
package net.cytania.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Keeps no list of its own: count, items and clicks all read device.wirelessChargerItems at call
 * time, so they always see the current contents.
 */
public class WlChargerAdapter extends BaseAdapter {
	private LayoutInflater	inflater = null;  
	private Context			context;
	private ActivityLiveView_v3	liveView = null;
	/**
	 * May be null, in which case the list is empty and clicks do nothing.
	 */
	private CameraConnection	device = null;
	
	public WlChargerAdapter(Context c, ActivityLiveView_v3 liveView, CameraConnection camera){
		this.context = c;
		this.liveView = liveView;
		this.device = camera;
        this.inflater = LayoutInflater.from(c);
    }
	
	/**
	 * With filtering on, this counts the matching frames. For example, tokens [3, 5, 3] with
	 * selected token 3 give a count of 2. A selected token below 0 falls through to the full size.
	 */
	public int getCount() {  
        if(device == null) return 0;
        
    	if(liveView.getCtrlBtn() == 5)
    	{
    		if(liveView.getSelectedToken() >= 0)
    		{
    			int cnt = 0;
    			for(int i = 0; i < device.wirelessChargerItems.size(); i++)
    			{
    				CommandFrame	cFrame = device.wirelessChargerItems.get(i);
    				if(cFrame.getToken() == liveView.getSelectedToken()) cnt++;
    			}
    			return cnt;
    		}
    	}
    	
        return device.wirelessChargerItems.size();
    }  
  
    /**
     * Uses the same filter as getCount, so a position counts only matching frames. With tokens [3,
     * 5, 3] and selected token 3, position 1 returns the frame at list index 2. A position past
     * the last match returns null.
     */
    public Object getItem(int position) {  
        if(device == null) return null;
        
        // 子设备界面下按所属设备过滤
    	if(liveView.getCtrlBtn() == 5)
    	{
    		if(liveView.getSelectedToken() >= 0)
    		{
    			int cnt = 0;
    			for(int i = 0; i < device.wirelessChargerItems.size(); i++)
    			{
    				CommandFrame	cFrame = device.wirelessChargerItems.get(i);
    				if(cFrame.getToken() == liveView.getSelectedToken()) 
    				{
    					if(cnt == position) return cFrame;
    					else				cnt++;
    				}
    			}
    			
    			return null;
    		}
    	}
        
        return device.wirelessChargerItems.get(position);  
    }  
  
    /**
     * The id is just the position, so it changes whenever the filter or list order changes.
     */
    public long getItemId(int position) {  
        return position;  
    }  
    
	/**
	 * Caches a row's child views in the row's tag, so a reused row skips the findViewById lookups.
	 */
	public final class ViewHolder {
        public TextView	nameText;
        public TextView	infoText;
        public TextView	iconText;
        public ImageView onIcon;
        public ImageView offIcon;
        public ImageView signalIcon;
     }
	
    // 开/关图标的点击监听器
    private View.OnClickListener clickListener = new View.OnClickListener() {
    	
			@Override
			public void onClick(View v) {

				// The id comes from the tag set in getView. Looking the frame up by id, not by
				// position, keeps the click correct whatever filter is active.
				Integer deviceID = (Integer)v.getTag(R.id.tag_dev_id);
				
				if(device == null) return;

				CommandFrame cFrame = null;
        	
				// 查找列表中的目标
				for(int i = 0; i < device.wirelessChargerItems.size(); i++) {	
					CommandFrame	dFrame = device.wirelessChargerItems.get(i);
					if(dFrame.getId() == deviceID) { cFrame = dFrame; break; }
				}
				if(cFrame == null)	return;
				
				// 判断当前用户的权限是否足够操作前端设备
	        	if(liveView.hasPrivilege(device, 2) == false) {
	        		DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
	        		return;
	        	}

				// 状态为100或101的项目，切换到对应设备的子界面
	        	if( (cFrame.getExtA() == 100) || (cFrame.getExtA() == 101) ) {
	        		liveView.handleOfflineDevice(cFrame.getId()); 
	        		return;
	        	}
	        	
				ByteArrayBuffer bufPackets = null;
				byte		reserved[] = { 0 };
				byte		bitFlag[] = { 1 };
				byte		cmdOn[] = { 1 };
				byte		cmdOff[] = { 2 };
				// Capacity 20 = 4 bytes of device id + 4 bytes of command and reserved bytes + 12
				// flag bytes.
				bufPackets = new ByteArrayBuffer(4 + 4 + 12);

				// 要操作的无线充电设备的ID
				bufPackets.append(ByteUtils.intToBytes(deviceID), 0, 4);
				
        		// Only the two icon ids go on; any other view returns before vibrating or sending
        		// anything.
        		switch(v.getId()) {
        		case R.id.item_icon_on: {
        			
        			// 震动反馈
        			ActivityMain.vibrator.vibrate(150);
        			
        			// 开启命令，后跟3个保留字节
        			bufPackets.append(cmdOn, 0, 1);
        			bufPackets.append(reserved, 0, 1);
        			bufPackets.append(reserved, 0, 1);
        			bufPackets.append(reserved, 0, 1);

        			// 更新本地状态
        			cFrame.applyFlagWord((short)1);
        			break; 
        		}
        		case R.id.item_icon_off: {
        			
        			// 震动反馈
        			ActivityMain.vibrator.vibrate(150);

        			// 关闭命令，后跟3个保留字节
        			bufPackets.append(cmdOff, 0, 1);
        			bufPackets.append(reserved, 0, 1);
        			bufPackets.append(reserved, 0, 1);
        			bufPackets.append(reserved, 0, 1);

        			// 更新本地状态
        			cFrame.applyFlagWord((short)2);  
        			break; 
        		}
        		
        		default: return;
        		}
				
        		// 剩余12字节标志位填充为1
    			for(int i = 0; i < 12; i++)
    			{
    				// The final layout is id (4) + command (1) + reserved (3) + twelve bytes of 1,
    				// which gives 20 bytes in all.
    				bufPackets.append(bitFlag, 0, 1);
    			}
    			
    			// 发送命令
    			device.sendCommand(154, bufPackets.toByteArray(), bufPackets.toByteArray().length);
			}
		};

   
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
		
		CommandFrame	item = (CommandFrame)getItem(position);

        ViewHolder holder = null;  
        // A new row is inflated only when the list has no view to reuse; otherwise the cached
        // holder is taken from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.liveview_ctrl_wlcharger_item, null);
            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.tv_name);
            holder.infoText = (TextView)convertView.findViewById(R.id.tv_info);
            holder.iconText = (TextView)convertView.findViewById(R.id.tv_icon);	
            holder.iconText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.onIcon = (ImageView) convertView.findViewById(R.id.item_icon_on);
            holder.offIcon = (ImageView) convertView.findViewById(R.id.item_icon_off);
            holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder)convertView.getTag();
            
        }  
        
        convertView.getLayoutParams();
		holder.nameText.setText(item.getName());

    	convertView.setTag(holder);
    	
        // Both icons carry the frame id and share one listener, which tells on from off by the
        // view id.
        holder.onIcon.setTag(R.id.tag_dev_id, item.getId());
        holder.offIcon.setTag(R.id.tag_dev_id, item.getId());
        holder.onIcon.setOnClickListener(clickListener);
        holder.offIcon.setOnClickListener(clickListener);
		// extA values 0, 100 and 101 show the empty signal icon, and 1 to 3 show rising levels.
		// Any other value, negative ones included, shows full signal.
		switch(item.getExtA())
		{
			case 0: case 100: case 101:	holder.signalIcon.setImageResource(R.drawable.wifi_00);		break;
			case 1:						holder.signalIcon.setImageResource(R.drawable.wifi_20);		break;
			case 2:						holder.signalIcon.setImageResource(R.drawable.wifi_40);		break;
			case 3:						holder.signalIcon.setImageResource(R.drawable.wifi_80);		break;
			default:					holder.signalIcon.setImageResource(R.drawable.wifi_full);	break;
		}
		
		// 离线或状态为100/101的项目不显示信息
		if( (item.getExtA() == 0) || (item.getExtA() == 100) || (item.getExtA() == 101) )	holder.infoText.setText("");
		else
		{
			// PTU/PRU/电压/电流的字符串描述
			double vcc = item.shortA; vcc /= 1000;
			String strVcc = String.format("%.2f", vcc);
			String strInfo = "PTU-" + (char)item.protoF + " PRU-" + (char)item.protoG + " " + context.getString(R.string.txt_voltage) + "-" + strVcc + 
					"V " + context.getString(R.string.txt_curr) + "-" + item.shortB + "mA";

			holder.infoText.setText(strInfo);
		}
          
        return convertView;  
    }
}
