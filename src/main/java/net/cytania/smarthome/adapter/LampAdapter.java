/*
 * Lists the lamp items of a camera connection's windowItems and lets each row's icon toggle a
 * lamp. When the live view's control button is 5 and a token is selected, getCount and getItem
 * keep only items with that token; otherwise every item shows in list order. getView fills a
 * recycled row and tags the icon with the item id. The click handler looks the item up again and
 * checks privilege. It then either hands the item to the live view or sends a 20-byte toggle
 * payload with command 154.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class LampAdapter extends BaseAdapter{
	private Context context;
	private ActivityLiveView_v3 liveView;
	private LayoutInflater inflater = null;
	private CameraConnection device = null;
	
	public LampAdapter(Context context, ActivityLiveView_v3 lv, CameraConnection device){
		this.context = context;
		this.liveView = lv;
		this.device = device;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		if(device == null){
			return 0;
		}
		
		// class type 5: only list items of the selected group
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)){
			// The filtered count is recomputed on every call, so it follows the current selection
			// without caching.
			int counter = 0;
			for(final CommandFrame cmd : device.windowItems){
				if(cmd.getToken() == liveView.getSelectedToken()){
					counter += 1;
				}
			}
			
			return counter; 
		}else{
			return device.windowItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(device == null){
			return null;
		}
		
		// Uses the same filter as getCount: position n is the n-th item whose token matches. For
		// example, tokens [3, 7, 3] with token 3 selected give position 1 the third item. The
		// unfiltered branch indexes windowItems directly.
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)){
			int counter = 0;
			for(final CommandFrame cmd : device.windowItems){
				if(cmd.getToken() == liveView.getSelectedToken()){
					if(counter == position){
						return cmd;
					}else{
						counter += 1;
					}
				}
			}
			
			return null;
		}else{
			return device.windowItems.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommandFrame item = (CommandFrame) getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.liveview_ctrl_lamp_item,
					null);
			holder = new ViewHolder();

			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_icon);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);
			holder.timeView = (ImageView) convertView
					.findViewById(R.id.item_icon_time);
			holder.signalView = (ImageView) convertView
					.findViewById(R.id.item_icon_signal);

			// The scene labels, the seekbar layout and the value text are hidden only when a row
			// is inflated. Nothing in this adapter shows them again, so recycled rows keep them
			// hidden.
			final TextView sceneOn = (TextView) convertView
					.findViewById(R.id.item_icon_scene_on);
			sceneOn.setVisibility(View.GONE);
			final TextView sceneOff = (TextView) convertView
					.findViewById(R.id.item_icon_scene_off);
			sceneOff.setVisibility(View.GONE);

			final RelativeLayout layout = (RelativeLayout) convertView
					.findViewById(R.id.rl_lamp_item_seekbar);
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}

			final TextView tv_adjRateVal = (TextView) convertView
					.findViewById(R.id.tv_adj_value);
			if (tv_adjRateVal != null) {
				tv_adjRateVal.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(item.getName());

		// The off icon appears when subMode is 0 or 2, or when extA is 0, 100 or 101 (the values
		// that also show the empty signal icon). The on icon appears only for subMode 1 with any
		// other extA.
		if (item.getSubMode() == 2 || item.getSubMode() == 0) {
			holder.iconView.setImageResource(R.drawable.sw_btn_02);
		} else if (item.getExtA() == 0 || item.getExtA() == 100
				|| item.getExtA() == 101) {
			holder.iconView.setImageResource(R.drawable.sw_btn_02);
		} else if (item.getSubMode() == 1) {
			holder.iconView.setImageResource(R.drawable.sw_btn_01);
		}

		// extA also serves as the signal level: 0 to 3 pick rising icons, 100 and 101 share the
		// empty icon with 0, and anything else shows the full icon.
		switch (item.getExtA()) {
		case 0:
			holder.signalView.setImageResource(R.drawable.wifi_00);
			break;
		case 1:
			holder.signalView.setImageResource(R.drawable.wifi_20);
			break;
		case 2:
			holder.signalView.setImageResource(R.drawable.wifi_40);
			break;
		case 3:
			holder.signalView.setImageResource(R.drawable.wifi_80);
			break;
		case 100:
		case 101:
			holder.signalView.setImageResource(R.drawable.wifi_00);
			break;
		default:
			holder.signalView.setImageResource(R.drawable.wifi_full);
			break;
		}

		// The item id on the icon lets the listener find the current item when the row is
		// recycled.
		holder.iconView.setTag(item.getId());
		holder.iconView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int itemId = (Integer) v.getTag();
				if (device == null) {
					return;
				}

				if (!liveView.hasPrivilege(device, 2)) {
					DialogHelper
							.showMessage(context, context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}

				// Finding the item again by id at click time means the toggle uses its current
				// subMode and extA, not the values from when the row was drawn.
				CommandFrame dev = null;
				for (final CommandFrame cmd : device.windowItems) {
					if (cmd.getId() == itemId) {
						dev = cmd;
						break;
					}
				}

				if (dev == null) {
					return;
				}

				// Items with extA 100 or 101 are passed to the live view's handleOfflineDevice,
				// and no command is sent for them.
				if (dev.getExtA() == 100
						|| dev.getExtA() == 101) {
					liveView.handleOfflineDevice(dev.getId());
				} else {
					// The payload is a 4-byte id, one status byte, then 15 zero bytes, 20 bytes in
					// total, which matches the buffer's initial capacity.
					ByteArrayBuffer bab = new ByteArrayBuffer(20);

					bab.append(ByteUtils.intToBytes(dev.getId()), 0, 4);

					// toggle: 2 when currently on, otherwise 1
					int status = 2;
					// For example, subMode 1 sends 2, while subMode 0 or 2 sends 1.
					if (dev.getSubMode() != 1) {
						status = 1;
					}
					Log.i("onClick", dev.getName() + " set to " + status);
					byte[] dStatus = { (byte) status };
					bab.append(dStatus, 0, 1);

					dStatus = new byte[] { 0 };

					for (int i = 0; i < 15; i++) {
						bab.append(dStatus, 0, 1);
					}

					device.sendCommand(
							154,
							bab.toByteArray(), bab.toByteArray().length);
				}
			}

		});

		// The timer icon is hidden on every bind, so a recycled row never shows it.
		holder.timeView.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Caches the row views found at inflation; the scene and seekbar views are not kept because
	 * they are only hidden once.
	 */
	public final class ViewHolder {
		public ImageView iconView;
		public ImageView signalView;
		public TextView nameView;
		public ImageView timeView;
	}
}
