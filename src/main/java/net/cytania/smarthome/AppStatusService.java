/*
 * Started service that keeps a background thread looping about once per second while the static
 * keepRunning flag is true. On every 15th pass it lists the running services and starts the push
 * service if its class name is not among them. START_STICKY asks the system to recreate the
 * service after it is killed, and onDestroy sends a broadcast with the action
 * "YouWillNeverKillMe". Each onStartCommand call starts another such thread, and all of them share
 * keepRunning and checkCount.
 */
package net.cytania.smarthome;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class AppStatusService extends Service
{

	private String		packageName;
	private static boolean	keepRunning	= true;
	/**
	 * Counts completed checks across all threads; it is used only in the log line.
	 */
	private static int	checkCount	= 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		Intent intent = new Intent();
		intent.setAction("YouWillNeverKillMe");
		sendBroadcast(intent);
		Log.i("AppStatusService", "I am killed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		packageName = getPackageName();

		new Thread()
		{
			public void run()
			{
				try
				{
					boolean bServiceExist = false;
					int maxIndex = 15;
					int i = 0;
					while (keepRunning)
					{
						i++;
						// Passes 15, 30, 45… run the check; with the one-second sleep that is
						// roughly every 15 seconds.
						if (i % maxIndex == 0)
						{
							bServiceExist = false;
							// 检查推送服务是否还存在
							final ActivityManager activityManager = (ActivityManager) wiflyhome.getAppContext().getSystemService(
								Context.ACTIVITY_SERVICE);
							List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
							int index=0;
							for (RunningServiceInfo service : services)
							{
								String name=service.service.getClassName();
								index++;
								// Matches by fully qualified class name, so the loop finishes the
								// list but only the flag matters.
								if ("com.baidu.android.pushservice.PushService".equals(name))
								{
									bServiceExist = true;
								}
							}
							Log.i("AppStatusService", "Service total "+index +" , index "+ (checkCount++));
							if (!bServiceExist)
							{
								Intent intent = new Intent(wiflyhome.getAppContext(), com.baidu.android.pushservice.PushService.class);
								wiflyhome.getAppContext().startService(intent);
							}

						}

						sleep(1000);
					}
				} catch (Exception e)
				{
					// Any exception ends the loop, and this thread stops checking.
					Log.v("AppStatusService", "exception");
					e.printStackTrace();
				}
			}
		}.start();

		return Service.START_STICKY;
	}
}
