/*
 * Starts ValmelinClientService when its broadcast arrives, unless the connectOnBoot preference is
 * false; a missing preference counts as true, matching the default ShowSettings shows.
 */
package com.valmelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ValmelinStartupReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences preferences = context.getSharedPreferences("ValmelinApp", Context.MODE_PRIVATE);
		if(preferences.getBoolean("connectOnBoot", true))
			context.startService(new Intent(context, ValmelinClientService.class));
	}
}
