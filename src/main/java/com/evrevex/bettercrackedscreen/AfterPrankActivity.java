/*
 * Shows the never_cracked string as the activity's only content, in a bare TextView built in
 * onCreate, with no layout file.
 */
package com.evrevex.bettercrackedscreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened by CrackedScreenService once the crack is removed.
 */
public class AfterPrankActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText(R.string.never_cracked);
		setContentView(tv);
	}
}
