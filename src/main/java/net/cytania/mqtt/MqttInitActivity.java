package net.cytania.mqtt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/** Registers this installation with the app server, then closes. */
public class MqttInitActivity extends Activity {
	private final BroadcastReceiver installed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(installed, new IntentFilter(Constants.startAction));
		new RegisterTask(getApplicationContext()).execute();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(installed);
		super.onDestroy();
	}
}
