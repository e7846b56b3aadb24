/*
 * Robolectric tests for CrackedActivity on a 480x800 mdpi screen. Each touch on the alls layout
 * must show the next crack view, padded so it centres on the touch point, play the sound and
 * vibrate as the saved prefs allow. The before-hook gives every MediaPlayer a playable fake source
 * and keeps the shadow of the last one created, so the tests can see whether the clip was started.
 * The prefs and vibration readings come from helpers in the sibling test classes.
 */
package com.evrevex.bettercrackedscreen;

import static com.evrevex.bettercrackedscreen.CrackedScreenServiceTest.vibrated;
import static com.evrevex.bettercrackedscreen.Launcher.launch;
import static com.evrevex.bettercrackedscreen.SettingsActivityTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CrackedActivityTest {

	private ShadowMediaPlayer player;

	@Before
	public void host() {
		// Each data source reports a 300 ms duration and no preparation delay, so creating a
		// player from a raw resource succeeds in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Reassigned on every creation, so player always holds the most recently built player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	static RelativeLayout touch(CrackedActivity activity, int x, int y) {
		RelativeLayout alls = activity.findViewById(R.id.alls);
		alls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		return alls;
	}

	static int[] padding(View v) {
		return new int[] {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
	}

	@Test
	public void touchShowsACrackCentredOnItWithSoundAndVibrationAndBackDoesNotLeave() {
		ActivityController<CrackedActivity> controller = launch(CrackedActivity.class);
		CrackedActivity activity = controller.get();
		RelativeLayout alls = touch(activity, 100, 200);

		// Child 0 is the layout's own crack_place; the fifteen crack views follow it.
		ImageView first = (ImageView) alls.getChildAt(1);
		assertEquals(255, first.getImageAlpha());
		// Left 25 plus right 305 leaves 150 px of the 480 px width, and top 125 plus bottom 525
		// leaves 150 of 800, so a 150 px crack sits with its centre at 25+75=100 and 125+75=200,
		// the touch point.
		assertArrayEquals(new int[] {25, 125, 305, 525}, padding(first));
		assertEquals(0, ((ImageView) alls.getChildAt(2)).getImageAlpha());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// vibrated() reads the Vibrator shadow's last duration, 100 ms here.
		assertEquals(100, vibrated());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is swallowed; only pausing the activity finishes it.
		assertFalse(activity.isFinishing());
		controller.pause();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sixteenthTouchMovesTheFirstCrackAndSoundAndVibrationCanBeOff() {
		prefs().edit().putInt("Sound", 0).putBoolean("Vibrate", false).commit();
		CrackedActivity activity = launch(CrackedActivity.class).get();
		RelativeLayout alls = null;
		for (int i = 0; i < 15; i++) {
			alls = touch(activity, 100, 200);
		}
		// Fifteen touches fill children 1 to 15, so the last crack view is now visible.
		assertEquals(255, ((ImageView) alls.getChildAt(15)).getImageAlpha());
		touch(activity, 200, 300);
		// The sixteenth touch reuses child 1 and centres it at (200,300): 125+75=200 and
		// 225+75=300. Child 2 keeps the first place.
		assertArrayEquals(new int[] {125, 225, 205, 425}, padding(alls.getChildAt(1)));
		assertArrayEquals(new int[] {25, 125, 305, 525}, padding(alls.getChildAt(2)));
		// With Sound 0 the player exists but is never started, so it stays PREPARED.
		assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
		assertEquals(0, vibrated());
	}
}
