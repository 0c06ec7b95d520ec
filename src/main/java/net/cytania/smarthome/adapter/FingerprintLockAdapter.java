/*
 * Lists the door-lock entries of one camera connection's alarm zones and gives each row a lock
 * button and an unlock button. getCount and getItem both filter device.alarmZones on model 33 on
 * every call, so the rows follow the live list and no copy is kept. getView fills a recycled row
 * through a ViewHolder and tags both buttons with the zone id. At click time the handlers look
 * that zone up again, check the user's privilege, and send a SecurityInfo payload with command 154
 * through the connection.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.SecurityInfo;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

public class FingerprintLockAdapter extends BaseAdapter {

	private Context context;
	private ActivityLiveView_v3 liveView;
	private LayoutInflater inflater = null;
	/**
	 * A null device makes the adapter empty and turns every button press into a no-op.
	 */
	private CameraConnection device = null;

	public FingerprintLockAdapter(Context context, ActivityLiveView_v3 lv,
			CameraConnection device) {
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

		// Only model-33 zones are counted and other zones are skipped, so the count can be smaller
		// than alarmZones.size().
		int counter = 0;
		for (final DeviceSettings sp : device.alarmZones) {
			// 33: door lock model
			if (sp.getModel() == 33) {
				counter += 1;
			}
		}
		return counter;
	}

	@Override
	public Object getItem(int position) {
		if (device == null) {
			return null;
		}

		// Maps a list position to the position-th model-33 zone in list order. For example, models
		// [33, 5, 33] give position 1 the third zone, and a position past the last lock gives
		// null.
		int counter = 0;
		for (final DeviceSettings sp : device.alarmZones) {
			if (sp.getModel() == 33) {
				if (counter == position) {
					return sp;
				} else {
					counter += 1;
				}
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final DeviceSettings item = (DeviceSettings) getItem(position);
		ViewHolder holder;

		// Child views are looked up and the icon font is set only when a row is inflated; a
		// recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.liveview_fingerprint_lock_item, null);
			holder.iconView = (TextView) convertView
					.findViewById(R.id.item_icon);
			holder.iconView.setTypeface(ActivityMain.cytaniaTypeface);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);
			holder.signalView = (ImageView) convertView
					.findViewById(R.id.item_icon_signal);
			holder.lockView = (ImageView) convertView
					.findViewById(R.id.item_lock);
			holder.unlockView = (ImageView) convertView
					.findViewById(R.id.item_unlock);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(item.getDeviceName());

		// alarmOutput picks the signal icon: 0 to 3 map to rising levels and any other value shows
		// the full icon.
		switch (item.alarmOutput) {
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
		default:
			holder.signalView.setImageResource(R.drawable.wifi_full);
			break;
		}

		// The zone id is stored on each button so the listener knows which zone a recycled row
		// currently shows.
		holder.lockView.setTag(R.id.lock_dev_id, item.getZoneId());
		holder.unlockView.setTag(R.id.lock_dev_id, item.getZoneId());

		// A zero alarmOutput also grays the icon text, matching the lowest signal icon.
		if (item.alarmOutput == 0) {
			holder.iconView.setTextColor(context.getResources().getColor(
					R.color.gray));
		} else {
			holder.iconView.setTextColor(context.getResources().getColor(
					R.color.lv_ctrl_color));
		}

		holder.lockView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int devId = (Integer) v.getTag(R.id.lock_dev_id);

				if (device == null) {
					return;
				}

				// A user without privilege level 2 gets a message dialog, and no command is sent.
				if (!liveView.hasPrivilege(device, 2)) {
					DialogHelper
							.showMessage(context, context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}

				// The zone is looked up again at click time because the list may have changed
				// since the row was drawn. The command goes out only if the zone still exists and
				// is still model 33.
				DeviceSettings dev = null;
				for (final DeviceSettings sp : device.alarmZones) {
					if (sp.getZoneId() == devId) {
						dev = sp;
						break;
					}
				}

				if (dev == null
						|| dev.getModel() != 33) {
					return;
				}

				ActivityMain.vibrator.vibrate(150);

				// The lock button sends type 1 with arg1 1; the unlock handler below differs only
				// in sending type 2.
				SecurityInfo sec = new SecurityInfo();
				sec.id = devId;
				sec.type = 1;
				sec.arg1 = 1;
				byte[] data = sec.toBytes();

				device.sendCommand(154,
						data, data.length);
			}
		});

		holder.unlockView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int devId = (Integer) v.getTag(R.id.lock_dev_id);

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

				DeviceSettings dev = null;
				for (final DeviceSettings sp : device.alarmZones) {
					if (sp.getZoneId() == devId) {
						dev = sp;
						break;
					}
				}

				if (dev == null
						|| dev.getModel() != 33) {
					return;
				}

				ActivityMain.vibrator.vibrate(150);

				SecurityInfo sec = new SecurityInfo();
				sec.id = devId;
				sec.type = 2;
				sec.arg1 = 1;
				byte[] data = sec.toBytes();

				device.sendCommand(154,
						data, data.length);
			}
		});

		return convertView;
	}

	/**
	 * Holds a row's child views so getView does not repeat findViewById on recycled rows.
	 */
	public final class ViewHolder {
		public TextView iconView;
		public ImageView signalView;
		public TextView nameView;
		public ImageView lockView;
		public ImageView unlockView;
	}
}
