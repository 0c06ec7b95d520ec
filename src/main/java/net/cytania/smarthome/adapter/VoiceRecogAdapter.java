package net.cytania.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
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
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingVoiceEdit;
import net.cytania.smarthome.R;

/** The voice remotes of the gateway (device list kinds 35 and 37): a row opens the remote's commands. */
public class VoiceRecogAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private CameraConnection device = null;
	private Context context;
	private ActivityLiveView_v3 liveView;

	public VoiceRecogAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection device) {
		this.context = context;
		this.liveView = liveView;
		this.device = device;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (device == null) return 0;
		if ((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)) {
			int count = 0;
			Iterator<CommandFrame> iter = device.voiceControlItems.iterator();
			while (iter.hasNext()) {
				if (iter.next().getToken() == liveView.getSelectedToken())
					count++;
			}
			return count;
		} else
			return device.voiceControlItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (device == null) return null;
		if ((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >= 0)) {
			int count = 0;
			Iterator<CommandFrame> iter = device.voiceControlItems.iterator();
			while (iter.hasNext()) {
				CommandFrame remote = iter.next();
				if (remote.getToken() == liveView.getSelectedToken()) {
					if (count == position)
						return remote;
					count++;
				}
			}
			return null;
		}
		return device.voiceControlItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VoiceViewHolder holder;
		CommandFrame remote = (CommandFrame) getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_ir_relay_item, null);
			holder = new VoiceViewHolder();
			holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
			holder.icon.setText(R.string.ifont_vocreg);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			holder.icon.setOnClickListener(editListener);
			holder.name.setOnClickListener(editListener);
			convertView.setTag(holder);
		} else {
			holder = (VoiceViewHolder) convertView.getTag();
		}

		holder.name.setText(remote.getName());
		holder.icon.setTag(remote.getId());
		holder.name.setTag(remote.getId());
		switch (remote.getExtA()) {
		case 0:
		case 100:
		case 101:
			holder.signalIcon.setImageResource(R.drawable.wifi_00);
			break;
		case 1:
			holder.signalIcon.setImageResource(R.drawable.wifi_20);
			break;
		case 2:
			holder.signalIcon.setImageResource(R.drawable.wifi_40);
			break;
		case 3:
			holder.signalIcon.setImageResource(R.drawable.wifi_80);
			break;
		default:
			holder.signalIcon.setImageResource(R.drawable.wifi_full);
			break;
		}
		return convertView;
	}

	/** The remote's voice commands and their targets are set in IPCSettingVoiceEdit (a setting: privilege 1). */
	private View.OnClickListener editListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (device == null) return;
			if (!liveView.hasPrivilege(device, 1)) {
				DialogHelper.showMessage(context, context.getText(R.string.tips),
						context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}
			Intent intent = new Intent(context, IPCSettingVoiceEdit.class);
			intent.putExtra("intent_device_id", (Integer) v.getTag());
			liveView.startActivityForResult(intent, 4);
		}
	};

	public final class VoiceViewHolder {
		public TextView icon;
		public TextView name;
		public ImageView signalIcon;
	}
}
