package com.evrevex.bettercrackedscreen;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no editor, "Don't show again" only closes the dialog.
		SettingsActivity.showHelpDialog(this, null);
	}
}
