/*
 * Lists the IR relay entries from the connection's irRelayItems as display-only rows with an icon,
 * a name and a visible signal icon; no click handling is attached. getCount and getItem switch to
 * filtered mode when the live view reports control button 5 and a non-negative selected token. In
 * that mode they compare each item's token with the static ActivityLiveView_v3.currentToken, not
 * with getSelectedToken. getView fetches through getItem, so it sees the same filtered order.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;

public class IrRelayAdapter extends BaseAdapter {
	private LayoutInflater 			inflater 	= null;
	private RelayViewHolder 		holder 		= null;
	private CameraConnection 			device 		= null;
	private Context 				context;
	private ActivityLiveView_v3 	liveView;

	public IrRelayAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection device) {
		this.context = context;
		this.liveView = liveView;
		this.device = device;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 获取电源总数量
	 */
	@Override
	public int getCount() {
		// With no connection the list is empty.
		if (device == null) return 0;
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.irRelayItems.iterator();
			while(iter.hasNext()) {
				CommandFrame plugitem = iter.next();
				// The match here is against the static currentToken, although the mode check above
				// reads getSelectedToken.
				if (plugitem.getToken() == ActivityLiveView_v3.currentToken)
					count++;
			}
			return count;
		} else
			return device.irRelayItems.size();
	}

	/**
	 * 根据位置获取电源
	 */
	@Override
	public Object getItem(int position) {
		if (device == null) return null;
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.irRelayItems.iterator();
			while(iter.hasNext()) {
				CommandFrame plugitem = iter.next();
				// Returns the position-th item that matches currentToken, or null when there are
				// fewer matches.
				if (plugitem.getToken() == ActivityLiveView_v3.currentToken){
					if(count == position)
						return plugitem;
					else
						count++;
				}
			}
			return null;
		}
		// Unfiltered mode indexes irRelayItems directly.
		return device.irRelayItems.get(position);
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
		CommandFrame socket = null;
		socket = (CommandFrame) getItem(position);
		
		// A new row gets its holder and icon typeface once; a recycled row reuses the holder kept
		// in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_ir_relay_item, null);
			holder = new RelayViewHolder();
			holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);			
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.signalIcon = (ImageView)convertView.findViewById(R.id.item_icon_signal);
			convertView.setTag(holder);
		} else {
			holder = (RelayViewHolder) convertView.getTag();
		}
		
		holder.name.setText(socket.getName());
		// The signal icon is made visible on each bind, but no signal level is set on it.
		holder.signalIcon.setVisibility(View.VISIBLE);		
		// The icon's tag holds the item id, but this adapter does not read it back.
		holder.icon.setTag(socket.getId());
		return convertView;
	}

    public final class RelayViewHolder {
        public TextView	        	icon;
        public TextView         	name;
        public ImageView            signalIcon;        
    }

}
