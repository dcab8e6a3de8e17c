// Stand-in for the Android device and its launcher: Robolectric hosts the app here.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renmebex.geeta_sagar_demo.ChapterListActivity;
import com.renmebex.geeta_sagar_demo.DownloadManagerNewActivity;
import com.renmebex.geeta_sagar_demo.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: serves stubs/files with the stand-in download server, launches
 * the chapter list as the launcher would (book from -Dbook), taps "Download
 * all" (or the chapter named by -Dchapter), runs the main looper until the
 * downloads have ended and prints the rows and the notification.
 */

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AndroidHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Robolectric's threads would keep Maven waiting
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// Runs the main looper until no download task runs
	private static void finishDownloads() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// On a device the main looper runs by itself; under Robolectric it runs only when idle()
		// is called. So this loop drives it while a task runs and gives up after ten seconds,
		// which a device would not do.
		while (running() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean running() {
		if (DownloadManagerNewActivity.downloadTasks != null)
			for (AsyncTask<?, ?, ?> task : DownloadManagerNewActivity.downloadTasks)
				if (task.getStatus() == AsyncTask.Status.RUNNING)
					return true;
		return false;
	}

	@Test
	public void start() throws Exception {
		HttpServer server = DownloadServer.start(new File("stubs/files"));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// A real launcher starts the app with no extras; this one adds the book from -Dbook.
			if (System.getProperty("book") != null)
				launcher.putExtra("selectedBookName", System.getProperty("book"));
			Activity chapters = Robolectric.buildActivity(ChapterListActivity.class, launcher).setup().get();

			ListView list = chapters.findViewById(R.id.chapter_list);
			String chapter = System.getProperty("chapter");
			int tapped = -1;
			System.out.println("Chapters:");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  " + list.getAdapter().getItem(i));
				if (list.getAdapter().getItem(i).equals(chapter))
					tapped = i;
			}
			if (tapped >= 0)
				list.performItemClick(null, tapped, tapped);
			else
				chapters.findViewById(R.id.button_download_all).performClick();

			Intent opened = shadowOf(chapters).getNextStartedActivity();
			Activity downloads = Robolectric.buildActivity(DownloadManagerNewActivity.class, opened).setup().get();
			finishDownloads();

			System.out.println("Rows:");
			ViewGroup rows = downloads.findViewById(R.id.parent);
			for (int i = 0; i < rows.getChildCount(); i++)
				System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_text)).getText());

			NotificationManager manager = (NotificationManager) downloads.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : shadowOf(manager).getAllNotifications())
				System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getString(Notification.EXTRA_TEXT));
		} finally {
			server.stop(0);
		}
	}

}
