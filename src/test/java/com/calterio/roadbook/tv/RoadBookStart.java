/*
 * The waitFor and start helpers are shared with the screen tests. waitFor drives Robolectric's
 * paused main looper while background work finishes, and start turns an intent into a built,
 * resumed activity. The run follows splash to the main screen, then prints the tabs, the search
 * box and each row's books, marking those not downloaded, and finally the footer.
 */
package com.calterio.roadbook.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.roadbook.server.RoadBookServer;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its users would, with Robolectric as the device: the replacement server runs,
 * the server setting points at it, storage is mounted, the launcher activity named by the manifest
 * starts, and its intent is followed to the main screen, whose content is printed once the list
 * has loaded. Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadBookStart {

	/**
	 * Runs the main looper until the condition holds (at most about ten seconds), then once more
	 * for what the same step posted.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 50 ms so background threads can post their results, then idle runs
		// them. The condition is tested before each round, so 200 rounds give about ten seconds.
		// On a timeout it returns without error, and the caller's next check shows the failure.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last sleep and idle always run, even when the condition held from the start.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's component name, so the intent must name an explicit
		// component. setup drives the activity through create, start and resume to visible.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Port 0 lets the server pick a free port. start returns the port it bound, and that port
		// goes into the app's server URL.
		RoadBookServer server = new RoadBookServer(0, Path.of("stubs/server/data").toAbsolutePath());
		RoadBookConfig.SERVER_URL = "http://localhost:" + server.start() + "/";
		// Without mounted storage, the splash screen shows its no-card alert and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = start(launch);
		System.out.println("Started " + splash.getClass().getSimpleName());
		// peek leaves the recorded intent in place, so getNextStartedActivity can take it on the
		// next line.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity main = start(shadowOf(splash).getNextStartedActivity());
		ListView list = main.findViewById(R.id.booklist_view);
		// The count includes the last row, which may be the footer rather than books.
		waitFor(() -> list.getAdapter().getCount() > 2);

		System.out.println("Screen: " + main.getClass().getSimpleName());
		// The tab buttons are the bottom bar's first child, and each tab's label is its own first
		// child. The current screen's tab is the disabled one.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.bottomview)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			String label = ((TextView) ((ViewGroup) tab).getChildAt(0)).getText().toString();
			System.out.println("Tab: " + label + (tab.isEnabled() ? "" : "  <- current"));
		}
		System.out.println("Search box: \"" + ((EditText) main.findViewById(R.id.main_search_edit)).getHint()
				+ "\", button: " + ((TextView) main.findViewById(R.id.main_search)).getText());
		ListAdapter adapter = list.getAdapter();
		for (int row = 0; row < adapter.getCount(); row++) {
			// A null convertView gives a fresh row view, and each slot's tag holds its book, or
			// null when the slot is empty.
			ViewGroup rowView = (ViewGroup) adapter.getView(row, null, list);
			StringBuilder names = new StringBuilder();
			for (int slot = 0; slot < rowView.getChildCount(); slot++) {
				RoadBookItemNew book = (RoadBookItemNew) rowView.getChildAt(slot).getTag();
				if (book != null)
					names.append(book.getName()).append(book.exist() ? "" : " (not downloaded)").append(" | ");
			}
			// A row without books is printed as the footer only when it is the last row. An
			// earlier empty row still prints as an empty row.
			if (row < adapter.getCount() - 1 || names.length() > 0)
				System.out.println("Row " + (row + 1) + ": " + names);
			else
				System.out.println("Footer: " + ((TextView) rowView.findViewById(R.id.footer_text)).getText());
		}
		server.stop();
	}
}
