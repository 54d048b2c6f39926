package com.valmelin.resources;

import android.content.Context;
import android.content.Intent;

public class Utils
{
	/**
	 * Two lowercase hex digits a byte.
	 */
	public static String toHexString(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
	
	/**
	 * Sends the broadcast "com.valmelin." + name, which the main screen listens for.
	 */
	public static void sendBroadcast(Context context, String name)
	{
		sendBroadcast(context, name, null);
	}
	
	/**
	 * The same, with the text in the "msg" extra (WRITE_CONSOLE, RECONNECT_TIMER).
	 */
	public static void sendBroadcast(Context context, String name, String msg)
	{
		Intent intent = new Intent("com.valmelin." + name);
		if(msg != null)
			intent.putExtra("msg", msg);
		context.sendBroadcast(intent);
	}
}
