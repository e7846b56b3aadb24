/*
 * Robolectric tests that drive CrackedScreenService end to end. run() stores prefs, presses Run in
 * SettingsActivity and builds the service from the intent it started. Each test then waits for the
 * crack overlay, the click collector or a screen event. Overlays are read from the WindowManager
 * shadow's system-overlay windows, shakes are fed as accelerometer events, and screen on and off
 * arrive as broadcasts drained on the main looper. The before-hook records each MediaPlayer
 * shadow, registers a fake accelerometer and zeroes the service's static screenOffCount, so every
 * test counts screen-offs from zero.
 */
package com.evrevex.bettercrackedscreen;

import static com.evrevex.bettercrackedscreen.Launcher.app;
import static com.evrevex.bettercrackedscreen.Launcher.launch;
import static com.evrevex.bettercrackedscreen.Launcher.open;
import static com.evrevex.bettercrackedscreen.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CrackedScreenServiceTest {

	/**
	 * One entry per MediaPlayer created, so an empty list means no clip was ever loaded.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Sensor accelerometer;

	@Before
	public void host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Added to the SensorManager shadow so that listeners on it receive the events shake()
		// sends.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		CrackedScreenService.screenOffCount = 0;
	}

	static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The views laid over the screen as system overlays, leaving out activity and dialog windows. */
	static List<View> overlays() {
		List<View> overlays = new ArrayList<>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE)))
				.getViews()) {
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type
					== WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
				overlays.add(v);
			}
		}
		return overlays;
	}

	static long vibrated() {
		return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/**
	 * Checks once, then polls up to 250 more times, 20 ms apart (about five seconds). Each round
	 * idles the main looper so posted work and broadcasts run. The test fails if done never turns
	 * true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok = done.getAsBoolean();
		for (int i = 0; i < 250 && !ok; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			ok = done.getAsBoolean();
		}
		assertTrue(ok);
	}

	/**
	 * Opens the settings, stores a 100 ms delay, type 3 and the given trigger, sound and vibration,
	 * presses Run and starts the service that it asks for.
	 */
	static ServiceController<CrackedScreenService> run(int trigger, int sound, boolean vibrate) {
		SettingsActivity settings = launch(SettingsActivity.class).get();
		prefs().edit().putInt("Timer", 100).putInt("Trigger", trigger).putInt("Type", 3)
				.putInt("Sound", sound).putBoolean("Vibrate", vibrate).commit();
		settings.findViewById(R.id.run_button).performClick();
		// Clears any activities started so far, so later getNextStartedActivity calls see only
		// what the service starts.
		shadowOf(app()).clearNextStartedActivities();
		Intent started = shadowOf(settings).getNextStartedService();
		assertEquals(CrackedScreenService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1; the tests use start id 2 for later commands.
		return Robolectric.buildService(CrackedScreenService.class, started).create().startCommand(0, 1);
	}

	/**
	 * The reading is x 0, y gravity plus strength, z 0, so strength 0 is a device at rest and
	 * larger values are harder shakes.
	 */
	void shake(float strength) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] {0, SensorManager.GRAVITY_EARTH + strength, 0}).build());
	}

	static void screen(String action) {
		app().sendBroadcast(new Intent(action));
		// Idling makes registered receivers handle the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timerTriggerLaysTheScaledCrackWithSoundAndVibration() throws Exception {
		run(1, 1, true);
		// With the 100 ms Timer, nothing is laid straight after start.
		assertTrue(overlays().isEmpty());
		waitFor(() -> !overlays().isEmpty());

		ImageView image = overlays().get(0).findViewById(R.id.crack_place);
		Bitmap crack = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The crack bitmap is scaled to the full 480x800 screen, and its centre pixel must match
		// this exact colour.
		assertEquals(480, crack.getWidth());
		assertEquals(800, crack.getHeight());
		assertEquals(0xFFF0DC00, crack.getPixel(240, 400));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(100, vibrated());
		// jestCrack turns true once the crack is laid; the shake test sees it go false again.
		assertTrue(prefs().getBoolean("jestCrack", false));
	}

	@Test
	public void soundAndVibrationStayOffWhenUnset() throws Exception {
		run(1, 0, false);
		waitFor(() -> !overlays().isEmpty());
		assertTrue(players.isEmpty());
		assertEquals(0, vibrated());
	}

	@Test
	public void tapTriggerOpensClickCollectorWhoseTapCracksAtOnce() throws Exception {
		ServiceController<CrackedScreenService> service = run(2, 0, false);
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda pass the started intent back out.
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		ClickCollectorActivity clicks = open(started[0], ClickCollectorActivity.class);
		assertTrue(overlays().isEmpty());

		// A tap finishes the collector and starts the service again. Sending that intent as start
		// id 2 lays the overlay at once, with no Timer wait, and leaves Now false.
		clicks.findViewById(R.id.all).performClick();
		assertTrue(clicks.isFinishing());
		Intent restart = shadowOf(clicks).getNextStartedService();
		assertEquals(CrackedScreenService.class.getName(), restart.getComponent().getClassName());
		service.withIntent(restart).startCommand(0, 2);
		assertEquals(1, overlays().size());
		assertFalse(prefs().getBoolean("Now", true));
	}

	@Test
	public void screenOnTriggerCracksThreeSecondsAfterScreenOn() throws Exception {
		run(3, 0, false);
		// Waiting past the 100 ms Timer shows that trigger 3 does nothing until the screen turns
		// on; after ACTION_SCREEN_ON the crack appears only 3000 ms or more later.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlays().isEmpty());
		screen(Intent.ACTION_SCREEN_ON);
		long on = System.currentTimeMillis();
		waitFor(() -> !overlays().isEmpty());
		assertTrue(System.currentTimeMillis() - on >= 3000);
	}

	@Test
	public void onlyAShakeAboveSensitivityWhileCrackedRemovesIt() throws Exception {
		ServiceController<CrackedScreenService> service = run(1, 0, false);
		// A shake before the crack is shown removes nothing and opens no activity.
		shake(10);
		assertNull(shadowOf(app()).getNextStartedActivity());
		waitFor(() -> !overlays().isEmpty());
		// Shakes of 0 and 3 stay below the removal threshold, so the single overlay remains.
		shake(0);
		shake(3);
		assertEquals(1, overlays().size());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Another start command while cracked must not add a second overlay.
		service.startCommand(0, 2);
		assertEquals(1, overlays().size());

		// A shake of 13 clears the threshold: the overlay goes, AfterPrankActivity opens, the
		// service stops itself and jestCrack is cleared.
		shake(13);
		assertTrue(overlays().isEmpty());
		assertEquals(AfterPrankActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(prefs().getBoolean("jestCrack", true));
		service.destroy();
	}

	@Test
	public void fourthScreenOffRemovesTheCrackAndTellsItWasAPrank() throws Exception {
		run(1, 0, false);
		waitFor(() -> !overlays().isEmpty());
		// Three screen-offs leave the crack in place; the fourth removes it and opens
		// AfterPrankActivity.
		for (int i = 0; i < 3; i++) {
			screen(Intent.ACTION_SCREEN_OFF);
		}
		assertEquals(1, overlays().size());
		assertNull(shadowOf(app()).getNextStartedActivity());

		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue(overlays().isEmpty());
		AfterPrankActivity after = open(shadowOf(app()).getNextStartedActivity(), AfterPrankActivity.class);
		// AfterPrankActivity sets a bare TextView as its content, so that view is the content
		// frame's first child.
		TextView line = (TextView) ((ViewGroup) after.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app().getString(R.string.never_cracked), line.getText().toString());
	}
}
