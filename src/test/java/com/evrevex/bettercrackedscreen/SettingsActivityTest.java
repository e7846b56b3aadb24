/*
 * Robolectric tests for SettingsActivity, launched from the launcher on a 480x800 mdpi screen. On
 * first launch it stores the screen size, shows a help dialog and asks for overlay permission.
 * Each control writes its value to the PREFS_NAME preferences as soon as it changes, and reopening
 * must restore every control from them. prefs() is shared with the other test classes. button()
 * finds a dialog button by its text among the children of the content frame's first child, so it
 * depends on that view nesting.
 */
package com.evrevex.bettercrackedscreen;

import static com.evrevex.bettercrackedscreen.Launcher.app;
import static com.evrevex.bettercrackedscreen.Launcher.launch;
import static com.evrevex.bettercrackedscreen.Launcher.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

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
		// Mode 0 is Context.MODE_PRIVATE.
		return app().getSharedPreferences(SettingsActivity.PREFS_NAME, 0);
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
		// At mdpi one dp is one pixel, so the 480x800 dp qualifier gives these pixel sizes.
		assertEquals(480, prefs().getInt("ScreenWidth", 0));
		assertEquals(800, prefs().getInt("ScreenHeight", 0));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// The overlay permission is requested through startActivityForResult.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		button(help, "OK").performClick();
		assertFalse(help.isShowing());
		// OK only closes the dialog and leaves the flag false.
		assertFalse(prefs().getBoolean("dontshowhelpagain", false));
	}

	@Test
	public void dontShowAgainStopsTheHelpOnLaunchButNotFromTheHelpButton() {
		SettingsActivity activity = launch(SettingsActivity.class).get();
		button(ShadowDialog.getLatestDialog(), "Don't show again").performClick();
		assertTrue(prefs().getBoolean("dontshowhelpagain", false));
		// After "Don't show again", a relaunch shows no new dialog, so the shown-dialog count
		// stays the same.
		int shown = ShadowDialog.getShownDialogs().size();
		launch(SettingsActivity.class);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		prefs().edit().putBoolean("dontshowhelpagain", false).commit();
		// The Help button opens HelpActivity, whose dialog shows even with the flag false. Because
		// HelpActivity passes no editor, "Don't show again" there only closes the dialog and
		// leaves the flag false.
		activity.findViewById(R.id.btnHelp).performClick();
		open(shadowOf(app()).getNextStartedActivity(), HelpActivity.class);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		button(help, "Don't show again").performClick();
		assertFalse(help.isShowing());
		assertFalse(prefs().getBoolean("dontshowhelpagain", false));
	}

	@Test
	public void spinnersStoreDelayInMsAndCrackType() {
		SettingsActivity activity = launch(SettingsActivity.class).get();
		Spinner delay = activity.findViewById(R.id.spinner1);
		Spinner crack = activity.findViewById(R.id.spinner2);
		// First-launch defaults: Timer 10000 ms and Type 5.
		assertEquals(10000, prefs().getInt("Timer", 0));
		assertEquals(5, prefs().getInt("Type", 0));

		// Positions are zero-based: delay position 4 stores 30000 ms, and crack position 2 stores
		// Type 3. Idling the looper delivers the selection callbacks.
		delay.setSelection(4);
		crack.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, prefs().getInt("Timer", 0));
		assertEquals(3, prefs().getInt("Type", 0));
		View row = crack.getSelectedView();
		// Each row shows the numbered name and its drawable, here s3 for type 3.
		assertEquals("3. Medium Scratch", ((TextView) row.findViewById(R.id.spinnerEntryName)).getText());
		assertEquals(R.drawable.s3, shadowOf(((ImageView) row.findViewById(R.id.spinnerEntryImage))
				.getDrawable()).getCreatedFromResId());

		activity = launch(SettingsActivity.class).get();
		// Reopening maps the stored 30000 back to position 4 without rewriting it.
		assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(30000, prefs().getInt("Timer", 0));
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItemPosition());
	}

	@Test
	public void triggerSoundVibrateAndSensitivityAreStoredAndShownOnReopen() {
		SettingsActivity activity = launch(SettingsActivity.class).get();
		// radio_touch_place stores Trigger 3; radio_touch stores 2 further down.
		activity.findViewById(R.id.radio_touch_place).performClick();
		assertEquals(3, prefs().getInt("Trigger", 0));
		activity.findViewById(R.id.radio_nosound).performClick();
		assertEquals(0, prefs().getInt("Sound", 1));
		// Vibrate starts checked, since a single click stores false.
		activity.findViewById(R.id.Vibrate).performClick();
		assertFalse(prefs().getBoolean("Vibrate", true));
		SeekBar sb = activity.findViewById(R.id.sb_Sensitivity);
		// Moving the seek bar stores Sens and shows the number in seekbarvalue at once.
		sb.setProgress(9);
		assertEquals(9, prefs().getInt("Sens", 0));
		assertEquals("9", ((TextView) activity.findViewById(R.id.seekbarvalue)).getText());

		activity = launch(SettingsActivity.class).get();
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_touch_place)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.radio_timer)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_nosound)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.Vibrate)).isChecked());
		assertEquals(9, ((SeekBar) activity.findViewById(R.id.sb_Sensitivity)).getProgress());
		assertEquals("9", ((TextView) activity.findViewById(R.id.seekbarvalue)).getText());

		// Switching back stores Sound 1 and Trigger 2.
		activity.findViewById(R.id.radio_sound).performClick();
		activity.findViewById(R.id.radio_touch).performClick();
		assertEquals(1, prefs().getInt("Sound", 0));
		assertEquals(2, prefs().getInt("Trigger", 0));
	}

	@Test
	public void runStartsTheServiceAndClosesSettings() {
		SettingsActivity activity = launch(SettingsActivity.class).get();
		// Run starts CrackedScreenService and finishes the settings screen.
		activity.findViewById(R.id.run_button).performClick();
		assertEquals(CrackedScreenService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
