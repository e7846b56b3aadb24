/*
 * app() returns the Robolectric application. launch() fails with an AssertionError when the class
 * has no launcher entry; otherwise it brings the activity up through setup(). open() does the same
 * for an intent that another component started, after checking that its component names the
 * expected class. This lets a test follow a startActivity call into the next screen.
 */
package com.evrevex.bettercrackedscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts an activity the way the home screen does: from the manifest's MAIN/LAUNCHER entries.
 */
class Launcher {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch(Class<T> wanted) {
		Application app = app();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (ri.activityInfo.name.equals(wanted.getName())) {
				// The explicit intent still carries MAIN and LAUNCHER, as a home screen's would.
				return Robolectric.buildActivity(wanted,
						new Intent(main).setClassName(app, ri.activityInfo.name)).setup();
			}
		}
		throw new AssertionError(wanted.getName() + " has no launcher entry");
	}

	static <T extends Activity> T open(Intent started, Class<T> expected) {
		if (!started.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + started.getComponent());
		}
		return Robolectric.buildActivity(expected, started).setup().get();
	}
}
