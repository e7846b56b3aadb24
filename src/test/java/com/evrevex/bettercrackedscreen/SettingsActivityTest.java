package com.evrevex.bettercrackedscreen;

import static com.evrevex.bettercrackedscreen.Launcher.app;
import static com.evrevex.bettercrackedscreen.Launcher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SettingsActivityTest {

	static SharedPreferences prefs() {
		return app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0);
	}

	static Button button(Dialog dialog, String text) {
		ViewGroup ll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				return (Button) v;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void opensFromLauncherWithAdSlotScreenSizeHelpAndPermissionRequest() {
		SettingsActivity activity = launch(SettingsActivity.class).get();

		assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
		assertEquals(480, prefs().getInt("ScreenWidth", 0));
		assertEquals(800, prefs().getInt("ScreenHeight", 0));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		button(help, "OK").performClick();
		assertFalse(help.isShowing());
		assertFalse(prefs().getBoolean("dontshowhelpagain", false));
	}
}
