/*
 * Shows the reason stored under the "deactivated" preference and lets the user clear it.
 * Reactivating, or opening the screen when the key is already absent, sends "DO_LOGIN" through
 * Utils and finishes. The main screen turns that broadcast into a login attempt on its next
 * disconnect.
 */
package com.valmelin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valmelin.resources.Utils;

public class ValmelinDeviceDeactivated extends Activity
{
	private SharedPreferences m_preferences;
	private SharedPreferences.Editor m_editor;
	private TextView m_reasonBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deactivated);
		m_preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		m_editor = m_preferences.edit();
		m_reasonBox = findViewById(R.id.deactivatedReason);
		m_reasonBox.setText(m_preferences.getString("deactivated", ""));
		// The text is set before this check, so when the key is absent the empty default is shown
		// only until finish takes effect.
		if(!m_preferences.contains("deactivated"))
			this.done();
		findViewById(R.id.reactivateBtn).setOnClickListener(buttonListener);
		findViewById(R.id.clickToReactivateTxt).setOnClickListener(buttonListener);
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{ 
			// Both the button and the text share this listener, so tapping either one reactivates.
			if(v.equals(findViewById(R.id.reactivateBtn)) || v.equals(findViewById(R.id.clickToReactivateTxt)))
			{
				m_editor.remove("deactivated");
				m_editor.commit();
				done();
			}
		}
			
	};
	
	private void done()
	{
		Utils.sendBroadcast(getApplicationContext(), "DO_LOGIN");
		this.finish();
	}
}
