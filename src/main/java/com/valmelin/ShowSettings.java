/*
 * Edits the two boolean preferences connectOnBoot and showNotification in the shared "ValmelinApp"
 * store. onResume loads the checkboxes from the stored values. The save button writes them back
 * and at once posts or cancels the ongoing notification, so the change shows without restarting
 * the service, then closes the screen.
 */
package com.valmelin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class ShowSettings extends Activity 
{
	private SharedPreferences m_preferences;
	private SharedPreferences.Editor m_editor;
	private CheckBox m_connectOnBootChk, m_showNotificationChk;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		m_preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		m_editor = m_preferences.edit();
		m_connectOnBootChk = findViewById(R.id.connectOnBoot);
		m_showNotificationChk = findViewById(R.id.showNotification);
		findViewById(R.id.saveOptions).setOnClickListener(buttonListener);
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{ 
			if(v.equals(findViewById(R.id.saveOptions)))
			{
				m_editor.putBoolean("connectOnBoot", m_connectOnBootChk.isChecked());
				m_editor.putBoolean("showNotification", m_showNotificationChk.isChecked());
				// Id 1 is shared with ValmelinClientService, which posts and cancels the same
				// notification; keep the ids in step.
				if(m_showNotificationChk.isChecked())
				{
					// This notification repeats the one built in
					// ValmelinClientService.onStartCommand: FLAG_NO_CLEAR and FLAG_ONGOING_EVENT
					// stop it being swiped away, and tapping it opens ValmelinClientActivity.
					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), ValmelinClientActivity.class), 0);
					Notification note = new Notification(R.drawable.icon, "Valmelin client service running", System.currentTimeMillis()); 
					note.setLatestEventInfo(getApplicationContext(), "Valmelin", "The Valmelin client service is running", contentIntent);
					note.flags = (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
					notificationManager.notify(1, note);
				}
				else
				{
					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
					// Cancelling id 1 removes the notification even while the service keeps
					// running; the service posts it again on a later start command only if the box
					// is checked.
					notificationManager.cancel(1);
				}
				// Values are committed only here, so leaving the screen without saving discards
				// checkbox changes, since onResume reloads the stored values.
				m_editor.commit();
				finish();
			}
		}
			
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// These defaults must match the readers: connectOnBoot is true in ValmelinStartupReceiver,
		// and showNotification is false in ValmelinClientService.
		m_connectOnBootChk.setChecked(m_preferences.getBoolean("connectOnBoot", true));
		m_showNotificationChk.setChecked(m_preferences.getBoolean("showNotification", false));
	}
}
