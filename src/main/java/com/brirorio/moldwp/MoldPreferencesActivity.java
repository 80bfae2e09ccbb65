package com.brirorio.moldwp;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.math.BigInteger;

public class MoldPreferencesActivity extends PreferenceActivity {
	Preference.OnPreferenceChangeListener numberCheckListener = 
		new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isValid = false;
				// Only a non-empty string of digits that fits in an int passes, as the engine parses it
				// with Integer.valueOf. Returning false rejects the change and keeps the stored value.
				if (newValue != null && newValue.toString().length() > 0 && newValue.toString().matches("\\d*")
						&& new BigInteger(newValue.toString()).bitLength() < 32) {
					isValid = true;
				} else {
		    	 	Toast.makeText(MoldPreferencesActivity.this, "Invalid Input",
		    		Toast.LENGTH_SHORT).show();
		    	}
				return isValid;
			}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		Preference moldNumberPreference = 
			getPreferenceScreen().findPreference("numberOfMolds");
		Preference moldSpeedPreference = 
			getPreferenceScreen().findPreference("speed");
		// The engine parses both values with Integer.valueOf, so both take the same digit check.
		moldNumberPreference.setOnPreferenceChangeListener(numberCheckListener);
		moldSpeedPreference.setOnPreferenceChangeListener(numberCheckListener);
	}
}
