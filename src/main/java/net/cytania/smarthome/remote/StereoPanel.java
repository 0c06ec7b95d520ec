/*
 * Wires a stereo remote-control panel: each button is tagged with one device id, and taps or long
 * presses turn into commands sent over the camera connection. A tap finds the device in
 * connection.stereoItems, checks privilege level 2, then sends a setting, requests the caption
 * (command 181) or, in mode 2, asks whether to train a button that has no trained entry yet. A
 * long press on a command button offers training. A long press on the caption offers to save a
 * preset (command 180) after checking privilege level 1. The selectedItem field is shared by the
 * constructor, the long-press handler and its dialog callbacks.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class StereoPanel
{
	private Context		context;
	private CameraConnection	connection;
	private ActivityLiveView_v3	liveView;
	/**
	 * Set by the constructor, then replaced on each long press by the device looked up from the
	 * pressed view's tag; dialog callbacks read it when their button is pressed, not when the
	 * dialog was built.
	 */
	private CommandFrame	selectedItem;
	
	public StereoPanel( Context context, ActivityLiveView_v3 liveview, CameraConnection connection, View viewAC, CommandFrame item )
	{
		this.context = context;
		this.connection = connection;
		this.liveView = liveview;
		this.selectedItem = item;
		
		ImageButton btnPower		= ( ImageButton )viewAC.findViewById( R.id.btn_power );
		Button btnCaption			= ( Button )viewAC.findViewById( R.id.btn_ste_name );
		ImageButton		btnEffect		= ( ImageButton )viewAC.findViewById( R.id.img_ste_effect );
		ImageButton		btnSurround		= ( ImageButton )viewAC.findViewById( R.id.img_ste_surround );
		ImageButton		btnMute			= ( ImageButton )viewAC.findViewById( R.id.img_ste_mute );
		ImageButton		btnPlay			= ( ImageButton )viewAC.findViewById( R.id.img_ste_play );
		ImageButton		btnPrev			= ( ImageButton )viewAC.findViewById( R.id.img_ste_prev );
		ImageButton		btnNext			= ( ImageButton )viewAC.findViewById( R.id.img_ste_next );
		ImageButton		btnVolinc		= ( ImageButton )viewAC.findViewById( R.id.img_ste_vol_inc );
		ImageButton		btnVoldec		= ( ImageButton )viewAC.findViewById( R.id.img_ste_vol_dec );
		ImageButton		btnBassinc		= ( ImageButton )viewAC.findViewById( R.id.img_ste_bass_inc );
		ImageButton		btnBassdec		= ( ImageButton )viewAC.findViewById( R.id.img_ste_bass_dec );
		ImageButton		btn1			= ( ImageButton )viewAC.findViewById( R.id.img_ste_1 );
		ImageButton		btn2			= ( ImageButton )viewAC.findViewById( R.id.img_ste_2 );
		ImageButton		btn3			= ( ImageButton )viewAC.findViewById( R.id.img_ste_3 );
		
		// Every button carries only the device id, not the item itself, so each handler looks the
		// item up again in connection.stereoItems and works with whatever entry the list holds at
		// that moment.
		btnCaption.setTag( selectedItem.getId() );
		btnPower.setTag( selectedItem.getId() );
		btnEffect.setTag( selectedItem.getId() );
		btnSurround.setTag( selectedItem.getId() );
		btnMute.setTag( selectedItem.getId() );
		btnPlay.setTag( selectedItem.getId() );
		btnPrev.setTag( selectedItem.getId() );
		btnNext.setTag( selectedItem.getId() );
		btnVolinc.setTag( selectedItem.getId() );
		btnVoldec.setTag( selectedItem.getId() );
		btnBassinc.setTag( selectedItem.getId() );
		btnBassdec.setTag( selectedItem.getId() );
		btn1.setTag( selectedItem.getId() );
		btn2.setTag( selectedItem.getId() );
		btn3.setTag( selectedItem.getId() );
		
		// text
		btnCaption.setText( selectedItem.getName() );
		
		// The two listeners are field initializers, which run before this constructor body, so
		// they are already non-null here. The power button gets no long-press handler, so it can't
		// be trained from this panel.
		btnPower.setOnClickListener( clickListener );
		btnEffect.setOnClickListener( clickListener );
		btnEffect.setOnLongClickListener( longClickListener );
		btnSurround.setOnClickListener( clickListener );
		btnSurround.setOnLongClickListener( longClickListener );
		btnMute.setOnClickListener( clickListener );
		btnMute.setOnLongClickListener( longClickListener );
		btnPlay.setOnClickListener( clickListener );
		 btnPlay.setOnLongClickListener( longClickListener );
		btnPrev.setOnClickListener( clickListener );
		 btnPrev.setOnLongClickListener( longClickListener );
		btnNext.setOnClickListener( clickListener );
		 btnNext.setOnLongClickListener( longClickListener );
		btnVolinc.setOnClickListener( clickListener );
		 btnVolinc.setOnLongClickListener( longClickListener );
		btnVoldec.setOnClickListener( clickListener );
		 btnVoldec.setOnLongClickListener( longClickListener );
		btnBassinc.setOnClickListener( clickListener );
		 btnBassinc.setOnLongClickListener( longClickListener );
		btnBassdec.setOnClickListener( clickListener );
		 btnBassdec.setOnLongClickListener( longClickListener );
		btn1.setOnClickListener( clickListener );
		btn1.setOnLongClickListener( longClickListener );
		btn2.setOnClickListener( clickListener );
		btn2.setOnLongClickListener( longClickListener );
		btn3.setOnClickListener( clickListener );
		 btn3.setOnLongClickListener( longClickListener );
		btnCaption.setOnClickListener( clickListener );
		btnCaption.setOnLongClickListener( longClickListener );
	}
	
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			// The tag is the Integer set in the constructor; it stays final because the dialog
			// callback below reads it.
			final Integer	devid = ( Integer )view.getTag( );
			
			view.playSoundEffect( SoundEffectConstants.CLICK );
			ActivityMain.vibrator.vibrate( 150 ); // vibrate for 150ms
			CommandFrame	item = null;
			
			// The search stops at the first entry with a matching id; if the device has left the
			// list, the tap does nothing.
			for ( CommandFrame o : connection.stereoItems )
				if ( o.getId( ) == devid )
				{
					item = o;
					break;
				}
			if ( item == null )
				return;
			
			// setting 권한확인
			if ( !liveView.hasPrivilege( connection, 2 ) )
			{
				// Taps need privilege level 2, while saving a preset by long press on the caption
				// checks level 1.
				DialogHelper.showMessage( context, context.getText( R.string.tips ), context.getText( R.string.txt_auth_user_privilege_limit ), context.getText( R.string.btn_ok ) );
				return;
			}
			
			// caption button
			if ( view.getId( ) == R.id.btn_ste_name )
			{
				// The payload is just the 4-byte device id from ByteUtils.intToBytes; the capacity
				// of 8 only sizes the buffer, and the length sent is the appended 4 bytes.
				ByteArrayBuffer	bab = new ByteArrayBuffer( 8 );
				
				bab.append( ByteUtils.intToBytes( devid ), 0, 4 ); // param id
				connection.sendCommand( 181, bab.toByteArray( ), bab.toByteArray( ).length );
				
				return;
			}
			
			// 버튼 명령에 따라서 전송한다.
			int	cmd = getButtonCommand( view.getId( ) );
			
			// Only the caption view maps to -1 among this panel's buttons, and it has already
			// returned above, so this guards against views this method does not know.
			if ( cmd == -1 )
				return;
			
			// In mode 2 a button is only sent if the device has an entry whose timestamp equals
			// the command code, e.g. mute (2) needs an entry with timestamp 2.
			if ( item.getMode( ) == 2 )
			{
				if ( item.schedules == null )
					return;
				
				// find the entry for this button
				AuthInfo	auth = null;
				
				for ( AuthInfo o : item.schedules )
					if ( o.timestamp == cmd )
					{
						auth = o;
						break;
					}
				if ( auth == null )
					return;
				
				// trained button: send directly
				if ( auth.kind == 1 )
					new SettingSender( liveView, connection ).sendSetting( devid, cmd );
				else
				{
					AlertDialog.Builder	builder = new AlertDialog.Builder( context );
					
					builder.setTitle( context.getText( R.string.txt_train_button_title ) );
					builder.setMessage( R.string.txt_train_button_not_trained );
					// OK sits in the negative slot and Cancel in the positive slot, so their order
					// on screen follows the platform's placement of those slots.
					builder.setNegativeButton( context.getText( R.string.btn_ok ), new DialogInterface.OnClickListener( )
					{
						
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// The item and its entry are looked up again because the list may have
							// changed while the dialog was open; if either is gone, nothing is
							// sent.
							CommandFrame	item = null;
							
							for ( CommandFrame o : connection.stereoItems )
								if ( o.getId( ) == devid )
								{
									item = o;
									break;
								}
							if ( item == null || item.schedules == null )
								return;
							
							AuthInfo	auth = null;
							
							for ( AuthInfo o : item.schedules )
								if ( o.timestamp == cmd )
								{
									auth = o;
									break;
								}
							if ( auth == null )
								return;
							
							// The device is recorded as being trained before the params are sent,
							// so the live view knows which device the training applies to.
							liveView.setTrainingDevice( item );
							
							new ParamSender( liveView, connection ).sendParams( devid, cmd );
							
						}
					} );
					builder.setPositiveButton( R.string.btn_cancel, new DialogInterface.OnClickListener( )
					{
						
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							
						}
					} );
					AlertDialog	dlg = builder.create( );
					
					dlg.show( );
					
				}
				
				return;
			}
			
			// Devices in any mode other than 2 get the command sent at once, with no training
			// check.
			new SettingSender( liveView, connection ).sendSetting( devid, cmd );
		}
	};
	
	private OnLongClickListener longClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick( View v )
		{
			try
			{
				System.out.println( "long click" );
				// Returning true consumes the long press, so the click handler does not also run
				// for the same touch.
				if ( connection == null )
					return true;
				
				Dialog dlg = null;
				
				//training
				if ( v.getId( ) != R.id.btn_ste_name )
				{
					int selectedId = ( Integer )v.getTag( );
					// This loop has no break, so if ids repeat, the last match in the list wins;
					// selectedItem is nulled first so a missing device ends the press instead of
					// reusing the old item.
					selectedItem = null;
					
					for ( CommandFrame o : connection.stereoItems )
						if ( o.getId( ) == selectedId )
						{
							selectedItem = o;
						}
					if ( selectedItem == null )
						return true;
					
					int	cmd = getButtonCommand( v.getId( ) );
					
					if ( cmd == -1 )
						return true;
					
					// Long presses only act in mode 2; other modes consume the press and do
					// nothing. Unlike a tap, this shows the training prompt whatever the entry's
					// kind, so a trained button can be trained again.
					if ( selectedItem.getMode( ) == 2 )
					{
						if ( selectedItem.schedules == null )
							return true;
						
						// find the entry for this button
						AuthInfo	auth = null;
						
						for ( AuthInfo o : selectedItem.schedules )
							if ( o.timestamp == cmd )
							{
								auth = o;
								break;
							}
						if ( auth == null )
							return true;
						
						{
							AlertDialog.Builder	builder = new AlertDialog.Builder( context );
							
							builder.setTitle( context.getText( R.string.txt_train_button_title ) );
							builder.setMessage( R.string.txt_train_button );
							builder.setNegativeButton( context.getText( R.string.btn_ok ), new DialogInterface.OnClickListener( )
							{
								
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									CommandFrame	item = null;
									
									// selectedItem is read when OK is pressed, so a long press on
									// another button of a different device before then changes
									// which device is trained.
									for ( CommandFrame o : connection.stereoItems )
										if ( o.getId( ) == selectedItem.getId( ) )
										{
											item = o;
											break;
										}
									if ( item == null || item.schedules == null )
										return;
									
									AuthInfo	auth = null;
									
									for ( AuthInfo o : item.schedules )
										if ( o.timestamp == cmd )
										{
											auth = o;
											break;
										}
									if ( auth == null )
										return;
									
									liveView.setTrainingDevice( item );
									
									// The id is read from selectedItem again here rather than from
									// item, which holds the same value after the lookup above.
									new ParamSender( liveView, connection ).sendParams( selectedItem.getId( ), cmd );
									
								}
							} );
							builder.setPositiveButton( R.string.btn_cancel, new DialogInterface.OnClickListener( )
							{
								
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									
								}
							} );
							AlertDialog	dlg2 = builder.create( );
							
							dlg2.show( );
							
						}
						
						return true;
					}
					return true;
				}
				else
				{
					int selectedId = ( Integer )v.getTag( );
					selectedItem = null;
					
					// The caption tag holds the same device id, so the lookup matches the
					// command-button branch.
					for ( CommandFrame o : connection.stereoItems )
						if ( o.getId( ) == selectedId )
						{
							selectedItem = o;
						}
					if ( selectedItem == null )
						return true;
						
						// setting 권한확인
					if ( !liveView.hasPrivilege( connection, 1 ) )
					{
						DialogHelper.showMessage( context, context.getText( R.string.tips ),
								context.getText( R.string.txt_auth_user_privilege_limit ),
								context.getText( R.string.btn_ok ) );
						return true;
					}
					// The dialog is built on the live view's static instance rather than on
					// context.
					AlertDialog.Builder	builder = new AlertDialog.Builder( ActivityLiveView_v3.instance );
					
					builder.setTitle( context.getText( R.string.txt_ptz_preset ) );
					builder.setMessage( context.getText( R.string.txt_set_sh_preset ) );
					builder.setNegativeButton( context.getText( R.string.btn_ok ), new DialogInterface.OnClickListener( )
					{
						
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// The payload is 12 bytes: bytes 0–3 hold the device id from
							// ByteUtils.intToBytes, byte 4 is set to 1, and bytes 5–11 stay zero.
							// With an id of 7, only those two fields are set.
							byte []	param = new byte[ 12 ];
							
							Arrays.fill( param, ( byte )0 );
							byte []	id = ByteUtils.intToBytes( selectedItem.getId( ) );
							
							System.arraycopy( id, 0, param, 0, id.length );
							param[ 4 ] = 1;
							connection.sendCommand( 180, param, param.length );
						}
					} );
					builder.setPositiveButton( R.string.btn_cancel, new DialogInterface.OnClickListener( )
					{
						
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							
						}
					} );
					dlg = builder.create( );
					
				}
				// Only the caption branch reaches this line, and that branch always assigns dlg;
				// the command-button branch returns before it.
				dlg.show( );
			}
			catch ( Exception ex )
			{
				// Any exception, such as a tag that is not an Integer, is printed and the press is
				// still consumed.
				System.out.println( ex );
			}
			return true;
		}
	};
	
	/**
	 * Maps a view id to the command code that SettingSender, ParamSender and the entry timestamps
	 * use. Codes run 0–7 and 12–17 and skip 8–11, e.g. img_ste_surround gives 15 and img_ste_prev
	 * gives 16. The caption and any unlisted view give -1, which callers treat as no command.
	 */
	private int getButtonCommand( int id )
	{
		int	cmd = -1;
		
		switch ( id )
		{
			case R.id.btn_power:
				cmd = 0;
				break;
			case R.id.img_ste_effect:
				cmd = 1;
				break;
			case R.id.img_ste_mute:
				cmd = 2;
				break;
			case R.id.img_ste_vol_inc:
				cmd = 3;
				break;
			case R.id.img_ste_vol_dec:
				cmd = 4;
				break;
			case R.id.img_ste_bass_inc:
				cmd = 5;
				break;
			case R.id.img_ste_bass_dec:
				cmd = 6;
				break;
			case R.id.img_ste_play:
				cmd = 7;
				break;
			case R.id.img_ste_1:
				cmd = 12;
				break;
			case R.id.img_ste_2:
				cmd = 13;
				break;
			case R.id.img_ste_3:
				cmd = 14;
				break;
			case R.id.img_ste_surround:
				cmd = 15;
				break;
			case R.id.img_ste_prev:
				cmd = 16;
				break;
			case R.id.img_ste_next:
				cmd = 17;
				break;
			default:
				break;
		}
		return cmd;
	}
}
