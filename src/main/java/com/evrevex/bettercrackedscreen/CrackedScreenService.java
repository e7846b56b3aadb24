/*
 * Overlays a scaled crack image on the whole screen and removes it when the device is shaken or
 * the screen goes off repeatedly. onCreate registers a screen on/off receiver and an accelerometer
 * listener. Each start reloads the "BCS" preferences in init, and manageCracks then shows the
 * crack now, schedules it, or schedules ClickCollectorActivity, depending on "Now" and "Trigger".
 * The "jestCrack" preference mirrors isCracked between starts. Removing the crack launches
 * AfterPrankActivity and stops the service.
 */
package com.evrevex.bettercrackedscreen;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class CrackedScreenService extends Service {

	boolean crackNow = false;
	boolean isVibrating = true;
	int sound = 1;
	int crackType = 5;
	int trigger = 0;
	int sensitivity = 6;
	boolean isCracked = false;
	boolean postWindowShown = false;
	private static final String PREFS_NAME = "BCS";
	/**
	 * Timer tasks run on the Timer's own thread, so they post here to have putOnCrack run on the
	 * thread that created this Handler, which is the service's main thread.
	 */
	Handler updateDisplayHandler = new Handler() {
		public void handleMessage(Message msg) {
			putOnCrack();

		}
	};
	private View currentView;
	private AudioClip crackSound;
	SharedPreferences settings;
	ImageView crackImage;
	SharedPreferences.Editor editor;
	/**
	 * Static, so the screen-off count carries over to later instances of the service in the same
	 * process.
	 */
	static int screenOffCount = 0;
	boolean paused = false;
	private SensorManager mSensorManager;
	public int s_height;
	public int s_width;
	private BroadcastReceiver mReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// removes the crack when the device is shaken
	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// mAccel decays by 0.9 per reading and adds the change in magnitude. A device at rest
			// reads about 9.81; a jolt reading 17 gives a delta of about 7.19, so mAccel goes from
			// 0 to about 7.19, which exceeds the default sensitivity of 6.
			mAccel = mAccel * 0.9f + delta;

			if ((mAccel > sensitivity) && (isCracked)) {
				getOffCrack();
				if (postWindowShown) {
					stopSelf();
				} else {
					Intent clicks = new Intent(getBaseContext(), ClickCollectorActivity.class);
					clicks.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					getBaseContext().startActivity(clicks);
					stopSelf();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	@Override
	public void onCreate() {
		android.util.Log.d("m3rv", "onCreate");
		// Registered once per service, as onDestroy unregisters them once; onStartCommand, which
		// follows, reads the settings and starts the crack.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onCreate();
	}

	/**
	 * Setting both readings to gravity makes the first real sample give a delta near zero rather
	 * than a spike of about 9.8.
	 */
	private void init() {
		// MODE_MULTI_PROCESS reloads values written elsewhere, such as the "Now" flag set by
		// ClickCollectorActivity.
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		editor = settings.edit();

		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		getSettings();

		// A start while the crack shows keeps the attached view, so getOffCrack can remove it.
		if (!isCracked || currentView == null) {
			currentView = View.inflate(getBaseContext(), R.layout.cracked, null);
		}
		crackImage = (ImageView) currentView.findViewById(R.id.crack_place);
		// Types 1 to 9 each select one drawable. Any other value sets no bitmap.
		switch (crackType) {
		case 1:
			getCorrectBmp(R.drawable.cracked1);
			break;
		case 2:
			getCorrectBmp(R.drawable.cracked2);
			break;
		case 3:
			getCorrectBmp(R.drawable.cracked3);
			break;
		case 4:
			getCorrectBmp(R.drawable.cracked4);
			break;
		case 5:
			getCorrectBmp(R.drawable.cracked5);
			break;
		case 6:
			getCorrectBmp(R.drawable.cracked6);
			break;
		case 7:
			getCorrectBmp(R.drawable.cracked7);
			break;
		case 8:
			getCorrectBmp(R.drawable.cracked8);
			break;
		case 9:
			getCorrectBmp(R.drawable.cracked9);
			break;
		}

		if (sound == 1) {
			try {
				crackSound = getAudioClip(R.raw.cracking);
			} catch (Exception e) {
				// A failed clip leaves crackSound null.
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		init();
		android.util.Log.d("m3rv", "onStartCommand");
		manageCracks();
		return START_NOT_STICKY;
	}

	private void getSettings() {
		timer_count = settings.getInt("Timer", 20000);
		trigger = settings.getInt("Trigger", 1);
		crackNow = settings.getBoolean("Now", false);
		sound = settings.getInt("Sound", 1);
		isVibrating = settings.getBoolean("Vibrate", true);
		crackType = settings.getInt("Type", 5);
		sensitivity = settings.getInt("Sens", 6);
		s_width = settings.getInt("ScreenWidth", 240);
		s_height = settings.getInt("ScreenHeight", 480);
		isCracked = settings.getBoolean("jestCrack", false);
	}

	/**
	 * Decodes the drawable at full size and scales it to the stored ScreenWidth x ScreenHeight,
	 * which defaults to 240x480. The unscaled original is recycled because only the scaled copy is
	 * displayed.
	 */
	private void getCorrectBmp(int image) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), image);
		Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, s_width, s_height, true);
		bmp.recycle();
		crackImage.setImageBitmap(bmp2);
	}

	protected AudioClip getAudioClip(int id) {
		return new AudioClip(getBaseContext(), id);
	}

	private Timer timer = new Timer();
	public int timer_count;

	/**
	 * Trigger 1 shows the crack after timer_count ms (20000 by default). Trigger 2 opens
	 * ClickCollectorActivity after the same delay, and a tap there restarts this service with
	 * "Now" set. Trigger 3 is handled by ScreenReceiver, and other values schedule nothing here.
	 */
	private void manageCracks() {
		if (!crackNow) {

			if (trigger == 1) {
				Thread initBkgdThread = new Thread(new Runnable() {
					@SuppressLint("HandlerLeak")
					public void run() {

						timer.schedule(new TimerTask() {
							public void run() {
								updateDisplayHandler.sendEmptyMessage(0);
							}
						}, timer_count);
					}
				});
				initBkgdThread.start();
			}

			else if (trigger == 2) {
				Thread initBkgdThread = new Thread(new Runnable() {
					public void run() {

						timer.schedule(new TimerTask() {
							public void run() {
								runClickWindow();
							}
						}, timer_count);
					}
				});
				initBkgdThread.start();
			}
		} else {
			// Clearing "Now" first sends the next start back to the scheduled path.
			editor.putBoolean("Now", false);
			editor.commit();
			putOnCrack();
		}
	}

	public void putOnCrack() {

		// This guard stops the view being added twice. isCracked may also be true from the stored
		// "jestCrack" value.
		if (!isCracked) {
			if (sound == 1) {
				crackSound.play();
			}
			if (isVibrating) {

				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
						.vibrate(100);
			}

			WindowManager winManager = (WindowManager) getBaseContext()
					.getSystemService(Context.WINDOW_SERVICE);

			// The overlay is full width and as tall as the display at this moment.
			// FLAG_NOT_FOCUSABLE keeps key input with the window beneath it.
			LayoutParams layoutParams = new WindowManager.LayoutParams(
					LayoutParams.MATCH_PARENT, winManager.getDefaultDisplay()
							.getHeight(),
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			winManager.addView(currentView, layoutParams);
			isCracked = true;
			// Persisting the state lets a later start see through getSettings that the crack is
			// showing.
			editor.putBoolean("jestCrack", isCracked);
			editor.commit();
		}
	}

	/**
	 * Removes the view only while it is attached, then clears the crack state and launches
	 * AfterPrankActivity. It also schedules another launch after timer_count + 1000 ms (21000 by
	 * default).
	 */
	public void getOffCrack() {
		WindowManager winManager = (WindowManager) getBaseContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (currentView != null && isCracked) {

			winManager.removeView(currentView);
			// Nulling the view makes the next init inflate a fresh one.
			currentView = null;

		}
		isCracked = false;
		editor.putBoolean("jestCrack", isCracked);
		editor.commit();

		Thread initBkgdThreadPost = new Thread(new Runnable() {
			public void run() {
				timer.schedule(new TimerTask() {
					public void run() {
						runPostWindow();
					}
				}, (timer_count + 1000));
			}
		});
		initBkgdThreadPost.start();
		runPostWindow();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		android.util.Log.d("m3rv", "onDestroy");
		// Undoes the registrations made in onCreate. cancelTimer then drops any pending scheduled
		// tasks.
		unregisterReceiver(mReceiver);
		mSensorManager.unregisterListener(mSensorListener);
		super.onDestroy();
		cancelTimer();
		paused = true;
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void runClickWindow() {
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		Intent clicks = new Intent(getBaseContext(), ClickCollectorActivity.class);
		clicks.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getBaseContext().startActivity(clicks);
	}

	private void runPostWindow() {
		Intent afterPrank = new Intent(getBaseContext(), AfterPrankActivity.class);
		afterPrank.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getBaseContext().startActivity(afterPrank);
		// Setting postWindowShown here means it is already true when getOffCrack returns to the
		// shake handler.
		postWindowShown = true;
		stopSelf();

	}

	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// The count starts at 0, so the fourth screen-off since the last reset removes the
				// crack and resets the count.
				if (screenOffCount >= 3) {
					screenOffCount = 0;
					getOffCrack();
					stopSelf();
				} else
					screenOffCount++;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// With trigger 3, each screen-on shows the crack 3000 ms later.
				if (trigger == 3) {
					Thread initBkgdThread = new Thread(new Runnable() {
						@Override
						public void run() {
							timer.schedule(new TimerTask() {
								public void run() {
									updateDisplayHandler.sendEmptyMessage(0);
								}
							}, 3000);

						}
					});
					initBkgdThread.start();
				}
			}
		}
	}
}
