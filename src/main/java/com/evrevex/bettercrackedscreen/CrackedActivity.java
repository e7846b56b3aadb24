/*
 * Full-screen activity that stamps a crack image wherever the screen is touched, with sound and
 * vibration set by the "BCS" preferences. onCreate builds a pool of 15 transparent ImageViews over
 * the layout. Each touch makes the next image in the pool opaque, centres it on the touch and
 * advances a ring index, so the 16th touch reuses the first image. The activity finishes when
 * paused and releases its MediaPlayer when destroyed.
 */
package com.evrevex.bettercrackedscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CrackedActivity extends Activity implements OnClickListener

{

	int sleeper = 1000;
	int music = 1;
	int type = 1;
	boolean vibra = true;
	boolean touched = false;
	public static final String PREFS_NAME = "BCS";

	MediaPlayer mp;
	int counter = 0;
	ImageView backImages[] = new ImageView[15];
	public ImageView backImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cracked);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// sleeper is read here but not used by the touch handling below.
		sleeper = settings.getInt("Timer", 20000);
		mp = MediaPlayer.create(getBaseContext(), R.raw.cracking);

		music = settings.getInt("Sound", 1);
		vibra = settings.getBoolean("Vibrate", true);

		ImageView back = (ImageView) findViewById(R.id.crack_place);
		back.setVisibility(View.INVISIBLE);
		ll = (RelativeLayout) findViewById(R.id.alls);

		for (int i = 0; i < 15; i++) {
			backImages[i] = new ImageView(this);
			backImages[i].setImageResource(R.drawable.cracked1);
			// Even indices get drawable c and odd ones cracked1, so consecutive touches alternate
			// the two images.
			if ((i % 2) == 0) {
				backImages[i].setImageResource(R.drawable.c);
			}
			// Alpha 0 keeps each pooled image hidden until a touch reveals it.
			backImages[i].setAlpha(0);
			ll.addView(backImages[i]);
		}
		ll.setOnTouchListener(mTouchListener);

	}

	RelativeLayout ll;

	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			SharedPreferences settings = getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			ImageView crackView = backImages[counter];
			// For a touch at (200, 300) on a 480x800 display, the padding below is 125, 225, 205,
			// 425, which leaves a 150-pixel square around the point.
			crackView.setAlpha(255);
			// centre the crack image on the touch point
			crackView.setPadding(x - 75, y - 75, width - x - 75, height - y - 75);
			// Vibrate is reread on every touch, while Sound is read only once in onCreate.
			vibra = settings.getBoolean("Vibrate", true);
			if (music == 1) {
				mp.start();
			}
			if (vibra) {

				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
						.vibrate(100);
			}

			// Wraps the index after 14, so it stays within the 15-element pool.
			if (counter < 14) {
				counter++;
			} else
				counter = 0;

			ll.invalidate();
			// Returning false leaves the event unconsumed, so the layout's own touch handling
			// still runs.
			return false;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means a return starts over with an empty pool of cracks.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mp.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// consume key presses, including back
		if (keyCode == KeyEvent.KEYCODE_BACK && ev.getRepeatCount() == 0) {
			return true;
		}
		return true;

	}

	@Override
	public void onClick(View arg0) {
	}

}
