/*
 * Checks handwritten signing of a three-page PDF. option(...) goes through the file browser and
 * its dialog: item 0 starts the drawing screen and item 1 starts the image picker. signPage(...)
 * then picks a page in the page dialog and opens the output with the com.lowagie PdfReader.
 * Placement is checked in two ways: a page's XObject resources show which page got an image, and
 * the first cm operator in the content shows how high it sits. The image test also switches the
 * signature-on-top preference through PreferencesActivity between its two rounds.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Firma manuscrita: la imagen dibujada o escogida va sobre la pagina elegida del PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwrittenSignatureTest {

	private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");
	private File pdf;

	@Before
	public void setUp() throws Exception {
		// contrato.pdf is written with the pages Uno, Dos and Tres, so pages 1 to 3 exist for
		// signPage.
		pdf = Screens.pdf(new File(docs, "contrato.pdf"), "Uno", "Dos", "Tres");
	}

	/** From the browser, the dialog's option; returns the screen it starts. */
	private Activity option(int which) throws Exception {
		Activity browser = Robolectric.buildActivity(FileToSignHandwrittenSignatureActivity.class).setup().get();
		Screens.browseTo(browser, docs);
		Screens.tap((ListView) browser.findViewById(R.id.file_list), pdf);
		browser.findViewById(R.id.button_accept_zone).performClick();
		// which is the zero-based item of the dialog shown after accept; the screen started next
		// must carry the PDF's absolute path in FILE_TO_SIGN.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(pdf.getAbsolutePath(), next.getStringExtra("FILE_TO_SIGN"));
		return Screens.start(next);
	}

	/** Picks the page in the page dialog; returns the signed PDF. */
	private PdfReader signPage(Activity screen, int page) throws Exception {
		// Dialog items are zero-based, so page 2 is item 1. The signed copy is read from
		// ElectronicSignatureTest.outputDir under the same name, contrato.pdf.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(page - 1);
		assertTrue(screen.isFinishing());
		return new PdfReader(new File(ElectronicSignatureTest.outputDir(screen), "contrato.pdf").getPath());
	}

	private static boolean hasImage(PdfReader reader, int page) {
		// A page counts as signed when its resources hold a non-empty XObject dictionary; a page
		// with no XObject entry gives null and counts as unsigned.
		PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		return xobjects != null && xobjects.size() > 0;
	}

	/** The y of the image on the page, from its placement in the page's content. */
	private static float imageY(PdfReader reader, int page) throws Exception {
		// ISO-8859-1 maps each content byte to one char. The sixth operand of the first a b c d e
		// f cm matrix is the vertical translation, so 60 0 0 30 36 720 cm gives 720.
		Matcher m = Pattern.compile("(\\S+) (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) cm").matcher(new String(reader.getPageContent(page), "ISO-8859-1"));
		assertTrue(m.find());
		return Float.parseFloat(m.group(6));
	}

	private static void assertOnlyOn(PdfReader reader, int page) {
		// Only the chosen page may carry an image, so signing page 2 of 3 expects false, true,
		// false.
		for (int p = 1; p <= reader.getNumberOfPages(); p++)
			assertEquals(p == page, hasImage(reader, p));
	}

	@Test
	public void drawsTheSignatureAndPutsItOnTheChosenPage() throws Exception {
		Activity capture = option(0);
		// The drawing view is the first child of page_container. One down, move and up stroke
		// across it, with all three events stamped at the same time t, gives it something to
		// accept.
		View canvas = ((ViewGroup) capture.findViewById(R.id.page_container)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 60, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 20, 0));
		capture.findViewById(R.id.button_accept_zone).performClick();
		PdfReader signed = signPage(capture, 2);
		assertOnlyOn(signed, 2);
	}

	@Test
	public void putsAChosenImageAndThePreferenceMovesItToTheTop() throws Exception {
		File png = new File(docs, "firma.png");
		ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The first round runs with the preference off and expects the image low (y below 100).
		// The checkbox tap at the end of that round turns the preference on, so the second round
		// expects y above 600.
		for (boolean top : new boolean[] {false, true}) {
			Activity select = option(1);
			Screens.pick(select, png);
			PdfReader signed = signPage(select, 3);
			assertOnlyOn(signed, 3);
			float y = imageY(signed, 3);
			assertTrue("y=" + y, top ? y > 600 : y < 100);
			// The output folder is emptied and removed so the second round reads only its own
			// signed file.
			File dated = ElectronicSignatureTest.outputDir(select);
			for (File f : dated.listFiles())
				f.delete();
			dated.delete();

			// Preferencias: the check box puts the signature at the top.
			PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
			ListView list = preferences.getListView();
			// Row 1 is the on-top checkbox. Idling the main looper lets the click be saved before
			// the shared preference is read, and the saved value must be the opposite of this
			// round's.
			Screens.tap(list, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(!top, PreferenceManager.getDefaultSharedPreferences(preferences).getBoolean(PreferencesActivity.SIGNATURE_ON_TOP, false));
		}
	}
}
