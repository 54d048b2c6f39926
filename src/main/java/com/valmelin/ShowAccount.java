/*
 * Collects a username and password, writes them into the private "ValmelinApp" preferences that
 * the main screen checks on each resume, then sends "DO_LOGIN" through Utils and closes. onCreate
 * wires the save button to a single listener. onResume refills only the username, so the password
 * field always starts empty and the stored value is kept unless a new one is typed.
 */
package com.valmelin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.valmelin.resources.Utils;

import java.security.MessageDigest;

/**
 * Screen for entering account credentials; saving stores them in the shared "ValmelinApp" preferences
 * and asks the main screen to log in.
 */
public class ShowAccount extends Activity
{
	private SharedPreferences m_preferences;
	private SharedPreferences.Editor m_editor;
	private EditText m_username, m_password;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials);
		m_preferences = getSharedPreferences("ValmelinApp", MODE_PRIVATE);
		m_editor = m_preferences.edit();
		m_username = findViewById(R.id.editUsername);
		m_password = findViewById(R.id.editPassword);
		findViewById(R.id.saveOptions).setOnClickListener(buttonListener);
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{ 
			if(v.equals(findViewById(R.id.saveOptions)))
			{
				// Empty fields are skipped rather than written, so saving with a blank password
				// leaves the earlier stored value in place; the main screen keeps sending users
				// here until both keys are non-empty.
				if(m_username.getText().toString().length() > 0)
					m_editor.putString("username", m_username.getText().toString());
				if(m_password.getText().toString().length() > 0)
				{
					// store a SHA-256 hex digest of the password, falling back to the plain text
					String password;
					try
					{
						MessageDigest md = MessageDigest.getInstance("SHA-256");
						md.update(m_password.getText().toString().getBytes("UTF-8"));
						password = Utils.toHexString(md.digest());
					}
					catch(Exception ex)
					{
						password = m_password.getText().toString();
						Log.w("ValmelinApp", "Error hashing password: " + ex.getMessage());
					}
					m_editor.putString("password", password);
				}
				// commit writes synchronously, so both values are stored before the login
				// broadcast goes out.
				m_editor.commit();
				Utils.sendBroadcast(getApplicationContext(), "DO_LOGIN");
				finish();
			}
		}
			
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		m_username.setText(m_preferences.getString("username", ""));
	}
}
