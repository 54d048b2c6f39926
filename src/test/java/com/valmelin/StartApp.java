package com.valmelin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as the host, against the server that its settings
 * name (localhost:7350 unless set), and prints what it shows:
 * mvn -q test -Dtest=StartApp [-Dvalmelin.seconds=60] [-Dvalmelin.username=U -Dvalmelin.password=P]
 * Given an account, it types it into the account screen the first time that opens, and taps Save.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	private static String text(Activity activity, int view)
	{
		return ((TextView)activity.findViewById(view)).getText().toString();
	}
	
	@Test
	public void run() throws Exception
	{
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				System.out.println("Console: " + intent.getStringExtra("msg"));
			}
		}, new IntentFilter("com.valmelin.WRITE_CONSOLE"));
		String username = System.getProperty("valmelin.username"), password = System.getProperty("valmelin.password");
		AndroidHost host = new AndroidHost();
		Activity main = host.launch(ValmelinClientActivity.class), front = null;
		System.out.println("Main screen: " + text(main, R.id.statusTxt) + " | " + text(main, R.id.tapTxt));
		AndroidHost.watch((TextView)main.findViewById(R.id.statusTxt), text -> System.out.println("Main screen status: " + text));
		AndroidHost.watch((TextView)main.findViewById(R.id.tapTxt), text -> System.out.println("Main screen tap text: " + text));
		for(long end = System.currentTimeMillis() + 1000 * Long.getLong("valmelin.seconds", 60); System.currentTimeMillis() < end; Thread.sleep(100))
		{
			host.settle();
			if(front != host.front())
			{
				front = host.front();
				System.out.println("Screen: " + front.getClass().getSimpleName()
					+ (front instanceof ValmelinDeviceDeactivated ? " (" + text(front, R.id.deactivatedReason) + ")" : ""));
				if(front instanceof ShowAccount && username != null && password != null)
				{
					((EditText)front.findViewById(R.id.editUsername)).setText(username);
					((EditText)front.findViewById(R.id.editPassword)).setText(password);
					System.out.println("Typed the account " + username + " and tapped Save");
					front.findViewById(R.id.saveOptions).performClick();
					username = null;
				}
			}
		}
		host.stopService();
	}
}
