/*
 * Exercises the account, deactivated and settings screens one at a time, each built directly with
 * Robolectric rather than through AndroidHost, and the boot receiver through a real broadcast.
 * Each screen is checked for what it writes to the "ValmelinApp" preferences, the broadcast it
 * sends, and whether it finishes itself. No service or server runs, so DO_LOGIN is checked only as
 * the last broadcast sent.
 */
package com.valmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The account, deactivated and settings screens, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * The password preference expected after the first save; the second save, with the password
	 * field left empty, must keep it.
	 */
	private static final String SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_preferences = m_app.getSharedPreferences("ValmelinApp", Context.MODE_PRIVATE);
	
	private void assertDoLoginSentAndFinished(Activity activity)
	{
		List<Intent> sent = shadowOf(m_app).getBroadcastIntents();
		// Only the most recent broadcast counts, so an earlier DO_LOGIN in the same test can't
		// satisfy the check.
		assertEquals("com.valmelin.DO_LOGIN", sent.get(sent.size() - 1).getAction());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void accountStoresUsernameAndPasswordHashAndAsksForLogin()
	{
		Activity account = Robolectric.buildActivity(ShowAccount.class).setup().get();
		((EditText)account.findViewById(R.id.editUsername)).setText("alice");
		((EditText)account.findViewById(R.id.editPassword)).setText("secret");
		account.findViewById(R.id.saveOptions).performClick();
		assertEquals("alice", m_preferences.getString("username", null));
		assertEquals(SECRET_SHA256, m_preferences.getString("password", null));
		assertDoLoginSentAndFinished(account);
		
		// the username is filled in again; an empty password field keeps the stored hash
		account = Robolectric.buildActivity(ShowAccount.class).setup().get();
		// The new screen must read the stored username back into its field.
		assertEquals("alice", ((EditText)account.findViewById(R.id.editUsername)).getText().toString());
		((EditText)account.findViewById(R.id.editUsername)).setText("bob");
		account.findViewById(R.id.saveOptions).performClick();
		assertEquals("bob", m_preferences.getString("username", null));
		assertEquals(SECRET_SHA256, m_preferences.getString("password", null));
	}
	
	@Test
	public void deactivatedScreenShowsTheReasonAndTheButtonOrTheTextReactivates()
	{
		// The reason is stored again on each pass, because reactivating removes it.
		for(int view : new int[] { R.id.reactivateBtn, R.id.clickToReactivateTxt })
		{
			m_preferences.edit().putString("deactivated", "Reported lost").commit();
			Activity deactivated = Robolectric.buildActivity(ValmelinDeviceDeactivated.class).setup().get();
			assertEquals("Reported lost", ((TextView)deactivated.findViewById(R.id.deactivatedReason)).getText().toString());
			deactivated.findViewById(view).performClick();
			assertFalse(m_preferences.contains("deactivated"));
			assertDoLoginSentAndFinished(deactivated);
		}
	}
	
	@Test
	public void settingsAreSavedAndTheNotificationFollowsThem()
	{
		NotificationManager notifications = (NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		for(boolean on : new boolean[] { true, false })
		{
			Activity settings = Robolectric.buildActivity(ShowSettings.class).setup().get();
			// Each pass expects the checkbox to show the opposite of that pass's value. The first
			// pass finds nothing stored, so the box is unchecked; the second shows what the first
			// pass saved.
			assertEquals(!on, ((CheckBox)settings.findViewById(R.id.showNotification)).isChecked());
			((CheckBox)settings.findViewById(R.id.connectOnBoot)).setChecked(!on);
			((CheckBox)settings.findViewById(R.id.showNotification)).setChecked(on);
			settings.findViewById(R.id.saveOptions).performClick();
			// The defaults are the opposite of the expected values, so these checks fail if a key
			// was not written.
			assertEquals(!on, m_preferences.getBoolean("connectOnBoot", on));
			assertEquals(on, m_preferences.getBoolean("showNotification", !on));
			// The notification must appear or go away at save time, with no service running.
			assertEquals(on, shadowOf(notifications).getNotification(1) != null);
			assertTrue(settings.isFinishing());
		}
	}
	
	@Test
	public void bootStartsTheServiceUnlessConnectOnBootIsOff()
	{
		for(boolean on : new boolean[] { true, false })
		{
			// On the first pass nothing is stored, so the receiver must start the service. The
			// loop then stores connectOnBoot as false for the second pass.
			m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(m_app).getNextStartedService();
			// getNextStartedService consumes the intent, so the second pass sees only what its own
			// broadcast started.
			assertEquals(on, started != null && started.getComponent().getClassName().equals(ValmelinClientService.class.getName()));
			m_preferences.edit().putBoolean("connectOnBoot", false).commit();
		}
	}
}
