/*
 * Starts screenService when the device reports boot completion, finding the service through this
 * package's name. A failed start or any other broadcast action is only logged.
 */
package com.pelritor.jubeatLockScreen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class screenServiceBoot extends BroadcastReceiver{
	@Override
    public void onReceive(Context ctx, Intent intent) {
	    if (intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED) ) {
            ComponentName cName = new ComponentName(ctx.getPackageName(), screenService.class.getName()); 
            ComponentName svcName = ctx.startService(new Intent().setComponent(cName));
            if (svcName == null)
                    Log.e("boot", "Could not start service " + cName.toString());
	    } else    
                    Log.e("boot", "Received unexpected intent " + intent.toString());   
    } 
}
