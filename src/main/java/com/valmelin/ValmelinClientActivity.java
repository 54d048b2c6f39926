/*
 * Drives a single connect/disconnect button for the client that runs inside ValmelinClientService.
 * The activity starts and binds the service on resume, unbinds on pause, and calls into it through
 * LocalBinder. Status text, hint text and button image are changed only by handleBroadcast as
 * events arrive. A DO_LOGIN broadcast sets m_shouldLogin while disconnected, and the next
 * DISCONNECTED broadcast turns it into a simulated click. Each resume also redirects to the
 * deactivated or account screen depending on stored preferences.
 */
package com.valmelin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen: it toggles the connection and mirrors the client's state from com.valmelin.*
 * broadcasts. m_connected changes only on those broadcasts, never on the click itself.
 */
public class ValmelinClientActivity extends Activity
{
	private SharedPreferences m_preferences = null;
	private ValmelinClientService m_service = null;
	/**
	 * Set in onServiceConnected and cleared on pause, on a disconnect click and in
	 * onServiceDisconnected; m_service is not cleared with it and can still point at an old
	 * service.
	 */
	private boolean m_boundToService = false;
	/**
	 * m_shouldLogin is cleared at the start of every click, so one DO_LOGIN leads to at most one
	 * automatic click.
	 */
	private boolean m_connected = false, m_shouldLogin = false;
	private ImageView m_connectBtn = null;
	private TextView m_statusTxt = null;
	private TextView m_tapTxt = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		m_connectBtn = findViewById(R.id.toggleConnectBtn);
		m_statusTxt = findViewById(R.id.statusTxt);
		m_tapTxt = findViewById(R.id.tapTxt);
		m_connectBtn.setOnClickListener(buttonListener);
		// The service is started before it is bound so it keeps running after onPause unbinds; a
		// service that is only bound is destroyed once its last binding goes away.
		startService(new Intent(this, ValmelinClientService.class));
		m_preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		// Registered once, here, and unregistered in onDestroy.
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.CONNECTED"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.DISCONNECTED"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.LOGIN_SUCCESS"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.LOGIN_INVALID"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.RECONNECT_TIMER"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.DEVICE_DEACTIVATED"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.WRITE_CONSOLE"));
		registerReceiver(handleBroadcast, new IntentFilter("com.valmelin.DO_LOGIN"));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
    	// Starting an already running service runs onStartCommand again, which reposts the
    	// notification when showNotification is set.
    	startService(new Intent(this, ValmelinClientService.class));
    	// Binding finishes later in onServiceConnected, which queries status itself, so the check
    	// below acts only when the flag is already true.
    	bindService(new Intent(this, ValmelinClientService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if(m_boundToService && m_service != null && m_service.getClient() != null)
        	m_service.getClient().queryStatus();
        // If both conditions hold, both screens are started and the account screen, started last,
        // ends up on top.
        if(m_preferences.contains("deactivated"))
        	this.startActivity(new Intent(ValmelinClientActivity.this, ValmelinDeviceDeactivated.class));
        // Either key missing or empty redirects, e.g. a stored username with no stored password
        // still opens ShowAccount.
        if(m_preferences.getString("username", "").length() == 0 || m_preferences.getString("password", "").length() == 0)
        {
        	Toast.makeText(ValmelinClientActivity.this, R.string.enterAccount, Toast.LENGTH_LONG).show();
        	this.startActivity(new Intent(ValmelinClientActivity.this, ShowAccount.class));
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(m_boundToService)
		{
			unbindService(serviceConnection);
			m_boundToService = false;
		}
	}

	@Override 
	public void onDestroy()
	{
		super.onDestroy();
        // A single unregister call removes this receiver from all eight filters registered in
        // onCreate.
        unregisterReceiver(handleBroadcast); 
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if(v.equals(m_connectBtn))
			{
				// Clearing the flag first means any click consumes a pending DO_LOGIN, so a later
				// DISCONNECTED broadcast will not click again.
				m_shouldLogin = false;
				boolean justBound = false;
				// When unbound, a bind is started here and justBound stops the connect branch from
				// calling createClient, because m_service may be null or stale until
				// onServiceConnected runs.
				if(!m_boundToService)
				{
					justBound = true;
					Log.w("ValmelinApp", "Connect click received, but not bound to service!");
	                startService(new Intent(ValmelinClientActivity.this, ValmelinClientService.class));
					bindService(new Intent(ValmelinClientActivity.this, ValmelinClientService.class), serviceConnection, Context.BIND_AUTO_CREATE);
					Log.w("ValmelinApp", "Bound to service");
				}
				// The branch follows m_connected, the state from the last broadcast, not a live
				// check of the client.
				if(m_connected)
				{
					Log.w("ValmelinApp", "Disconnect button clicked...");
					m_connectBtn.setEnabled(false);
					m_statusTxt.setText(R.string.disconnecting);
	        		// The client is shut down once bound, then the activity unbinds and stops the
	        		// service so it can be destroyed; the service's onDestroy shuts the client down too.
	        		m_boundToService = false;
					if(m_service != null)
						m_service.getClient().shutdown();
					unbindService(serviceConnection);
	                stopService(new Intent(ValmelinClientActivity.this, ValmelinClientService.class));
				}
				else
				{
					Log.w("ValmelinApp", "Connect button clicked...");
					// The button stays enabled while connecting; another tap before CONNECTED
					// arrives takes this branch again and createClient replaces the running
					// client.
					m_connectBtn.setEnabled(true);
					m_statusTxt.setText(R.string.connecting);
					
					// createClient waits up to two seconds for the old client thread before
					// starting a new one, and it runs here on the UI thread.
					if(!justBound)
						m_service.createClient();
				}
			}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
                // The cast holds because onBind returns a LocalBinder and the service runs in this
                // process.
                m_service = ((ValmelinClientService.LocalBinder)rawBinder).getService();
                m_boundToService = true;
                // The client can be null here, so it is checked before queryStatus is called.
                if(m_service.getClient() != null)
                	m_service.getClient().queryStatus();
        }

        public void onServiceDisconnected(ComponentName className)
        {
                // Only the flag is cleared; m_service still refers to the old service object.
                m_boundToService = false;
        }
	};
	
	private BroadcastReceiver handleBroadcast = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Actions must match the filters registered in onCreate. WRITE_CONSOLE and
			// RECONNECT_TIMER carry their text in the "msg" extra.
			if(intent.getAction().equals("com.valmelin.WRITE_CONSOLE"))
			{
				Log.i("ValmelinApp", "Write: " + intent.getExtras().getString("msg"));
			}
			else if(intent.getAction().equals("com.valmelin.LOGIN_SUCCESS"))
			{
        		m_statusTxt.setText(R.string.connected);
        		m_tapTxt.setText(R.string.tapDisconnect);
				m_connectBtn.setImageResource(R.drawable.connected);
        		m_connectBtn.setEnabled(true);
        		m_connected = true;
			}
			else if(intent.getAction().equals("com.valmelin.LOGIN_INVALID"))
			{
				m_statusTxt.setText(R.string.disconnectedLoginFailed);
        		m_tapTxt.setText(R.string.tapConnect);
				m_connectBtn.setImageResource(R.drawable.disconnected);
        		m_connectBtn.setEnabled(true);
        		m_connected = false;
        		Toast.makeText(ValmelinClientActivity.this, R.string.loginInvalid, Toast.LENGTH_LONG).show();
        		ValmelinClientActivity.this.startActivity(new Intent(ValmelinClientActivity.this, ShowAccount.class));
			}
			else if(intent.getAction().equals("com.valmelin.RECONNECT_TIMER"))
			{
        		// The "msg" extra is shown as the seconds count as given, e.g. "5" yields
        		// "Reconnecting in 5 seconds..."; the button image and m_connected stay as they
        		// were.
        		m_statusTxt.setText("Reconnecting in " + intent.getExtras().getString("msg") + " seconds...");
        		m_tapTxt.setText(R.string.tapConnectNow);
			}
			else if(intent.getAction().equals("com.valmelin.CONNECTED"))
			{
				m_statusTxt.setText(R.string.connectedGuest);
        		m_tapTxt.setText(R.string.tapDisconnect);
				m_connectBtn.setImageResource(R.drawable.connected);
        		m_connectBtn.setEnabled(true);
        		m_connected = true;
			}
			else if(intent.getAction().equals("com.valmelin.DISCONNECTED"))
			{
				m_connectBtn.setImageResource(R.drawable.disconnected);
        		m_connectBtn.setEnabled(true);
        		// The prefix test reads the displayed text, so it depends on the string resources:
        		// a status already starting with "Disconnected" is kept along with its hint, and
        		// any other status is replaced with the plain disconnected message.
        		if(!m_statusTxt.getText().toString().startsWith("Disconnected"))
        		{
        			m_statusTxt.setText(R.string.disconnected);
        			m_tapTxt.setText(R.string.tapConnect);
        		}
        		m_connected = false;
        		// A pending DO_LOGIN takes effect here: performClick runs the connect branch
        		// because m_connected was just set to false.
        		if(m_shouldLogin)
        			m_connectBtn.performClick();
			}
			else if(intent.getAction().equals("com.valmelin.DO_LOGIN"))
			{
        		Log.d("ValmelinApp", "Automatically performing login...");
				// Setting the flag does not connect by itself; the click happens on the next
				// DISCONNECTED broadcast, and while connected the request is dropped rather than
				// queued.
				if(!m_connected)
					m_shouldLogin = true;
			}
			else if(intent.getAction().equals("com.valmelin.DEVICE_DEACTIVATED"))
			{
				// The broadcast alone does not open the screen; the "deactivated" preference must
				// exist, and ValmelinDeviceDeactivated removes it on reactivation.
				if(m_preferences.contains("deactivated"))
					ValmelinClientActivity.this.startActivity(new Intent(ValmelinClientActivity.this, ValmelinDeviceDeactivated.class));
			}
			else
				Log.i("ValmelinApp", "Unknown broadcast: " + intent.getAction());
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items other than the two handled ones return the superclass result instead of true.
		boolean retVal = true;
		switch (item.getItemId())
		{
			case R.id.setAccount:
				startActivity(new Intent(ValmelinClientActivity.this, ShowAccount.class));
				break;
			case R.id.showSettings:
				startActivity(new Intent(ValmelinClientActivity.this, ShowSettings.class));
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
}
