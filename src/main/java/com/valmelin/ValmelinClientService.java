/*
 * Hosts the Client that runs on a background thread and hands this service to the activity through
 * LocalBinder. onCreate starts a client. createClient replaces it by shutting down, interrupting
 * and joining the old thread, and onDestroy shuts the current one down. onStartCommand posts the
 * ongoing notification when showNotification is set and returns START_STICKY, so the system
 * restarts the service after killing it.
 */
package com.valmelin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valmelin.service.Client;

public class ValmelinClientService extends Service 
{
	private final IBinder m_binder = new LocalBinder();
	private Thread m_clientThread = null;
	/**
	 * Replaced only by createClient; the activity reads it through getClient.
	 */
	private Client m_client = null;

	// called when service is created
	public void onCreate()
	{
		createClient();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		SharedPreferences preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		if(preferences.getBoolean("showNotification", false))
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), ValmelinClientActivity.class), 0);
			Notification note = new Notification(R.drawable.icon, "Valmelin client service running", System.currentTimeMillis()); 
			note.setLatestEventInfo(getApplicationContext(), "Valmelin", "The Valmelin client service is running", contentIntent);
			note.flags = (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
			notificationManager.notify(1, note);
		}
		return START_STICKY;
	}

	public IBinder onBind(Intent intent)
	{ 
		return m_binder; 
	}

	public void onDestroy()
	{
		Log.d("ValmelinApp", "Destroying service...");
		// onCreate always runs createClient, so m_client is non-null by the time the service is
		// destroyed.
		m_client.shutdown();
		SharedPreferences preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		if(preferences.getBoolean("showNotification", false))
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
			notificationManager.cancel(1);
		}
	}
	
	public class LocalBinder extends Binder
	{
		public ValmelinClientService getService() 
		{ 
			return ValmelinClientService.this; 
		}
	}
	
	public Client getClient()
	{
		return m_client;
	}
	
	public void createClient()
	{
		// On the first call both fields are null and the shutdown step is skipped.
		if(m_client != null && m_clientThread != null)
		{
			m_client.shutdown();
			m_clientThread.interrupt();
			try
			{
				Log.d("ValmelinApp", "Waiting for client thread to die...");
				// join waits at most 2000 ms; if the old thread has not ended by then, or this
				// wait is interrupted, the new client still starts while the old thread may keep
				// running.
				m_clientThread.join(2000L);
				Log.d("ValmelinApp", "Client thread dead!");
			}
			catch(InterruptedException ex){}
		}
		m_client = new Client(this);
		// the client runs on its own thread
		m_clientThread = new Thread(m_client);
		m_clientThread.start();
	}
}
