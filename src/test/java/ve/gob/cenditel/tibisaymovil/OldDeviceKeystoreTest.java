/*
 * Signs a PDF on a device simulated at SDK 13 by OldDeviceTest, with certificates read from the
 * app's .keystore file. keystore(...) writes that file from .p12 files under KEYSTORE_PASSWORD.
 * passwordDialog(...) goes from the PDF browser through the confirmation screen to the keystore
 * password dialog, and keyChainActivity(...) gets past that dialog to the chooser. aliasesOnFile
 * reads the file back so tests can check what the screens saved. The static helpers are shared
 * with EncryptionTest and RepositoryTest.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Below API 14 the signing certificate comes from the app's own .keystore, through CustomKeyChain
 * and KeyChainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDeviceKeystoreTest extends OldDeviceTest {

	/**
	 * The .keystore is stored under this password, and the screens must be given it to open the
	 * file.
	 */
	static final String KEYSTORE_PASSWORD = "almacen";

	private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");

	static File keystoreFile() {
		// getFileStreamPath puts .keystore in the app's private files folder.
		return RuntimeEnvironment.getApplication().getFileStreamPath(".keystore");
	}

	/** The app's .keystore, written by the test, holding the given .p12 files' keys. */
	static void keystore(File... p12) throws Exception {
		// Each .p12 is imported with Pki.PASSWORD. Called with no files, this writes an empty
		// keystore, which anEmptyKeystoreHasNothingToChoose relies on.
		KeyStore store = CustomKeyChain.emptyKeystore();
		for (File f : p12)
			CustomKeyChain.importCertificate(store, new FileInputStream(f), Pki.PASSWORD);
		try (FileOutputStream out = new FileOutputStream(keystoreFile())) {
			store.store(out, KEYSTORE_PASSWORD.toCharArray());
		}
	}

	/**
	 * KeyStore.load throws IOException for a wrong password, which changesThePasswordAndRecreates
	 * expects for the old one.
	 */
	static java.util.List<String> aliasesOnFile(String password) throws Exception {
		KeyStore store = CustomKeyChain.emptyKeystore();
		try (FileInputStream in = new FileInputStream(keystoreFile())) {
			store.load(in, password.toCharArray());
		}
		return Collections.list(store.aliases());
	}

	static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/**
	 * Fills only the password field and accepts. enterTwice also fills the confirmation field, for
	 * dialogs that create a keystore or set a new password.
	 */
	static void enter(Dialog dialog, String password) {
		type(dialog, R.id.password, password);
		dialog.findViewById(R.id.button_accept).performClick();
	}

	static void enterTwice(Dialog dialog, String password) {
		type(dialog, R.id.confirmation, password);
		enter(dialog, password);
	}

	static String rowText(ListView list, int position, int view) {
		// Builds a fresh row view for position and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	/** From the PDF browser to the keystore password dialog. */
	private Dialog passwordDialog(FilesToPDFSignActivity browser) throws Exception {
		File pdf = Screens.pdf(new File(docs, "uno.pdf"), "Uno");
		Screens.browseTo(browser, docs);
		Screens.tap((ListView) browser.findViewById(R.id.file_list), pdf);
		browser.findViewById(R.id.button_accept_zone).performClick();
		// Accept on the browser starts the confirmation screen. After its next button,
		// Screens.answer gets the browser, the intent and the confirmation screen, and the latest
		// dialog is then taken as the keystore password dialog.
		Intent confirm = Screens.started(browser, FilesToPDFSignConfirmationActivity.class);
		Activity confirmation = Screens.start(confirm);
		confirmation.findViewById(R.id.button_next_zone).performClick();
		Screens.answer(browser, confirm, confirmation);
		return ShadowDialog.getLatestDialog();
	}

	/** Through the keystore password (a wrong one first) to KeyChainActivity. */
	private KeyChainActivity keyChainActivity(FilesToPDFSignActivity browser) throws Exception {
		Dialog dialog = passwordDialog(browser);
		// A wrong password keeps the dialog open, clears its field and shows incorrect_password;
		// only the right one starts KeyChainActivity.
		enter(dialog, "mala");
		assertTrue(dialog.isShowing());
		assertEquals("", ((EditText) dialog.findViewById(R.id.password)).getText().toString());
		assertEquals(browser.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		enter(dialog, KEYSTORE_PASSWORD);
		KeyChainActivity chooser = Screens.start(Screens.started(browser, KeyChainActivity.class));
		// Runs the background work that OldDeviceTest held back with pauseBackground, so the
		// chooser has finished loading.
		Screens.finishBackground();
		return chooser;
	}

	@Test
	public void signsWithTheCertificateChosenFromTheAppKeystore() throws Exception {
		keystore(pki.user("Firmante", false));
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		KeyChainActivity chooser = keyChainActivity(browser);
		ListView rows = (ListView) chooser.findViewById(R.id.cert_chooser);
		// getView starts loading the row; finishBackground completes it before the texts are read.
		// The alias appears in lower case, firmante, for the Firmante certificate.
		rows.getAdapter().getView(0, null, rows);
		Screens.finishBackground();
		assertEquals("firmante", rowText(rows, 0, R.id.cert_item_alias));
		assertTrue(rowText(rows, 0, R.id.cert_item_subject).contains("CN=Firmante"));
		// Accept ends the chooser with RESULT_OK.
		chooser.findViewById(R.id.button_accept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		// setAlias starts the certificate check; with no responder it says so, and signing goes on.
		CertValidatorActivity validator = Screens.start(Screens.started(browser, CertValidatorActivity.class));
		// The chosen alias must reach CertValidatorActivity in IntentExtraField.ALIAS.
		// startResponder is never called here, so the check reports not connected.
		assertEquals("firmante", validator.getIntent().getStringExtra(IntentExtraField.ALIAS));
		Screens.finishBackground();
		assertEquals(validator.getString(R.string.certificate_validation_not_connected),
				((TextView) validator.findViewById(R.id.valid_text)).getText().toString());
		// ElectronicSignatureTest.accept carries on to SignActivity, and uno.pdf must come out
		// with exactly one signed field.
		SignActivity sign = ElectronicSignatureTest.accept(browser, validator);
		assertEquals(1, new com.lowagie.text.pdf.PdfReader(new File(ElectronicSignatureTest.outputDir(sign), "uno.pdf").getPath())
				.getAcroFields().getSignedFieldNames().size());
	}

	@Test
	public void anEmptyKeystoreHasNothingToChoose() throws Exception {
		keystore();
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		Dialog dialog = passwordDialog(browser);
		// With an empty keystore, the right password shows error_empty_or_null_certificates and
		// leaves the dialog up instead of opening the chooser.
		enter(dialog, KEYSTORE_PASSWORD);
		assertEquals(browser.getString(R.string.error_empty_or_null_certificates), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void installsDeletesAndCancelsInKeyChainActivity() throws Exception {
		keystore(pki.user("Firmante", false));
		File second = pki.user("Segundo", false);
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		KeyChainActivity chooser = keyChainActivity(browser);
		ListView rows = (ListView) chooser.findViewById(R.id.cert_chooser);

		// The first pass, with mala, must be refused while the list keeps one row. The second,
		// with Pki.PASSWORD, imports Segundo and shows the one-certificate plural toast.
		for (String password : new String[] {"mala", Pki.PASSWORD}) {
			chooser.findViewById(R.id.cert_chooser_install_button).performClick();
			Screens.pick(chooser, second);
			enter(ShadowDialog.getLatestDialog(), password);
			if (password.equals("mala")) {
				assertEquals(chooser.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
				assertEquals(1, rows.getAdapter().getCount());
			}
		}
		assertEquals(chooser.getResources().getQuantityString(R.plurals.number_imported_certificates, 1, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows.getAdapter().getCount());
		// The import is written to disk at once: the file now holds both aliases.
		assertEquals(Arrays.asList("firmante", "segundo"), sorted(aliasesOnFile(KEYSTORE_PASSWORD)));

		// The deletion is saved at once too, as the single alias read back shows. Cancel then ends
		// the chooser with RESULT_CANCELED.
		Screens.tap(rows, 0);
		chooser.findViewById(R.id.button_delete).performClick();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(1, aliasesOnFile(KEYSTORE_PASSWORD).size());

		chooser.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}

	private static java.util.List<String> sorted(java.util.List<String> list) {
		// Sorts in place and returns the same list; Collections.list yields a list that can be
		// sorted.
		Collections.sort(list);
		return list;
	}

	@Test
	public void recreatingGivesANewEmptyKeystore() throws Exception {
		keystore(pki.user("Firmante", false));
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		Dialog dialog = passwordDialog(browser);
		// Recreate first asks for confirmation; after the positive button, idling the looper
		// brings up the new-password dialog. Entering nueva twice leaves an empty keystore under
		// that password, so the chooser lists nothing.
		dialog.findViewById(R.id.button_recreate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		enterTwice(ShadowDialog.getLatestDialog(), "nueva");
		KeyChainActivity chooser = Screens.start(Screens.started(browser, KeyChainActivity.class));
		assertEquals(0, ((ListView) chooser.findViewById(R.id.cert_chooser)).getAdapter().getCount());
		assertEquals(0, aliasesOnFile("nueva").size());
	}
}
