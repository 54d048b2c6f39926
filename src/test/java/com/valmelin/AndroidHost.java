package com.valmelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does the Android host's part that Robolectric records but leaves undone: it runs the service that
 * the app starts and destroys it when stopped, hands each bindService the running service's binder,
 * opens the activities that the app starts on top of one another (pausing the one below, resuming it
 * when the top one finishes).
 */
public class AndroidHost
{
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final ShadowApplication m_shadow = shadowOf(m_app);
	private final ComponentName m_serviceName = new ComponentName(m_app, ValmelinClientService.class);
	private final Deque<ActivityController<? extends Activity>> m_activities = new ArrayDeque<>();
	private ServiceController<ValmelinClientService> m_service = null;
	
	public AndroidHost()
	{
		// bindService is answered below, once the service runs, not with a binder set beforehand
		m_shadow.declareComponentUnbindable(m_serviceName);
	}
	
	public Activity launch(Class<? extends Activity> launcher)
	{
		open(new Intent(m_app, launcher).setAction(Intent.ACTION_MAIN));
		Activity launched = front();
		settle();
		return launched;
	}
	
	public Activity front()
	{
		return m_activities.peek().get();
	}
	
	public ValmelinClientService service()
	{
		return m_service == null ? null : m_service.get();
	}
	
	private void open(Intent intent)
	{
		if(!m_activities.isEmpty())
			m_activities.peek().pause();
		try
		{
			m_activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		}
		catch(ClassNotFoundException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}
	
	/** Runs the main looper and carries out what the app asked of the host, until nothing is left. */
	public void settle()
	{
		boolean busy = true;
		while(busy)
		{
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for(Intent intent; (intent = m_shadow.getNextStartedService()) != null; busy = true)
			{
				if(m_service == null)
					m_service = Robolectric.buildService(ValmelinClientService.class, intent).create();
				m_service.startCommand(0, 0);
			}
			if(m_shadow.getNextStoppedService() != null && m_service != null)
			{
				stopService();
				busy = true;
			}
			List<ServiceConnection> binds = m_shadow.getBoundServiceConnections();
			while(m_service != null && !binds.isEmpty())
			{
				binds.remove(0).onServiceConnected(m_serviceName, m_service.get().onBind(null));
				busy = true;
			}
			for(Intent intent; (intent = m_shadow.getNextStartedActivity()) != null; busy = true)
				open(intent);
			if(m_activities.size() > 1 && front().isFinishing())
			{
				m_activities.pop().pause().stop().destroy();
				m_activities.peek().resume();
				busy = true;
			}
		}
	}
	
	/** Settles until the condition holds, for at most ten seconds. */
	public boolean waitFor(BooleanSupplier condition)
	{
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			settle();
			if(condition.getAsBoolean())
				return true;
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException ex)
			{
				break;
			}
		}
		return false;
	}
	
	/** Hands each new text of the view to the listener. */
	public static void watch(TextView view, Consumer<String> listener)
	{
		view.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				listener.accept(s.toString());
			}
		});
	}
	
	/** Destroys the service if it runs, as Android does once it is stopped. */
	public void stopService()
	{
		if(m_service != null)
			m_service.destroy();
		m_service = null;
	}
}
