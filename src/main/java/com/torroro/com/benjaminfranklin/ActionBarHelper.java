package com.torroro.com.benjaminfranklin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar as every screen sets it up. A screen's index is its position in activity_classes;
 * its title is the entry at the same position in activity_titles.
 */
public final class ActionBarHelper {
	private ActionBarHelper() {
	}

	/** The position of the activity's class in activity_classes, or -1. */
	public static int getThemeIndex(final Activity activity) {
		final String[] classes = activity.getResources().getStringArray(R.array.activity_classes);
		final String prefix = activity.getPackageName() + ".";
		for (int i = 0; i < classes.length; i++) {
			if (activity.getClass().getName().equals(prefix + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The title at the index in activity_titles. */
	public static String getActivityTitle(final Context context, final int index) {
		return context.getResources().getStringArray(R.array.activity_titles)[index];
	}

	public static void setHomeEnabled(final ActionBar actionBar, final boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	public static void setTitle(final ActionBar actionBar, final CharSequence title) {
		actionBar.setTitle(title);
	}

	/** Shows the title of the screen at the index. */
	public static void applyTheme(final ActionBar actionBar, final int index) {
		setTitle(actionBar, getActivityTitle(actionBar.getThemedContext(), index));
	}

	/** The items every screen shares: only home, which the action bar itself shows. */
	public static void addCommonMenuItems(final MenuInflater inflater, final Menu menu) {
	}

	/** Home goes back to the launcher's list of sections. */
	public static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final Intent intent = new Intent(activity, Launcher.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}
		return false;
	}
}
