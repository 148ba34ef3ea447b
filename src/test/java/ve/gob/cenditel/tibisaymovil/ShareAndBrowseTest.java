/*
 * Drives the file browsing screens under Robolectric through the Screens helpers. Each screen is
 * built, walked to a folder of mixed files, and checked on the names it lists, its accept button
 * state and the intents it starts. The share screen chooses its root folder from the "path" extra.
 * The two confirmation screens get their files as a string list extra and hand back the rows still
 * checked as their result.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndBrowseTest {

	/**
	 * Root whose subfolders the share screen lists. It is also the parent row each share listing
	 * starts with, so its name heads the expected lists.
	 */
	private final File app = new File(Environment.getExternalStorageDirectory(), "TibisayMovil");

	private static ListView list(Activity browser) {
		return (ListView) browser.findViewById(R.id.file_list);
	}

	/**
	 * Four files with different extensions plus an empty folder, so a screen's filter shows in
	 * which names remain. The expected lists put sub before the files.
	 */
	private void mixedFiles(File dir) throws Exception {
		Screens.pdf(new File(dir, "a.pdf"), "A");
		Screens.text(new File(dir, "b.bdoc"), "b");
		Screens.text(new File(dir, "c.cdoc"), "c");
		Screens.text(new File(dir, "d.txt"), "d");
		new File(dir, "sub").mkdirs();
	}

	@Test
	public void shareListsEachFolderWithItsFilterAndSendsTheChosenFile() throws Exception {
		// Each pair is the "path" extra the share screen takes and the folder under app that it
		// must show.
		String[][] folders = {{"archivoFirmado", "firmados"}, {"bdocDescargado", "descargados"},
				{"extraidoDeBdoc", "extraidos"}, {"cifrado", "cifrados"}};
		for (String[] folder : folders) {
			File dir = new File(app, folder[1]);
			mixedFiles(dir);
			Activity share = Robolectric.buildActivity(FileToShareActivity.class, new Intent().putExtra("path", folder[0])).setup().get();
			// Every folder lists the parent row, sub and the pdf, bdoc and cdoc files. Of these
			// four folders, only the encrypted one also lists d.txt.
			ArrayList<String> expected = new ArrayList<>(Arrays.asList("TibisayMovil", "sub", "a.pdf", "b.bdoc", "c.cdoc"));
			if (folder[0].equals("cifrado"))
				expected.add("d.txt");
			assertEquals(expected, Screens.names(list(share)));
		}
		// The encrypted folder keeps listing every file when the screen is recreated.
		Activity recreated = Robolectric.buildActivity(FileToShareActivity.class, new Intent().putExtra("path", "cifrado")).setup().recreate().get();
		assertTrue(Screens.names(list(recreated)).contains("d.txt"));
		Activity share = Robolectric.buildActivity(FileToShareActivity.class, new Intent().putExtra("path", "archivoFirmado")).setup().get();
		File signed = new File(app, "firmados");
		// Going into sub and back up checks that folder rows lead both down and up.
		Screens.browseTo(share, new File(signed, "sub"));
		Screens.browseTo(share, signed);
		assertTrue(Screens.isShowing(share, signed));
		// Tapping a file enables accept, and the clear button drops the selection so accept is
		// disabled again.
		Screens.tap(list(share), new File(signed, "a.pdf"));
		assertTrue(share.findViewById(R.id.button_accept_zone).isEnabled());
		share.findViewById(R.id.button_clear_zone).performClick();
		assertFalse(share.findViewById(R.id.button_accept_zone).isEnabled());
		Screens.tap(list(share), new File(signed, "b.bdoc"));
		share.findViewById(R.id.button_accept_zone).performClick();
		// Accepting starts a chooser wrapping an ACTION_SEND intent whose stream is the file URI
		// of the chosen b.bdoc.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(signed, "b.bdoc")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void browsersFilterTheirFilesAndKeepTheSelection() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		mixedFiles(dir);
		// Each browser class paired with the names it must show in docs. Row 0 is the parent row,
		// which subList(1, size) drops before comparing.
		Object[][] browsers = {
				{FileToSignHandwrittenSignatureActivity.class, Arrays.asList("sub", "a.pdf")},
				{FileToVerifySignatureActivity.class, Arrays.asList("sub", "a.pdf", "b.bdoc")},
				{FilesToPDFSignActivity.class, Arrays.asList("sub", "a.pdf")},
				{FilesToPKCS7SignActivity.class, Arrays.asList("sub", "a.pdf", "b.bdoc", "c.cdoc", "d.txt")}};
		for (Object[] browser : browsers) {
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) browser[0]).setup().get();
			Screens.browseTo(screen, dir);
			assertEquals(browser[1], Screens.names(list(screen)).subList(1, Screens.names(list(screen)).size()));
			Screens.tap(list(screen), new File(dir, "a.pdf"));
			assertTrue(screen.findViewById(R.id.button_accept_zone).isEnabled());
			// The selection stays when the user goes into a folder and back.
			Screens.browseTo(screen, new File(dir, "sub"));
			Screens.browseTo(screen, dir);
			assertTrue(screen.findViewById(R.id.button_accept_zone).isEnabled());
		}

		// The confirmation lists return only the rows left checked.
		for (Class<? extends Activity> type : Arrays.asList(FilesToPDFSignConfirmationActivity.class, FilesToPKCS7SignConfirmationActivity.class)) {
			// The paths are only strings here and both rows start checked. Tapping row 0 unchecks
			// /x/a.pdf, so next must return just /x/b.pdf.
			ArrayList<String> paths = new ArrayList<>(Arrays.asList("/x/a.pdf", "/x/b.pdf"));
			Activity confirmation = Robolectric.buildActivity(type, new Intent().putStringArrayListExtra(IntentExtraField.FILES, paths)).setup().get();
			ListView rows = (ListView) confirmation.findViewById(R.id.confirmation_list);
			assertEquals(2, rows.getCheckedItemCount());
			Screens.tap(rows, 0);
			confirmation.findViewById(R.id.button_next_zone).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
			assertEquals(Arrays.asList("/x/b.pdf"), shadowOf(confirmation).getResultIntent().getStringArrayListExtra(IntentExtraField.FILES));
		}
	}
}
