package net.cytania.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

/** The fan vents of the gateway (device list kind 4, main type 1): the icon switches a vent on (1) or off (2). */
public class VentAdapter extends BaseAdapter {
	private Context context;
	private ActivityLiveView_v3 liveView;
	private LayoutInflater inflater = null;
	private CameraConnection device = null;

	public VentAdapter(Context context, ActivityLiveView_v3 lv, CameraConnection device) {
		this.context = context;
		this.liveView = lv;
		this.device = device;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (device == null) {
			return 0;
		}
		// class type 5: only list items of the selected group
		if ((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)) {
			int counter = 0;
			for (final CommandFrame cmd : device.ventItems) {
				if (cmd.getToken() == liveView.getSelectedToken()) {
					counter += 1;
				}
			}
			return counter;
		}
		return device.ventItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (device == null) {
			return null;
		}
		if ((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)) {
			int counter = 0;
			for (final CommandFrame cmd : device.ventItems) {
				if (cmd.getToken() == liveView.getSelectedToken()) {
					if (counter == position) {
						return cmd;
					}
					counter += 1;
				}
			}
			return null;
		}
		return device.ventItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommandFrame item = (CommandFrame) getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_switch_ctrl_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			holder.signalView = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(item.getName());
		if (item.getSubMode() == 1 && item.getExtA() != 0 && item.getExtA() != 100 && item.getExtA() != 101) {
			holder.iconView.setImageResource(R.drawable.sw_btn_01);
		} else {
			holder.iconView.setImageResource(R.drawable.sw_btn_02);
		}

		switch (item.getExtA()) {
		case 0:
		case 100:
		case 101:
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
		default:
			holder.signalView.setImageResource(R.drawable.wifi_full);
			break;
		}

		holder.iconView.setTag(item.getId());
		holder.iconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int itemId = (Integer) v.getTag();
				if (device == null) {
					return;
				}
				if (!liveView.hasPrivilege(device, 2)) {
					DialogHelper.showMessage(context, context.getText(R.string.tips),
							context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				CommandFrame vent = null;
				for (final CommandFrame cmd : device.ventItems) {
					if (cmd.getId() == itemId) {
						vent = cmd;
						break;
					}
				}
				if (vent == null) {
					return;
				}
				if (vent.getExtA() == 100 || vent.getExtA() == 101) {
					liveView.handleOfflineDevice(vent.getId());
					return;
				}
				ByteArrayBuffer bab = new ByteArrayBuffer(20);
				bab.append(ByteUtils.intToBytes(vent.getId()), 0, 4);
				// toggle: 2 when currently on, otherwise 1
				byte[] status = { (byte) (vent.getSubMode() == 1 ? 2 : 1) };
				bab.append(status, 0, 1);
				bab.append(new byte[15], 0, 15);
				device.sendCommand(154, bab.toByteArray(), bab.toByteArray().length);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public ImageView iconView;
		public ImageView signalView;
		public TextView nameView;
	}
}
