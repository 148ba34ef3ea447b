/*
 * Exercises CertificateRepositoryActivity on a device simulated at SDK 13, reached from main menu
 * row 5 and dialog item 0. With no .keystore yet, the screen asks for a new password twice; once
 * the file exists, later visits ask for the existing one. Tests install .p12 files through the
 * picker and password dialog, delete rows, change the password and recreate the store. Each change
 * is checked by reading the file with aliasesOnFile. The last test shows that a certificate
 * installed here is offered by KeyChainActivity when signing.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ve.gob.cenditel.tibisaymovil.OldDeviceKeystoreTest.aliasesOnFile;
import static ve.gob.cenditel.tibisaymovil.OldDeviceKeystoreTest.enter;
import static ve.gob.cenditel.tibisaymovil.OldDeviceKeystoreTest.enterTwice;
import static ve.gob.cenditel.tibisaymovil.OldDeviceKeystoreTest.rowText;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The personal certificate repository (DirectKeyChain), offered from Certificados below API 14.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest extends OldDeviceTest {


	/** Main menu → Certificados → Administrar certificados personales. */
	private CertificateRepositoryActivity open() throws Exception {
		TibisayMovilActivity menu = Robolectric.buildActivity(TibisayMovilActivity.class).setup().get();
		ListView functions = (ListView) menu.findViewById(R.id.listViewFunctions);
		// Row 5 is Certificados; at SDK 13 item 0 of its dialog starts the repository screen.
		Screens.tap(functions, 5);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return Screens.start(Screens.started(menu, CertificateRepositoryActivity.class));
	}

	private static ListView rows(Activity repository) {
		return (ListView) repository.findViewById(R.id.cert_chooser);
	}

	/**
	 * Opens the picker from the install button, picks p12 and enters password in the dialog that
	 * follows.
	 */
	private void install(CertificateRepositoryActivity repository, File p12, String password) throws Exception {
		repository.findViewById(R.id.cert_chooser_install_button).performClick();
		Screens.pick(repository, p12);
		enter(ShadowDialog.getLatestDialog(), password);
	}

	@Test
	public void createsOpensInstallsAndDeletes() throws Exception {
		CertificateRepositoryActivity repository = open();
		repository.findViewById(R.id.cert_chooser_install_button).performClick();
		// Install with no keystore yet shows no_access_to_keystore and a create dialog. Entering
		// clave1 twice writes the file, and the list starts empty.
		assertEquals(repository.getString(R.string.no_access_to_keystore), ShadowToast.getTextOfLatestToast());
		enterTwice(ShadowDialog.getLatestDialog(), "clave1");
		assertTrue(OldDeviceKeystoreTest.keystoreFile().exists());
		assertEquals(0, rows(repository).getAdapter().getCount());

		File p12 = pki.user("Firmante", false);
		// A wrong .p12 password only shows incorrect_password; the right one imports one
		// certificate.
		install(repository, p12, "mala");
		assertEquals(repository.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		install(repository, p12, Pki.PASSWORD);
		assertEquals(repository.getResources().getQuantityString(R.plurals.number_imported_certificates, 1, 1), ShadowToast.getTextOfLatestToast());
		install(repository, pki.user("Segundo", false), Pki.PASSWORD);
		// getView starts loading the subject, and finishBackground completes it before it is read.
		rows(repository).getAdapter().getView(0, null, rows(repository));
		Screens.finishBackground();
		assertEquals("firmante", rowText(rows(repository), 0, R.id.cert_item_alias));
		assertTrue(rowText(rows(repository), 0, R.id.cert_item_subject).contains("CN=Firmante"));

		// A row recycled for another alias drops the old subject, and a late loader leaves it
		// alone once the row shows another alias again; the adapter is a fresh one, as
		// refreshAdapter makes it, with no subject loaded.
		ListView list = rows(repository);
		DirectCertificateAdapter adapter = new DirectCertificateAdapter(DirectKeyChain.getInstance(), repository);
		View row = adapter.getView(0, null, list);
		TextView subject = (TextView) row.findViewById(R.id.cert_item_subject);
		Screens.finishBackground();
		// Position 1 is the other installed alias, so reusing the view for it must blank the
		// subject at once.
		adapter.getView(1, row, list);
		assertEquals("", subject.getText().toString());
		// Back at position 0, the subject load finished here fills the same view with Firmante's
		// subject.
		adapter.getView(0, row, list);
		Screens.finishBackground();
		assertTrue(subject.getText().toString().contains("CN=Firmante"));

		// A later visit asks for the password and lists what the file holds.
		repository = open();
		// The file exists now, so a single password dialog appears: mala keeps it showing, and
		// clave1 lists both stored certificates.
		Dialog dialog = ShadowDialog.getLatestDialog();
		enter(dialog, "mala");
		assertTrue(dialog.isShowing());
		enter(dialog, "clave1");
		assertEquals(2, rows(repository).getAdapter().getCount());

		// Row 0 is firmante, so its deletion leaves only segundo on file.
		Screens.tap(rows(repository), 0);
		repository.findViewById(R.id.button_delete).performClick();
		assertEquals(1, rows(repository).getAdapter().getCount());
		assertEquals(java.util.Arrays.asList("segundo"), aliasesOnFile("clave1"));

		// A deletion that cannot be saved is told to the user.
		OldDeviceKeystoreTest.keystoreFile().delete();
		OldDeviceKeystoreTest.keystoreFile().mkdir();
		Screens.tap(rows(repository), 0);
		repository.findViewById(R.id.button_delete).performClick();
		assertEquals(repository.getString(R.string.error_no_space), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changesThePasswordAndRecreates() throws Exception {
		CertificateRepositoryActivity repository = open();
		// vieja, entered twice, creates the store that the certificate goes into.
		enterTwice(ShadowDialog.getLatestDialog(), "vieja");
		install(repository, pki.user("Firmante", false), Pki.PASSWORD);

		// After change_password, nueva opens the file and still finds the certificate, while vieja
		// makes the load throw IOException.
		repository.findViewById(R.id.change_password).performClick();
		enterTwice(ShadowDialog.getLatestDialog(), "nueva");
		assertEquals(repository.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, aliasesOnFile("nueva").size());
		try {
			aliasesOnFile("vieja");
			throw new AssertionError("the old password still opens the keystore");
		} catch (java.io.IOException expected) {
		}

		// button_open with a password entered twice leaves a new empty keystore under otra.
		repository.findViewById(R.id.button_open).performClick();
		enterTwice(ShadowDialog.getLatestDialog(), "otra");
		assertEquals(0, rows(repository).getAdapter().getCount());
		assertEquals(0, aliasesOnFile("otra").size());
	}

	@Test
	public void aCertificateInstalledHereIsOfferedForSigning() throws Exception {
		CertificateRepositoryActivity repository = open();
		// The store is created under KEYSTORE_PASSWORD, so the signing flow's password dialog
		// opens the same file.
		enterTwice(ShadowDialog.getLatestDialog(), OldDeviceKeystoreTest.KEYSTORE_PASSWORD);
		install(repository, pki.user("Firmante", false), Pki.PASSWORD);

		// The PKCS7 path follows the same steps as passwordDialog. The chooser's first item must
		// be the alias installed above, and the chooser stays open waiting for a choice.
		FilesToPKCS7SignActivity browser = Robolectric.buildActivity(FilesToPKCS7SignActivity.class).setup().get();
		File note = Screens.text(new File(Environment.getExternalStorageDirectory(), "docs/nota.txt"), "nota");
		Screens.browseTo(browser, note.getParentFile());
		Screens.tap((ListView) browser.findViewById(R.id.file_list), note);
		browser.findViewById(R.id.button_accept_zone).performClick();
		Intent confirm = Screens.started(browser, FilesToPKCS7SignConfirmationActivity.class);
		Activity confirmation = Screens.start(confirm);
		confirmation.findViewById(R.id.button_next_zone).performClick();
		Screens.answer(browser, confirm, confirmation);
		enter(ShadowDialog.getLatestDialog(), OldDeviceKeystoreTest.KEYSTORE_PASSWORD);
		KeyChainActivity chooser = Screens.start(Screens.started(browser, KeyChainActivity.class));
		assertEquals("firmante", rows(chooser).getAdapter().getItem(0));
		assertFalse(chooser.isFinishing());
	}
}
