/*
 * Builds the Launcher activity under Robolectric and checks its section list. The first test
 * checks the row titles in order, checks that every row's icon arrives, and checks that the icon
 * loader then answers from its cache; the second checks which activity class a tap on each row
 * starts.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/** The app's start: the README's start command runs this and reads what it prints. */
	@Test
	public void startShowsEachSectionWithItsIcon() throws Exception {
		// setup drives the activity through to resumed and visible before its list is read.
		final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		final ListView list = launcher.getListView();
		// Laying the list out at a fixed size makes it create its row views, so getChildCount and
		// getChildAt have rows to return.
		list.layout(0, 0, 480, 800);
		// Expected row order; index i must match row i.
		final String[] titles = {"Podcast", "Audio", "Website", "Website 2"};
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			// The wait below polls at most 500 times, 10 ms apart, so about five seconds, and runs
			// due main-looper tasks on each pass so that a posted icon can be set.
			final ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.icon);
			// The icon arrives from IconLoader's thread through the main looper.
			for (int wait = 0; icon.getDrawable() == null && wait < 500; wait++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			final String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
			// Printed before the asserts, so the output lists every row reached, even one that
			// then fails.
			System.out.println(title + (icon.getDrawable() != null ? "  [icon]" : "  [no icon]"));
			assertEquals(titles[i], title);
			assertNotNull(icon.getDrawable());
			assertNull("the row stopped waiting for its icon", icon.getTag());
			// Asked again, the loader answers from its cache at once.
			assertNotNull(launcher.iconLoader.load(i, null));
		}
	}

	@Test
	public void tappingASectionStartsItsActivity() {
		final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Class names in row order, matching the titles above.
		final String[] classes = {"Podcast2060", "Audio18840", "Website87893", "Website91726"};
		for (int i = 0; i < classes.length; i++) {
			// The click passes no view, with position and id both i; getNextStartedActivity then
			// takes each started intent in order.
			launcher.getListView().performItemClick(null, i, i);
			final Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals("com.torroro.com.benjaminfranklin." + classes[i], started.getComponent().getClassName());
		}
	}
}
