/*
 * Keeps a receiver registered for the service's whole life, so every screen-off broadcast between
 * onCreate and onDestroy starts the lock screen activity; onBind returns null, so the service can
 * only be started, not bound.
 */
package com.pelritor.jubeatLockScreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * While it runs, brings up JubeatLockScreenActivity on each screen off. SCREEN_OFF reaches only
 * a receiver registered at run time, so it is registered here.
 */
public class screenService extends Service {
	BroadcastReceiver screenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Intent i = new Intent(ctx, JubeatLockScreenActivity.class);
			// The context here is the service's own, not an activity, so the started activity
			// needs a task of its own.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenOff);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
