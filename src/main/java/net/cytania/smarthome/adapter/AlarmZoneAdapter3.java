/*
 * Shows the health zones of one camera connection as list rows, keeping only zones whose model
 * equals the filter type given to the constructor. getCount and getItem walk the shared
 * session.healthZones list with the same filter, so a row position counts only matching zones.
 * getView fills each row and attaches click handlers that find the zone again by its zone ID,
 * change it in place and send it to the device through the session. The icon handler opens the
 * zone edit screen. The selectedZone and selectedIndex fields carry state from a scene click into
 * that click's dialog callbacks.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.ChannelInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingHealthEdit;
import net.cytania.smarthome.R;

public class AlarmZoneAdapter3 extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	private ActivityLiveView_v3 activity;

	private CameraConnection session = null;
	/**
	 * Zone found by the last scene or icon click; the scene dialog's OK callback reads it later,
	 * so a second click before OK replaces it.
	 */
	private DeviceSettings selectedZone = null;
	/**
	 * Choice in the scene dialog as a list position, not a scene mode; it is reset to the zone's
	 * current position each time the dialog opens.
	 */
	private int selectedIndex = -1;
	/**
	 * Model value a zone must have to be listed; only 122 and 124 are tested, so any other value
	 * gives an empty list.
	 */
	private int filterType = 122;
	/**
	 * Labels for the scene dialog, loaded again from resources on every scene click before the
	 * custom scene names are written into it.
	 */
	private String sceneNames[] = null;

	public AlarmZoneAdapter3(Context context, ActivityLiveView_v3 activity,
			CameraConnection session, int type) {
		this.context = context; // get context
		this.activity = activity;
		this.session = session;
		this.filterType = type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// No session means an empty list.
		if (session == null)
			return 0;

		// Counts matching zones; for example, models [122, 124, 122] with filter 122 give 2.
		int count = 0;
		for (DeviceSettings setting : session.healthZones) {
			if (filterType == 122) {
				if (setting.getModel() == 122) {
					count++;
				}
			} else if (filterType == 124) {
				if (setting.getModel() == 124) {
					count++;
				}
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		if (session == null)
			return null;

		// count advances only for matching zones, since the others continue past the increment;
		// with models [124, 122, 122] and filter 122, position 1 returns the third entry.
		int count = 0;
		for (DeviceSettings setting : session.healthZones) {
			if (filterType == 122) {
				if (setting.getModel() != 122)
					continue;
				if (position == count)
					return setting;
			} else if (filterType == 124) {
				if (setting.getModel() != 124)
					continue;
				if (position == count)
					return setting;
			}
			count++;
		}

		// A position past the last match yields null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0; the handlers identify zones by their zone ID tags instead.
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DeviceSettings item = (DeviceSettings) getItem(position);

		// Child views are looked up once per inflated row and cached in the tag; a recycled row
		// gets new data and new listeners below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_alarm_item_v4, null);
			// 填充listitem布局到convertview
			holder = new ViewHolder();
			holder.iconView = (TextView) convertView
					.findViewById(R.id.item_icon);
			holder.iconView.setTypeface(ActivityMain.cytaniaTypeface);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);

			holder.signalView = (ImageView) convertView
					.findViewById(R.id.item_icon_signal);

			holder.powerView = (TextView) convertView
					.findViewById(R.id.item_icon_power);
			holder.powerView.setTypeface(ActivityMain.cytaniaTypeface);

			holder.sceneView = (TextView) convertView
					.findViewById(R.id.item_icon_scene);
			holder.sceneView.setTypeface(ActivityMain.cytaniaTypeface);

			holder.armCheck = (CheckBox) convertView
					.findViewById(R.id.item_check_arm);
			holder.soundCheck = (CheckBox) convertView
					.findViewById(R.id.item_check_audio);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RelativeLayout rl_2nd = (RelativeLayout) convertView
				.findViewById(R.id.rl_2nd);

		// Row title is the device name followed by the zone label and zone ID in brackets.
		String name = item.getDeviceName() + " ["
				+ context.getString(R.string.txt_zone_label)
				+ item.getZoneId() + "]";

		holder.nameView.setText(name);

		if (item.getModel() == 122) {
			holder.iconView.setText(context
					.getString(R.string.ifont_health_baby_s));
		} else if (item.getModel() == 124) {
			holder.iconView.setText(context
					.getString(R.string.ifont_health_cry_detect));
		}

		holder.armCheck.setEnabled(true);
		// Any nonzero motionDetect shows as armed, but the sound box is checked only when
		// playbackMode is exactly 1.
		holder.armCheck.setChecked(item.motionDetect != 0);
		holder.soundCheck.setChecked(item.playbackMode == 1);

		// The zone ID tag lets each click handler find the current zone in session.healthZones,
		// because a recycled view can belong to a different row than when it was first bound.
		holder.armCheck.setTag(item.getZoneId());
		holder.soundCheck.setTag(item.getZoneId());

		// alarmOutput picks the signal icon: 0 to 3 choose rising levels, and any other value,
		// including negatives, shows full.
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

		// Arming needs privilege level 2. The handler finds the first zone with the tagged ID,
		// stores the box state as 1 or 0, and sends a ChannelInfo with flag 0 under command 268;
		// if no zone matches, nothing is sent.
		holder.armCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkView = (CheckBox) v;
				int zoneId = (Integer) checkView.getTag();
				if (session == null)
					return;
				if (!activity.hasPrivilege(session, 2)) {
					// show privilege limit dialog
					DialogHelper
							.showMessage(context,
									context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}

				for (DeviceSettings setting : session.healthZones) {
					if (setting.getZoneId() != zoneId)
						continue;

					setting.motionDetect = (checkView.isChecked()) ? (byte) 1
							: 0;
					ChannelInfo info = new ChannelInfo();
					info.channel = setting.getZoneId();
					info.flag = 0; // 0 arm state, 1 sound
					info.type = setting.motionDetect;

					Log.i("ListAdapter_BabyNurse",
							"item_arm_state zoneId " + zoneId + " arm "
									+ info.type);
					byte[] pkt = info.toBytes();
					session.sendCommand(268, pkt, pkt.length);
					return;
				}
			}
		});

		// Same flow as arming, but it writes playbackMode and sends flag 1, so the packet marks
		// the sound setting rather than the arm state.
		holder.soundCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkView = (CheckBox) v;
				int zoneId = (Integer) checkView.getTag();
				if (session == null)
					return;
				if (!activity.hasPrivilege(session, 2)) {
					// show privilege limit dialog
					DialogHelper
							.showMessage(context,
									context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}

				for (DeviceSettings setting : session.healthZones) {
					if (setting.getZoneId() != zoneId)
						continue;

					setting.playbackMode = (checkView.isChecked()) ? (byte) 1
							: 0;
					ChannelInfo info = new ChannelInfo();
					info.channel = setting.getZoneId();
					info.flag = 1; // 0 arm state, 1 sound
					info.type = setting.playbackMode;

					Log.i("ListAdapter_BabyNurse",
							"item_arm_sound zoneId " + zoneId + " sound "
									+ info.type);
					byte[] pkt = info.toBytes();
					session.sendCommand(268, pkt, pkt.length);
					return;
				}
			}
		});

		holder.sceneView.setTag(item.getZoneId());

		// Maps the preset index to a scene icon. These numbers are scene modes, not dialog
		// positions, and a value outside the listed cases leaves the text as it was.
		switch (item.getPresetIndex()) {
		case 0:
			holder.sceneView.setText(R.string.ifont_lv_sce_home);
			break;

		case 7:
			holder.sceneView.setText(R.string.ifont_lv_sce_out);
			break;

		case 1:
			holder.sceneView.setText(R.string.ifont_lv_sce_cust1);
			break;

		case 2:
			holder.sceneView.setText(R.string.ifont_lv_sce_cust2);
			break;

		case 5:
			holder.sceneView.setText(R.string.ifont_lv_sce_cust3);
			break;

		case 6:
			holder.sceneView.setText(R.string.ifont_lv_sce_cust4);
			break;

		case 3:
			holder.sceneView.setText(R.string.ifont_lv_alarm_arm_out);
			break;

		case 4:
			holder.sceneView.setText(R.string.ifont_lv_alarm_disarm);
			break;

		case 10:
			holder.sceneView.setText(R.string.ifont_lv_sce_allon);
			break;

		case 11:
			holder.sceneView.setText(R.string.ifont_lv_sce_alloff);
			break;

		case 8:
			holder.sceneView.setText(R.string.ifont_lv_sce_sleep);
			break;

		case 9:
			holder.sceneView.setText(R.string.ifont_lv_sce_getup);
			break;
		case -1:
			holder.sceneView.setText(R.string.ifont_lv_sce_unset);
			break;
		default:
			break;
		}

		// Scene changes need privilege level 1 and go through a single-choice dialog.
		holder.sceneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int zoneId = (Integer) v.getTag();
				// Cleared first so that a failed lookup stops at the null check instead of reusing
				// the previous click's zone.
				selectedZone = null;
				if (session == null)
					return;
				if (!activity.hasPrivilege(session, 1)) {
					// show privilege limit dialog
					DialogHelper
							.showMessage(context,
									context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}
				for (DeviceSettings setting : session.healthZones) {
					if (setting.getZoneId() != zoneId)
						continue;

					selectedZone = setting;

					Log.i("ListAdapter_BabyNurse", "item_icon_scene zoneId "
							+ zoneId);
					break;
				}

				if (selectedZone == null)
					return;

				sceneNames = context.getResources().getStringArray(
						R.array.scene_mode_item_2);

				// Positions 9 to 12 of the label list hold the four custom scenes. Session scenes
				// with device IDs 1, 2, 5 and 6 put their names there, the same values that select
				// cust1 to cust4 in the preset switch above.
				for (int i = 0; i < session.scenes.size(); i++) {
					Scene scene = session.scenes.get(i);
					switch (scene.getDevId()) {
					case 1:
						sceneNames[9] = scene.getName();
						break;
					case 2:
						sceneNames[10] = scene.getName();
						break;
					case 5:
						sceneNames[11] = scene.getName();
						break;
					case 6:
						sceneNames[12] = scene.getName();
						break;
					default:
						break;
					}
				}

				// start from the zone's current scene so OK without a choice changes nothing
				selectedIndex = ActivityLiveView_v3
						.sceneModeToIndex(selectedZone.getPresetIndex());

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getText(R.string.txt_scene_select));
				builder.setSingleChoiceItems(sceneNames,
						ActivityLiveView_v3.sceneModeToIndex(selectedZone
								.getPresetIndex()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int index) {
								// Only records the choice; nothing is sent until OK is pressed.
								selectedIndex = (byte) index;
							}
						});
				// The negative button carries the OK label and applies the change; the positive
				// button below carries Cancel and does nothing.
				builder.setNegativeButton(context.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int button) {
								System.out.println("AlertDialog scene index ="
										+ selectedIndex);
								// Sends only when the choice differs from the current scene. The
								// list position is turned back into a scene mode and stored in the
								// zone, the list is redrawn, and the whole zone is serialized and
								// sent under command 205.
								if (selectedIndex != ActivityLiveView_v3
										.sceneModeToIndex(selectedZone
												.getPresetIndex())) {
									selectedZone
											.setPresetIndex(ActivityLiveView_v3
													.indexToSceneMode(selectedIndex));
									System.out
											.println("AlertDialog set scene mode "
													+ selectedZone
															.getPresetIndex());
									notifyDataSetChanged();

									byte[] data = selectedZone.toBytes();
									session.sendCommand(205, data, data.length);
								}
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int button) {
							}
						});
				AlertDialog dlg = builder.create();
				dlg.show();

			}
		});

		holder.iconView.setTag(item.getZoneId());
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// idx counts every entry before the match, filtered or not, so it is the zone's
				// index in session.healthZones rather than its row position; with models [124,
				// 122] and filter 122, row 0 passes idx 1.
				int idx = 0;
				int zoneId = (Integer) v.getTag();
				selectedZone = null;
				if (session == null)
					return;

				for (DeviceSettings setting : session.healthZones) {
					if (setting.getZoneId() == zoneId) {

						selectedZone = setting;

						Log.i("ListAdapter_BabyNurse", "item_icon zoneId "
								+ zoneId);
						break;
					}
					idx++;
				}

				if (selectedZone == null)
					return;

				// Here the privilege check runs after the lookup, so an unknown zone ID returns
				// without showing the privilege dialog.
				if (!activity.hasPrivilege(session, 1)) {
					// show privilege limit dialog
					DialogHelper
							.showMessage(context,
									context.getText(R.string.tips),
									context.getText(R.string.txt_auth_user_privilege_limit),
									context.getText(R.string.btn_ok));
					return;
				}

				// open the zone edit screen
				Intent intent = new Intent(context,
						IPCSettingHealthEdit.class);
				// The edit screen receives the index into session.healthZones, and its result
				// comes back to the activity under request code 1.
				intent.putExtra("intent_alarmzone_index", idx);
				activity.startActivityForResult(intent, 1);

			}
		});

		return convertView;
	}

	/**
	 * Holds a row's child views so that getView skips findViewById when Android reuses a row.
	 */
	public final class ViewHolder {
		public TextView iconView;
		public TextView nameView;
		public ImageView signalView;
		public TextView powerView;
		public TextView sceneView;
		public CheckBox armCheck;
		public CheckBox soundCheck;
	}
}
