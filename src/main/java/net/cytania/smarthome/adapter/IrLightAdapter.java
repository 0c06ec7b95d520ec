/*
 * Lists the IR light entries from the connection's irLightItems, one row per item, each with a
 * name and thirteen command buttons. getCount and getItem narrow the list to items matching the
 * live view's selected token when control button 5 is active and that token is non-negative.
 * getView tags every button with the item id and attaches one shared listener. That listener
 * checks privilege level 2, finds the item by id, maps the tapped button to a command number from
 * 0 to 12 and passes it to sendLightCommand. sendLightCommand packs the id and the command into a
 * payload sent as command 155.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class IrLightAdapter extends BaseAdapter {
    private LayoutInflater          inflater        = null;  
    private CameraConnection           device          = null; 
    private Context 				context;
    private ActivityLiveView_v3     liveView;
    
    public IrLightAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection device)
    {
    	this.context = context;
    	this.liveView = liveView;
        this.device = device;
        inflater = LayoutInflater.from(context);
    }
    
    public final class LightViewHolder {
        public TextView         itemName;
        public ImageButton	    btnPower;
        public Button           btnGalaxy;
        public Button           btnSleep;
        public Button           btnRead;
        public Button           btnEco;
        public Button           btnModerate;
        public Button           btnToYellow;
        public Button           btnToWhite;
        public Button           btnBrightDec;
        public Button           btnBrightInc;
        public Button           btnWhite;
        public Button           btnYellow;
        public Button           btnNature;
    }

    /**
     * 获取灯具总数量
     */
    @Override
    public int getCount() {  
    	// Filtered mode: with tokens 2, 2, 7 and selected token 2, the count is 2. Otherwise the
    	// full list size is returned.
    	if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.irLightItems.iterator();
			while(iter.hasNext()) {
				CommandFrame socketitem = iter.next();
				if (socketitem.getToken() == liveView.getSelectedToken())
					count++;
			}
			return count;
		} else
			return device.irLightItems.size();        
    }

    /**
     * 根据位置获取灯具
     */
    @Override
    public Object getItem(int position) {
    	if (device == null) return null;
    	
    	// Returns the position-th item whose token matches, or null when there are fewer matches
    	// than the position.
    	if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.irLightItems.iterator();
			while(iter.hasNext()) {
				CommandFrame socketitem = iter.next();
				if (socketitem.getToken() == liveView.getSelectedToken()){
					if(count == position)
						return socketitem;
					else
						count++;
				}
			}
			return null;
		} else {
			// Unfiltered mode indexes irLightItems directly.
			return device.irLightItems.get(position);   
		}
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * 获取每个条目所显示的视图对象
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)        
	public View getView(int position, View convertView, ViewGroup parent) { 
		// Here the holder is a local, not a field, so each call works only with the holder of its
		// own row.
		LightViewHolder holder = null;
		CommandFrame socket = null;
		socket = (CommandFrame) getItem(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_ir_light_item, null);
			holder = new LightViewHolder();
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name); 				            
			holder.btnPower = (ImageButton) convertView.findViewById(R.id.btn_power);   			
			holder.btnGalaxy = (Button) convertView.findViewById(R.id.btn_galaxy);
			holder.btnSleep = (Button) convertView.findViewById(R.id.btn_sleep);
			holder.btnRead = (Button) convertView.findViewById(R.id.btn_read);
			holder.btnEco = (Button) convertView.findViewById(R.id.btn_eco);
			holder.btnModerate = (Button) convertView.findViewById(R.id.btn_moderate);
			holder.btnToYellow = (Button) convertView.findViewById(R.id.btn_to_yellow);
			holder.btnToWhite = (Button) convertView.findViewById(R.id.btn_to_white);
			holder.btnBrightDec = (Button) convertView.findViewById(R.id.btn_bright_dec);
			holder.btnBrightInc = (Button) convertView.findViewById(R.id.btn_bright_inc);
			holder.btnWhite = (Button) convertView.findViewById(R.id.btn_white);
			holder.btnNature = (Button) convertView.findViewById(R.id.btn_nature);
			holder.btnYellow = (Button) convertView.findViewById(R.id.btn_yellow);
			convertView.setTag(holder);
		} else {
			holder = (LightViewHolder) convertView.getTag();
		} 
		
		holder.itemName.setText(socket.getName());
		// Every button in the row carries this id, so the shared listener can tell which light was
		// tapped.
		int id = socket.getId();
		
		holder.btnPower.setTag(id);
		holder.btnPower.setOnClickListener(clickListener);
		
		holder.btnGalaxy.setTag(id);
		holder.btnGalaxy.setOnClickListener(clickListener);
		
		holder.btnSleep.setTag(id);
		holder.btnSleep.setOnClickListener(clickListener);
		
		holder.btnRead.setTag(id);
		holder.btnRead.setOnClickListener(clickListener);
		
		holder.btnEco.setTag(id);
		holder.btnEco.setOnClickListener(clickListener);
		
		holder.btnModerate.setTag(id);
		holder.btnModerate.setOnClickListener(clickListener);
		
		holder.btnToWhite.setTag(id);
		holder.btnToWhite.setOnClickListener(clickListener);
		
		holder.btnToYellow.setTag(id);
		holder.btnToYellow.setOnClickListener(clickListener);
		
		holder.btnBrightDec.setTag(id);
		holder.btnBrightDec.setOnClickListener(clickListener);
		
		holder.btnBrightInc.setTag(id);
		holder.btnBrightInc.setOnClickListener(clickListener);
		
		holder.btnWhite.setTag(id);
		holder.btnWhite.setOnClickListener(clickListener);
		
		holder.btnNature.setTag(id);
		holder.btnNature.setOnClickListener(clickListener);
		
		holder.btnYellow.setTag(id);
		holder.btnYellow.setOnClickListener(clickListener);
		
		return convertView;
	}
   
    /**
     * One listener serves every button on every row. It tells buttons apart by view id and tells
     * lights apart by the tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {  
        @Override  
        public void onClick(View view) {  
			ActivityMain.vibrator.vibrate(150);

			// The tag holds a boxed Integer set in getView and is unboxed here.
			int id = (Integer)view.getTag();
			
			if (device == null) return;
			// Only the limit message is shown when the user lacks privilege level 2.
			if(!liveView.hasPrivilege(device, 2)){
				DialogHelper.showMessage(context, 
						context.getText(R.string.tips), 
						context.getText(R.string.txt_auth_user_privilege_limit), 
						context.getText(R.string.btn_ok));
				return;
			}
			
			ByteArrayBuffer buffer = null;
			
			CommandFrame socket = null;
			Iterator<CommandFrame> iter = device.irLightItems.iterator();
			while(iter.hasNext()) {
				CommandFrame socketitem = iter.next();
				if (socketitem.getId() == id) {
					socket = socketitem;
					break;
				}
			}
			// A tag whose id is no longer in irLightItems sends nothing.
			if (socket == null) return;
			buffer = new ByteArrayBuffer(20);
			int control = (int)socket.getId();
			byte[] data1 = ByteUtils.intToBytes(control);
			buffer.append(data1, 0, 4);
			
			// The command numbers follow this switch, not the button layout. For example,
			// btn_to_yellow sends 4, btn_eco sends 6 and btn_nature sends 12. Any other view sends
			// nothing.
			switch(view.getId()){
				case R.id.btn_power: {																				
					sendLightCommand(socket.getId(), 0);
					return;
				}
				
				case R.id.btn_galaxy: {
					sendLightCommand(socket.getId(), 1);
					return;
				}
				
				case R.id.btn_sleep: {	
					sendLightCommand(socket.getId(), 2);	
					return;
				}
				
				case R.id.btn_read: {								
					sendLightCommand(socket.getId(), 3);
					return;
				}
				
				case R.id.btn_to_yellow: {
					sendLightCommand(socket.getId(), 4);
					return;
				}
				
				case R.id.btn_to_white: {
					sendLightCommand(socket.getId(), 5);
					return;
				}
				
				case R.id.btn_eco: {	
					sendLightCommand(socket.getId(), 6);
					return;
				}
				
				case R.id.btn_moderate: {								
					sendLightCommand(socket.getId(), 7);
					return;
				}
				
				case R.id.btn_bright_dec: {
					sendLightCommand(socket.getId(), 8);
					return;
				}
				
				case R.id.btn_bright_inc: {
					sendLightCommand(socket.getId(), 9);
					return;
				}
				
				case R.id.btn_white: {	
					sendLightCommand(socket.getId(), 10);
					return;
				}
				
				case R.id.btn_yellow: {								
					sendLightCommand(socket.getId(), 11);
					return;
				}
				
				case R.id.btn_nature: {
					sendLightCommand(socket.getId(), 12);
					return;
				}
				
				default: {		
					return;
				}
			}												
        }  
    };
    
	/**
	 * Each field is the 4 bytes returned by ByteUtils.intToBytes, so the payload is 4 + 4 + 4 + 12
	 * = 24 bytes, which matches the buffer's starting capacity. For id 7 and cmd 3, the payload is
	 * the 4 bytes for 7, the 4 bytes for 3 twice, then twelve zero bytes.
	 */
	private void sendLightCommand(int id, int cmd)
	{
		// device id, the command twice, then 12 reserved bytes
		ByteArrayBuffer buffer = new ByteArrayBuffer(24);
		// A single zero byte, appended twelve times below.
		byte reserved[] = new byte[]{(byte)0};
		int control = id;
		byte[] data1 = ByteUtils.intToBytes(control);
		buffer.append(data1, 0, 4);
		
		data1 = ByteUtils.intToBytes(cmd);
		buffer.append(data1, 0, 4);
		
		data1 = ByteUtils.intToBytes(cmd);
		buffer.append(data1, 0, 4);
		
		for(int i = 0; i < 12; i++){
			buffer.append(reserved, 0, 1);
		}
		// The length passed is that of a fresh toByteArray copy, which is 24 here.
		device.sendCommand(155, buffer.toByteArray(), buffer.toByteArray().length);		
	}  
}
