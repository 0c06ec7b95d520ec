/*
 * Supplies list rows for the scenes in the connection's scenes list, showing each scene's name and
 * an icon-font glyph chosen by its device id. Positions map directly to indexes in home.scenes,
 * with no filtering. getView recycles rows through SceneViewHolder and gives each row's timer icon
 * a listener. That listener looks the scene up again by the device id stored in the tag and checks
 * privilege 1. It then opens the scene timer editor with request code 12.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.Scene;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingSceneTimerEdit;
import net.cytania.smarthome.R;

public class SceneListAdapter2 extends BaseAdapter {
	private LayoutInflater inflater = null;
	private CameraConnection home = null;
	private int selectedId = -1;
	
	private Context context;
	private ActivityLiveView_v3 activity;
	
	public SceneListAdapter2(Context context, ActivityLiveView_v3 activity, CameraConnection home) {
		this.context = context;
		this.activity = activity;
		this.home = home;
		inflater = LayoutInflater.from(context);
	}
 
	@Override
	public int getCount() {
		if ( home == null ) {
			return 0;
		}
		// With no connection the list is empty, and getItem likewise returns null.
		return home.scenes.size();
	}
 
	@Override
	public Object getItem(int position) {
		if ( home == null ) {
			return null;
		}
		return home.scenes.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		// Every row reports id 0; scenes are identified by device id in view tags instead.
		return 0;
	}
 
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Scene scene = (Scene) getItem( position );
		SceneViewHolder holder = null;
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.lv_scene_item, null);
			holder = new SceneViewHolder();
			holder.sceneIcon = (TextView) convertView.findViewById(R.id.item_icon);
			// The shared typeface is applied once at inflation, and recycled rows keep it.
			holder.sceneIcon.setTypeface( ActivityMain.cytaniaTypeface ); 
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.timerIcon = (ImageView) convertView.findViewById( R.id.item_icon_time );
			convertView.setTag( holder );
		} 
		else {
			holder = (SceneViewHolder) convertView.getTag();
		}
		holder.name.setText( scene.getName() );
		// Device ids -1 through 11 each pick one glyph string; any other id leaves the icon text
		// unchanged.
		switch ( scene.getDevId() ) {
			case -1:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_unset );
				break;
			case 0:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_home );
				break;
			case 1:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_cust1 );
				break;
			case 2:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_cust2 );
				break;
			case 3:
				holder.sceneIcon.setText( R.string.ifont_lv_alarm_arm_out );
				break;
			case 4:
				holder.sceneIcon.setText( R.string.ifont_lv_alarm_disarm );
				break;
			case 5:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_cust3 );
				break;
			case 6:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_cust4 );
				break;
			case 7:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_out );
				break;
			case 8:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_sleep );
				break;
			case 9:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_getup );
				break;
			case 10:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_allon );
				break;
			case 11:
				holder.sceneIcon.setText( R.string.ifont_lv_sce_alloff );
				break;
		}
		
		// The tag stores the device id rather than the position, so the click finds the scene by
		// id even if the list has changed since binding.
		holder.timerIcon.setTag( Integer.valueOf( scene.getDevId() ) );
		holder.timerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemID = (Integer)v.getTag();
				
				// A missing connection or a scene no longer present ends the click with no effect.
				if ( home == null ) {
					return;
				}
				Scene scene = null;
				Iterator<Scene> it = home.scenes.iterator();
				while (it.hasNext()) {
					Scene item = it.next();
					if ( item.getDevId() == itemID ) {
						scene = item;
						break;
					}
				}
				if ( scene == null ) {
					return;
				}
				
	            // With privilege 1 the timer editor opens for this scene's device id; otherwise
	            // the limit message is shown.
	            if( activity.hasPrivilege( home, 1 ) ){
	            	Intent alarmInt = new Intent(context, IPCSettingSceneTimerEdit.class);
					alarmInt.putExtra("intent_scene_index", scene.getDevId() );
					activity.startActivityForResult( alarmInt, 12 );
	            }
	            else{
					DialogHelper.showMessage( context, context.getText(R.string.tips),
							context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok) );
				}
			}
		});
		return convertView;
	}
	
 
	/**
	 * Child views of one scene row, cached in the row's tag by getView.
	 */
	public final class SceneViewHolder {
		public TextView name;
		public TextView sceneIcon;
		public ImageView timerIcon;
	}
}
