/*
 * Shows a full-screen, title-less layout whose root view takes one tap, then sets the "Now" flag
 * in the shared "BCS" preferences, starts CrackedScreenService and finishes. The service reads
 * "Now" when it starts and, when the flag is true, clears it and shows the crack at once instead
 * of scheduling it.
 */
package com.evrevex.bettercrackedscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ClickCollectorActivity extends Activity implements OnClickListener {

	Context mContext;
	public static final String PREFS_NAME = "BCS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.clicks);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.all);
		// The listener goes on the layout root, so the whole screen is the tap target; the
		// activity's own empty onClick is not registered here.
		rl.setOnClickListener(mClickListener);

		mContext = this;
	}

	@Override
	public void onClick(View arg0) {
	}

	OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME,
					Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Now", true);
			// commit writes synchronously, so the flag is stored before startService lets the
			// service read it.
			editor.commit();
			startService(new Intent(ClickCollectorActivity.this,
					CrackedScreenService.class));
			((Activity) mContext).finish();
		}
	};

}
