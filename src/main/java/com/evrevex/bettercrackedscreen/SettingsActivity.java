/*
 * Settings screen for the cracked-screen effect: it reads saved choices from the "BCS" preferences
 * store, shows them in radio buttons, two spinners, a seek bar and a checkbox, and commits every
 * change as soon as the user makes it. onCreate must open the store through initScreenSizes before
 * initData reads it and before any listener touches the shared editor. On first use it shows a
 * help dialog that the user can turn off for good, and on API 23 and later it asks for overlay
 * permission. The run button starts CrackedScreenService and closes the screen.
 */
package com.evrevex.bettercrackedscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Saved delay in milliseconds (10000 when the key is missing), divided by 1000 in onCreate to
	 * preselect the delay spinner.
	 */
	public int timer_count;

	boolean now = false;
	/**
	 * These starting values are replaced in initData by the stored values, and initData supplies
	 * its own defaults for missing keys.
	 */
	boolean vibra = true;
	int sound = 1;
	int cracktype = 4;
	int sensitivity = 6;
	int trigger = 0;

	/**
	 * Both stay null until initScreenSizes runs, and initData and every listener below use editor.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	public static final String PREFS_NAME = "BCS";

	public static String MARKET = "Amazon";

	/**
	 * Request code for the overlay permission screen; onActivityResult does nothing with the
	 * result.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

	/**
	 * Opens the system overlay permission page for this package only when running on API 23 or
	 * later and the permission is not already granted.
	 */
	public void checkPerm() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Shared by both spinners, so one handler has to tell them apart by the text of the selected
	 * item.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Delay items are plain seconds, so exact matches turn them into milliseconds: "15"
			// becomes 15000.
			if (parent.getItemAtPosition(pos).toString().equals("5")) {
				editor.putInt("Timer", 5000);
			}
			if (parent.getItemAtPosition(pos).toString().equals("10")) {
				editor.putInt("Timer", 10000);
			}
			if (parent.getItemAtPosition(pos).toString().equals("15")) {
				editor.putInt("Timer", 15000);
			}
			if (parent.getItemAtPosition(pos).toString().equals("20")) {
				editor.putInt("Timer", 20000);
			}
			if (parent.getItemAtPosition(pos).toString().equals("30")) {
				editor.putInt("Timer", 30000);
			}
			if (parent.getItemAtPosition(pos).toString().equals("60")) {
				editor.putInt("Timer", 60000);
			}

			// A crack spinner item is a HashMap, and its toString includes "Name=3. Medium
			// Scratch", so contains("3.") matches it and stores Type 3. Delay items have no dot,
			// so they never reach these branches.
			if (parent.getItemAtPosition(pos).toString().contains("1.")) {
				editor.putInt("Type", 1);
			}
			if (parent.getItemAtPosition(pos).toString().contains("2.")) {
				editor.putInt("Type", 2);
			}
			if (parent.getItemAtPosition(pos).toString().contains("3.")) {
				editor.putInt("Type", 3);
			}
			if (parent.getItemAtPosition(pos).toString().contains("4.")) {
				editor.putInt("Type", 4);
			}
			if (parent.getItemAtPosition(pos).toString().contains("5.")) {
				editor.putInt("Type", 5);
			}
			if (parent.getItemAtPosition(pos).toString().contains("6.")) {
				editor.putInt("Type", 6);
			}
			if (parent.getItemAtPosition(pos).toString().contains("7.")) {
				editor.putInt("Type", 7);
			}
			if (parent.getItemAtPosition(pos).toString().contains("8.")) {
				editor.putInt("Type", 8);
			}
			if (parent.getItemAtPosition(pos).toString().contains("9.")) {
				editor.putInt("Type", 9);
			}
			// Commits on every selection, including the selection the spinner reports when it is
			// first laid out.
			editor.commit();
		}

		public void onNothingSelected(AdapterView parent) {

		}

	}

	/**
	 * Shows the help dialog unless "dontshowhelpagain" has been saved as true.
	 */
	public static class AppHelp {
		@SuppressLint("CommitPrefEdits")
		public static void app_launched(Context mContext) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			boolean isAlreadyshown = prefs.getBoolean("dontshowhelpagain",
					false);
			if (!isAlreadyshown) {
				SharedPreferences.Editor editor = prefs.edit();
				showHelpDialog(mContext, editor);
			}
		}
	}

	/**
	 * Builds a vertical layout with the help text and two buttons. OK only closes the dialog,
	 * while "Don't show again" also saves the flag. If editor is null the flag is not saved, but
	 * the dialog still closes.
	 */
	public static void showHelpDialog(Context mContext,
			final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(R.string.apphelp_title);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setTextColor(Color.WHITE);
		tv.setText(R.string.help);
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		Button okButton = new Button(mContext);
		okButton.setText("OK");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(okButton);
		Button dontShowAgainButton = new Button(mContext);
		dontShowAgainButton.setText("Don't show again");
		dontShowAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowhelpagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(dontShowAgainButton);
		dialog.setContentView(ll);
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Binds each map's "Name" string and "Icon" drawable id into an R.layout.entry row, inflating
	 * a row only when there is no view to reuse.
	 */
	private class myAdapter extends SimpleAdapter {
		public myAdapter(Context context,
						 List<? extends Map<String, ?>> data, int resource,
						 String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.entry, null);
			}

			// Every map must hold a String under "Name" and an Integer under "Icon", otherwise the
			// casts below fail.
			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

			TextView name = (TextView) convertView
					.findViewById(R.id.spinnerEntryName);
			name.setText((String) data.get("Name"));

			ImageView image = (ImageView) convertView
					.findViewById(R.id.spinnerEntryImage);
			image.setImageResource(((Integer) data.get("Icon")).intValue());

			return convertView;
		}
	}

	/**
	 * The order of steps matters: the store is opened in initScreenSizes, values are loaded in
	 * initData, and only then are widgets preset and listeners attached.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		initAdmobAds();
		int width = initScreenSizes();

		View radioSound = findViewById(R.id.radio_sound);
		View radioNoSound = findViewById(R.id.radio_nosound);
		View delaySpinner = findViewById(R.id.spinner1);

		// The two sound radios and the delay spinner each take half the screen width, for example
		// 540 pixels on a 1080-pixel display.
		ViewGroup.LayoutParams params = radioSound.getLayoutParams();
		params.width = width / 2;
		radioSound.setLayoutParams(params);

		params = radioNoSound.getLayoutParams();
		params.width = width / 2;
		radioNoSound.setLayoutParams(params);

		params = delaySpinner.getLayoutParams();
		params.width = width / 2;
		delaySpinner.setLayoutParams(params);

		// Needs settings and editor, which initScreenSizes has just set.
		initData();

		AppHelp.app_launched(this);

		// Progress is set before the listener is attached, so the loaded value is not written back
		// to the store.
		final SeekBar sb = (SeekBar) findViewById(R.id.sb_Sensitivity);
		sb.setProgress(sensitivity);
		final TextView seekBarValue = (TextView) findViewById(R.id.seekbarvalue);
		seekBarValue.setText(String.valueOf(sensitivity));
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekBarValue.setText(String.valueOf(progress));
				// Commits on every progress step, so a drag writes each value it passes through.
				editor.putInt("Sens", progress);
				editor.commit();
			}
		});

		View runButton = this.findViewById(R.id.run_button);
		runButton.setOnClickListener(this);

		View help_button = this.findViewById(R.id.btnHelp);
		help_button.setOnClickListener(this);

		// Entries are in the order of their number prefixes, because the spinner position is Type
		// minus one: stored Type 5 selects index 4, "5. Medium Crystal Leak 1".
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Name", "1. Small Scratch");
		map.put("Icon", R.drawable.s1);
		list.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("Name", "2. Small Crack");
		map1.put("Icon", R.drawable.s2);
		list.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("Name", "3. Medium Scratch");
		map2.put("Icon", R.drawable.s3);
		list.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("Name", "4. Medium Crack");
		map3.put("Icon", R.drawable.s4);
		list.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("Name", "5. Medium Crystal Leak 1");
		map4.put("Icon", R.drawable.s5);
		list.add(map4);

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("Name", "6. Medium Crystal Leak 2");
		map5.put("Icon", R.drawable.s6);
		list.add(map5);

		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("Name", "7. Medium Crystal Leak 3");
		map6.put("Icon", R.drawable.s7);
		list.add(map6);

		HashMap<String, Object> map7 = new HashMap<String, Object>();
		map7.put("Name", "8. Big Crystal Leak 1");
		map7.put("Icon", R.drawable.s8);
		list.add(map7);

		HashMap<String, Object> map8 = new HashMap<String, Object>();
		map8.put("Name", "9. Big Crystal Leak 2");
		map8.put("Icon", R.drawable.s9);
		list.add(map8);

		Spinner s1 = (Spinner) findViewById(R.id.spinner1);
		Spinner s2 = (Spinner) findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.delay, android.R.layout.simple_spinner_item);
		myAdapter adapter2 = new myAdapter(getApplicationContext(), list,
				R.layout.entry, new String[] { "Name", "Icon" }, new int[] {
						R.id.spinnerEntryName, R.id.spinnerEntryImage });

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.setDropDownViewResource(R.layout.entry);
		s1.setAdapter(adapter);
		s2.setAdapter(adapter2);
		// Turns the stored Type (1 to 9) into a zero-based position.
		s2.setSelection(cracktype - 1);
		// The delay items are seconds, so the saved Timer of 30000 selects "30".
		s1.setSelection(adapter.getPosition(String.valueOf(timer_count / 1000)));
		// The three trigger radios store Trigger 1, 2 or 3, and the two sound radios store Sound 1
		// or 0. One commit covers whichever branch matched.
		View.OnClickListener radio_listener = new View.OnClickListener() {
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;

				if (rb.getId() == R.id.radio_timer) {
					editor.putInt("Trigger", 1);
				}
				if (rb.getId() == R.id.radio_touch) {
					editor.putInt("Trigger", 2);
				}
				if (rb.getId() == R.id.radio_touch_place) {
					editor.putInt("Trigger", 3);
				}
				if (rb.getId() == R.id.radio_sound) {
					editor.putInt("Sound", 1);
				}
				if (rb.getId() == R.id.radio_nosound) {
					editor.putInt("Sound", 0);
				}
				editor.commit();
			}
		};

		RadioButton radio_timer = (RadioButton) findViewById(R.id.radio_timer);
		RadioButton radio_touch = (RadioButton) findViewById(R.id.radio_touch);
		RadioButton radio_touch_place = (RadioButton) findViewById(R.id.radio_touch_place);

		// Only the radio whose number equals the loaded trigger is checked, so a value outside 1
		// to 3 leaves all three unchecked.
		radio_timer.setChecked(trigger == 1);
		radio_touch.setChecked(trigger == 2);
		radio_touch_place.setChecked(trigger == 3);

		RadioButton radio_sound = (RadioButton) findViewById(R.id.radio_sound);
		RadioButton radio_nosound = (RadioButton) findViewById(R.id.radio_nosound);

		radio_timer.setOnClickListener(radio_listener);
		radio_touch.setOnClickListener(radio_listener);
		radio_touch_place.setOnClickListener(radio_listener);
		radio_sound.setOnClickListener(radio_listener);
		radio_nosound.setOnClickListener(radio_listener);

		radio_sound.setChecked(sound == 1);
		radio_nosound.setChecked(sound == 0);

		// Attached after the preselection above, so user choices are handled by the matching in
		// MyOnItemSelectedListener.
		s1.setOnItemSelectedListener(new MyOnItemSelectedListener());
		s2.setOnItemSelectedListener(new MyOnItemSelectedListener());

		CheckBox box = (CheckBox) findViewById(R.id.Vibrate);
		box.setChecked(vibra);
		// Saves the checkbox state as it stands after the click.
		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					editor.putBoolean("Vibrate", true);
				} else {
					editor.putBoolean("Vibrate", false);
				}
				editor.commit();
			}
		});

		// Runs last, after the whole screen is set up.
		checkPerm();
	}

	/**
	 * Loads every setting with its default for a missing key, then resets "adder" to false each
	 * time the screen is created.
	 */
	private void initData() {
		timer_count = settings.getInt("Timer", 10000);
		trigger = settings.getInt("Trigger", 1);
		sound = settings.getInt("Sound", 1);
		vibra = settings.getBoolean("Vibrate", true);
		cracktype = settings.getInt("Type", 5);
		sensitivity = settings.getInt("Sens", 6);
		editor.putBoolean("adder",false);
		editor.commit();
	}

	/**
	 * Opens the shared store in multi-process mode, keeps the editor for the rest of the activity,
	 * saves the display width and height, and returns the width for the layout sizing in onCreate.
	 */
	@SuppressLint("CommitPrefEdits")
	private int initScreenSizes() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		settings = getSharedPreferences(PREFS_NAME,
				MODE_MULTI_PROCESS);
		editor = settings.edit();
		editor.putInt("ScreenWidth", width);
		editor.putInt("ScreenHeight", height);
		editor.commit();
		return width;
	}

	/**
	 * Loads one ad into the view with id ad from the settings layout.
	 */
	private void initAdmobAds() {
		AdView av = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		av.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The help button starts HelpActivity from the base context, which is why
	 * FLAG_ACTIVITY_NEW_TASK is set. The run button starts the service and finishes this activity.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnHelp:
			Intent help = new Intent(getBaseContext(), HelpActivity.class);
			help.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getBaseContext().startActivity(help);
			break;
		case R.id.run_button:
			// Writes back each flag's current value, or an explicit false when the key is absent,
			// before the service starts.
			editor.putBoolean("dontshowhelpagain", settings.getBoolean("dontshowhelpagain", false));
			editor.putBoolean("dontshowagain", settings.getBoolean("dontshowagain", false));
			editor.commit();
			Intent intent = new Intent(this, CrackedScreenService.class);
			startService(intent);
			finish();
			break;
		default:
			break;
		}

	}

}
