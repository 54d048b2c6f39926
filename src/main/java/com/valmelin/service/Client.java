/*
 * Runs on its own thread as a reconnect loop. Each pass reads the account and server from the
 * "ValmelinApp" preferences, opens a socket, sends one LOGIN line, and turns each server line into
 * a com.valmelin.* broadcast until the stream ends. It then counts down and tries again.
 * shutdown() and queryStatus() are called from other threads and share m_socket, m_running and
 * m_loggedIn with run(). The loop ends for good on a stored deactivation, an empty username or
 * password, LOGIN_INVALID, a DEACTIVATE line, or shutdown().
 */
package com.valmelin.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelin.resources.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Keeps the connection to the Valmelin server named by the "server" and "port" preferences and
 * logs in with the stored account. Its state goes out as com.valmelin.* broadcasts; a lost
 * connection is tried again after a countdown, until shutdown().
 */
public class Client implements Runnable
{
	public static final int DEFAULT_PORT = 7350;
	private static final int RECONNECT_SECONDS = 5;
	private final Context m_context;
	private final SharedPreferences m_preferences;
	private Socket m_socket = null;
	/**
	 * Volatile because run() reads these on its own thread while shutdown() and queryStatus() run
	 * on their callers' threads.
	 */
	private volatile boolean m_running = true, m_loggedIn = false;
	
	public Client(Context context)
	{
		m_context = context;
		m_preferences = context.getSharedPreferences("ValmelinApp", Context.MODE_PRIVATE);
	}
	
	public void run()
	{
		while(m_running)
		{
			// This is checked before every attempt, so a device deactivated earlier never opens a
			// socket.
			if(m_preferences.contains("deactivated"))
			{
				Utils.sendBroadcast(m_context, "DEVICE_DEACTIVATED");
				Utils.sendBroadcast(m_context, "DISCONNECTED");
				return;
			}
			String username = m_preferences.getString("username", "");
			String password = m_preferences.getString("password", "");
			if(username.length() == 0 || password.length() == 0)
			{
				Utils.sendBroadcast(m_context, "DISCONNECTED");
				return;
			}
			String server = m_preferences.getString("server", "localhost");
			int port = m_preferences.getInt("port", DEFAULT_PORT);
			try
			{
				Utils.sendBroadcast(m_context, "WRITE_CONSOLE", "Connecting to " + server + ":" + port);
				Socket socket = new Socket(server, port);
				// If shutdown() ran while the constructor was still connecting, it had no socket
				// to close, so opened() closes this one and the loop ends.
				if(!opened(socket))
					return;
				OutputStream out = socket.getOutputStream();
				out.write(("LOGIN " + username + " " + password + "\n").getBytes("UTF-8"));
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while((line = in.readLine()) != null)
				{
					if(line.equals("LOGIN_SUCCESS"))
					{
						m_loggedIn = true;
						Utils.sendBroadcast(m_context, "LOGIN_SUCCESS");
					}
					else if(line.equals("LOGIN_INVALID"))
					{
						Utils.sendBroadcast(m_context, "LOGIN_INVALID");
						// shutdown() clears m_running, so the refused account is not retried and
						// no countdown starts.
						shutdown();
						return;
					}
					else if(line.startsWith("DEACTIVATE "))
					{
						// stored first: the main screen opens the deactivated screen only while the key is there
						m_preferences.edit().putString("deactivated", line.substring(11)).commit();
						Utils.sendBroadcast(m_context, "DEVICE_DEACTIVATED");
						shutdown();
						return;
					}
					else if(line.startsWith("MESSAGE "))
						Utils.sendBroadcast(m_context, "WRITE_CONSOLE", line.substring(8));
				}
				// Reached when readLine returns null because the server closed its end; the loop
				// then falls through to the countdown.
				Utils.sendBroadcast(m_context, "WRITE_CONSOLE", "Connection closed by the server");
			}
			catch(IOException ex)
			{
				// When shutdown() closes the socket under a blocked readLine, the exception is
				// expected and is not reported.
				if(m_running)
					Utils.sendBroadcast(m_context, "WRITE_CONSOLE", "Connection failed: " + ex.getMessage());
			}
			if(!waitToReconnect())
				return;
		}
	}
	
	/**
	 * Synchronized with shutdown(): either shutdown ran first and the socket is closed here, or
	 * m_socket is stored before shutdown can close it.
	 */
	private synchronized boolean opened(Socket socket) throws IOException
	{
		if(!m_running)
		{
			socket.close();
			return false;
		}
		m_socket = socket;
		Utils.sendBroadcast(m_context, "CONNECTED");
		return true;
	}
	
	/**
	 * After a lost or failed connection: DISCONNECTED, then a RECONNECT_TIMER a second. False when
	 * shutdown() ended the client meanwhile; it has said DISCONNECTED itself where that was due.
	 */
	private synchronized boolean waitToReconnect()
	{
		if(!m_running)
			return false;
		close();
		Utils.sendBroadcast(m_context, "DISCONNECTED");
		try
		{
			// wait(1000) releases the monitor, so shutdown()'s notifyAll() cuts the wait short.
			// With RECONNECT_SECONDS at 5, the timer sends 5, 4, 3, 2, 1.
			for(int seconds = RECONNECT_SECONDS; seconds > 0 && m_running; seconds--)
			{
				Utils.sendBroadcast(m_context, "RECONNECT_TIMER", String.valueOf(seconds));
				wait(1000);
			}
		}
		catch(InterruptedException ex)
		{
			m_running = false;
		}
		return m_running;
	}
	
	/**
	 * Both callers hold the monitor. A failed close is ignored because the socket is dropped
	 * either way.
	 */
	private void close()
	{
		try
		{
			if(m_socket != null)
				m_socket.close();
		}
		catch(IOException ex) {}
		m_socket = null;
		m_loggedIn = false;
	}
	
	public synchronized void shutdown()
	{
		m_running = false;
		notifyAll();
		// DISCONNECTED is sent here only when a socket was open; during a countdown,
		// waitToReconnect() has already sent it.
		if(m_socket != null)
		{
			close();
			Utils.sendBroadcast(m_context, "DISCONNECTED");
		}
	}
	
	public synchronized void queryStatus()
	{
		// Replays the current state as the broadcast sent on that transition; a logged-in state
		// outranks a merely connected one.
		if(m_loggedIn)
			Utils.sendBroadcast(m_context, "LOGIN_SUCCESS");
		else if(m_socket != null)
			Utils.sendBroadcast(m_context, "CONNECTED");
		else
			Utils.sendBroadcast(m_context, "DISCONNECTED");
	}
}
