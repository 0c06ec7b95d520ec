/*
 * Plain stand-in for the Baidu push SDK's push service,
 * which AppStatusService restarts when it is not running. The push SDK can't
 * be had; this service receives nothing.
 */
package com.baidu.android.pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
