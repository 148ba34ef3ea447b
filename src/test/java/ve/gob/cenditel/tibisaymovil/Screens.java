package ve.gob.cenditel.tibisaymovil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the screens as a user would: browsing folders, following started activities and their
 * results, and letting background tasks finish. Also makes the test's files and certificates.
 */
class Screens {

	static PausedExecutorService background;

	/** Background tasks wait in an executor that runAll() drains. */
	static void pauseBackground() {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	static void finishBackground() {
		for (int i = 0; i < 5; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps folder rows, as a user would, from the folder the browser shows to dir. */
	static void browseTo(Activity browser, File dir) {
		ListView list = (ListView) browser.findViewById(R.id.file_list);
		for (int guard = 0; guard < 50; guard++) {
			File cwd = new File(((TextView) browser.findViewById(R.id.path)).getText().toString());
			if (isShowing(browser, dir))
				return;
			int target = 0;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				File row = (File) list.getAdapter().getItem(i);
				if (row.isDirectory() && !row.equals(cwd.getParentFile())
						&& (row.equals(dir) || dir.getPath().startsWith(row.getPath() + "/")))
					target = i;
			}
			tap(list, target);
		}
		throw new AssertionError("cannot reach " + dir);
	}

	static boolean isShowing(Activity browser, File dir) {
		return dir.equals(new File(((TextView) browser.findViewById(R.id.path)).getText().toString()));
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the row of file; the list must show its folder. */
	static void tap(ListView list, File file) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (file.equals(list.getAdapter().getItem(i))) {
				tap(list, i);
				return;
			}
		throw new AssertionError(file + " is not listed");
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((File) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** The next activity that from started, of the given type; the ones before it are skipped. */
	static Intent started(Activity from, Class<?> type) {
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
			if (next.getComponent().getClassName().equals(type.getName()))
				return next;
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Goes through the file picker that caller has just started, chooses file and hands it back. */
	static void pick(Activity caller, File file) throws Exception {
		Intent request = started(caller, PKCS12FilePickerActivity.class);
		Activity picker = start(request);
		browseTo(picker, file.getParentFile());
		tap((ListView) picker.findViewById(R.id.file_list), file);
		picker.findViewById(R.id.button_accept_zone).performClick();
		answer(caller, request, picker);
	}

	/** Hands the finished activity's result back to the one that asked for it. */
	static void answer(Activity caller, Intent request, Activity finished) {
		// Robolectric delivers the result by the device's real API level, also when a test stands
		// for an older device.
		int sdk = android.os.Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
		try {
			shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		} finally {
			ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	static File pdf(File file, String... pages) throws Exception {
		file.getParentFile().mkdirs();
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (int i = 0; i < pages.length; i++) {
			if (i > 0)
				document.newPage();
			document.add(new Paragraph(pages[i]));
		}
		document.close();
		return file;
	}

	static File text(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void run(File dir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
			throw new AssertionError(String.join(" ", command) + "\n" + output);
	}
}
