/*
 * Drives the main screen end to end against stubs/ValmelinServer.java, which each test starts as a
 * separate JVM on a free port after storing that port where the client reads it. AndroidHost runs
 * the activities and the service. A background thread collects the server's standard output in
 * m_received, so server-side counts such as "Sent: LOGIN_SUCCESS" can be asserted. m_console
 * writes to the server's standard input, which the server forwards to every connection. A text
 * watcher records each status in m_statuses, so tests can check states the screen passed through,
 * not only the last one.
 */
package com.valmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.valmelin.resources.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main screen, with the service and the client, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_preferences = m_app.getSharedPreferences("ValmelinApp", Context.MODE_PRIVATE);
	private final AndroidHost m_host = new AndroidHost();
	/**
	 * Synchronized because the reader thread appends while the test thread counts; count() also
	 * holds its lock while streaming over it.
	 */
	private final List<String> m_received = Collections.synchronizedList(new ArrayList<>());
	private final List<String> m_statuses = new ArrayList<>();
	private Process m_server;
	private PrintWriter m_console;
	private Activity m_main;
	
	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port. The socket closes at the end of the try, so
		// the server process can bind that port.
		try(ServerSocket free = new ServerSocket(0))
		{
			m_preferences.edit().putInt("port", free.getLocalPort()).commit();
		}
		// Uses the current JDK's launcher to run the server's source file directly. Standard error
		// is merged into the output, so a startup failure shows up in the line checked below.
		m_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ValmelinServer.java",
			String.valueOf(m_preferences.getInt("port", 0)), "stubs/accounts.txt").redirectErrorStream(true).start();
		m_console = new PrintWriter(m_server.getOutputStream(), true);
		BufferedReader out = new BufferedReader(new InputStreamReader(m_server.getInputStream()));
		// Blocks until the server reports it is listening, so the client never connects before the
		// port is open.
		assertTrue(out.readLine().startsWith("Listening"));
		new Thread(() ->
		{
			try
			{
				// The stream fails with an exception once the process is destroyed at the end of a
				// test; that exception is ignored.
				out.lines().forEach(m_received::add);
			}
			catch(UncheckedIOException ex) {}
		}).start();
	}
	
	@After
	public void stop()
	{
		m_host.stopService();
		m_server.destroy();
	}
	
	private void storeAccount(String username, String password) throws Exception
	{
		// The password is stored as lowercase SHA-256 hex, the form the server compares against
		// its accounts file.
		m_preferences.edit().putString("username", username)
			.putString("password", Utils.toHexString(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")))).commit();
	}
	
	private void launch()
	{
		m_main = m_host.launch(ValmelinClientActivity.class);
		// The watcher is added after launch, so statuses set during the first settle are not
		// recorded.
		AndroidHost.watch((TextView)m_main.findViewById(R.id.statusTxt), m_statuses::add);
	}
	
	private void launchConnected() throws Exception
	{
		storeAccount("alice", "wonderland");
		launch();
		waitForStatus(R.string.connected);
	}
	
	private String status()
	{
		return ((TextView)m_main.findViewById(R.id.statusTxt)).getText().toString();
	}
	
	private void waitForStatus(int text)
	{
		// The failure message includes the current status, to show where the screen got stuck.
		assertTrue("waiting for " + m_app.getString(text) + ", status " + status(), m_host.waitFor(() -> status().equals(m_app.getString(text))));
	}
	
	private void tap()
	{
		m_main.findViewById(R.id.toggleConnectBtn).performClick();
	}
	
	private long count(String line)
	{
		synchronized(m_received)
		{
			return m_received.stream().filter(line::equals).count();
		}
	}
	
	@Test
	public void startRunsTheServiceAndShowsTheClientsState() throws Exception
	{
		launchConnected();
		assertNotNull(m_host.service());
		assertEquals(m_app.getString(R.string.tapDisconnect), ((TextView)m_main.findViewById(R.id.tapTxt)).getText().toString());
	}
	
	@Test
	public void withoutAccountItAsksForOneThenLogsInWithIt()
	{
		launch();
		assertEquals(m_app.getString(R.string.enterAccount), ShadowToast.getTextOfLatestToast());
		Activity account = m_host.front();
		assertTrue(account instanceof ShowAccount);
		((EditText)account.findViewById(R.id.editUsername)).setText("bob");
		((EditText)account.findViewById(R.id.editPassword)).setText("builder");
		account.findViewById(R.id.saveOptions).performClick();
		waitForStatus(R.string.connected);
		assertEquals(m_main, m_host.front());
	}
	
	@Test
	public void tapDisconnectsAndStopsTheServiceThenConnectsAgain() throws Exception
	{
		launchConnected();
		tap();
		assertEquals(m_app.getString(R.string.disconnecting), status());
		waitForStatus(R.string.disconnected);
		assertNull(m_host.service());
		
		tap();
		assertEquals(m_app.getString(R.string.connecting), status());
		waitForStatus(R.string.connected);
		// The history must show connectedGuest after the latest connecting, so the second
		// connection passes through that state before its login completes.
		assertTrue(m_statuses.lastIndexOf(m_app.getString(R.string.connectedGuest)) > m_statuses.lastIndexOf(m_app.getString(R.string.connecting)));
		// Counted from the server's log over both connections: one successful login each.
		assertEquals(2, count("Sent: LOGIN_SUCCESS"));
	}
	
	@Test
	public void refusedLoginOpensTheAccountScreenAndIsNotTriedAgain() throws Exception
	{
		storeAccount("alice", "wrong");
		launch();
		waitForStatus(R.string.disconnectedLoginFailed);
		assertEquals(m_app.getString(R.string.loginInvalid), ShadowToast.getTextOfLatestToast());
		assertTrue(m_host.front() instanceof ShowAccount);
		// Gives the client time to start a countdown if it were going to; its first
		// RECONNECT_TIMER is broadcast at once, so the check below would see it.
		Thread.sleep(1500);
		m_host.settle();
		assertEquals(1, count("Sent: LOGIN_INVALID"));
		assertTrue(shadowOf(m_app).getBroadcastIntents().stream().noneMatch(intent -> intent.getAction().equals("com.valmelin.RECONNECT_TIMER")));
		
		// refused again after the main screen was paused and resumed: one account screen, not one per resume
		Activity account = m_host.front();
		((EditText)account.findViewById(R.id.editPassword)).setText("wrong again");
		account.findViewById(R.id.saveOptions).performClick();
		// After the save, the client logs in and is refused a second time; the account screen must
		// again be on top.
		assertTrue(m_host.waitFor(() -> count("Sent: LOGIN_INVALID") == 2 && m_host.front() instanceof ShowAccount));
		m_host.front().finish();
		m_host.settle();
		// Finishing that single account screen must bring back the main screen, not another
		// account screen.
		assertEquals(m_main, m_host.front());
	}
	
	@Test
	public void lostConnectionCountsDownAndConnectsAgainOrAtATap() throws Exception
	{
		launchConnected();
		for(boolean tap : new boolean[] { false, true })
		{
			// The new server starts on a fresh port and stores it before the old one dies, so the
			// reconnect finds the new port.
			Process lost = m_server;
			startServer();
			lost.destroy();
			// The first countdown text for a five-second countdown.
			assertTrue(m_host.waitFor(() -> status().equals("Reconnecting in 5 seconds...")));
			assertTrue(m_statuses.contains(m_app.getString(R.string.disconnected)));
			long start = System.currentTimeMillis();
			if(tap)
				tap();
			waitForStatus(R.string.connected);
			// Without a tap the client waits out the full five-second countdown, well over 2.5
			// seconds; a tap must connect sooner.
			assertEquals(tap, System.currentTimeMillis() - start < 2500);
		}
	}
	
	@Test
	public void serverMessageIsWrittenToTheLog() throws Exception
	{
		launchConnected();
		m_console.println("MESSAGE Hello");
		// A MESSAGE line is expected in the log under the tag ValmelinApp, prefixed with "Write:
		// ".
		assertTrue(m_host.waitFor(() -> ShadowLog.getLogsForTag("ValmelinApp").stream().anyMatch(log -> log.msg.equals("Write: Hello"))));
	}
	
	@Test
	public void deactivationOpensItsScreenAndReactivatingConnectsAgain() throws Exception
	{
		launchConnected();
		m_console.println("DEACTIVATE Reported lost");
		assertTrue(m_host.waitFor(() -> m_host.front() instanceof ValmelinDeviceDeactivated));
		// The text after "DEACTIVATE " is stored as the reason.
		assertEquals("Reported lost", m_preferences.getString("deactivated", null));
		assertEquals("Reported lost", ((TextView)m_host.front().findViewById(R.id.deactivatedReason)).getText().toString());
		
		m_host.front().findViewById(R.id.reactivateBtn).performClick();
		waitForStatus(R.string.connected);
		// The server log shows one successful login before deactivation and one after
		// reactivating.
		assertEquals(2, count("Sent: LOGIN_SUCCESS"));
	}
	
	@Test
	public void deactivatedDeviceDoesNotConnect() throws Exception
	{
		storeAccount("alice", "wonderland");
		m_preferences.edit().putString("deactivated", "Reported lost").commit();
		launch();
		assertTrue(m_host.front() instanceof ValmelinDeviceDeactivated);
		waitForStatus(R.string.disconnected);
		// The server logs no login and no CONNECTED broadcast is sent: the client stops before
		// opening a socket.
		assertEquals(0, count("Sent: LOGIN_SUCCESS"));
		assertTrue(shadowOf(m_app).getBroadcastIntents().stream().noneMatch(intent -> intent.getAction().equals("com.valmelin.CONNECTED")));
	}
	
	@Test
	public void optionsMenuOpensAccountAndSettings()
	{
		launch();
		// Launching with no account opens the account screen on top; it is finished first, so the
		// menu is used from the main screen.
		m_host.front().finish();
		m_host.settle();
		Menu menu = new RoboMenu(m_main);
		assertTrue(m_main.onCreateOptionsMenu(menu));
		for(int item : new int[] { R.id.setAccount, R.id.showSettings })
		{
			// The selection goes through onMenuItemSelected as the framework would; the next
			// settle opens the activity it starts.
			assertTrue(m_main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item)));
			m_host.settle();
			assertEquals(item == R.id.setAccount ? ShowAccount.class : ShowSettings.class, m_host.front().getClass());
			m_host.front().finish();
			m_host.settle();
		}
	}
	
	@Test
	public void serviceShowsTheNotificationWhileItRuns()
	{
		NotificationManager notifications = (NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		m_preferences.edit().putBoolean("showNotification", true).commit();
		m_app.startService(new Intent(m_app, ValmelinClientService.class));
		m_host.settle();
		// The notification must exist while the service runs and be gone once stopService has
		// destroyed it.
		assertNotNull(shadowOf(notifications).getNotification(1));
		m_app.stopService(new Intent(m_app, ValmelinClientService.class));
		m_host.settle();
		assertNull(m_host.service());
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
