/*
 * Runs the encryption screens end to end under Robolectric. A fresh Pki issues user certificates,
 * and recipients(...) loads their .pem files into EncryptionCertificatesActivity. encrypt(...)
 * then picks a file on FileToEncryptActivity, selects every listed recipient and accepts.
 * decrypt(...) gives the resulting .cdoc and one user's .p12 to FileToDecryptActivity. The screens
 * share the stored recipient list and the TibisayMovil folder on external storage, so recipients
 * must be added before encrypt is called. Each outcome is read from the latest toast, isFinishing
 * and the intents each screen starts.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

	/**
	 * The app's working folder: encrypted output is expected in its cifrados subfolder and
	 * decrypted output in descifrados.
	 */
	private final File app = new File(Environment.getExternalStorageDirectory(), "TibisayMovil");
	private Pki pki;

	@Before
	public void makeCertificates() throws Exception {
		// A new certificate authority is built before every test, so each test issues its own
		// users into the pki folder.
		pki = new Pki(new File(Environment.getExternalStorageDirectory(), "pki"));
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Reduces each adapter row to its CN value: a row containing CN=ana becomes ana, because \w+
	 * stops at the first comma or space. A row with no CN= is left whole.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((String) list.getAdapter().getItem(i)).replaceAll(".*CN=(\\w+).*", "$1"));
		return rows;
	}

	private static ListView recipients(Activity activity) {
		return (ListView) activity.findViewById(R.id.certificate_list);
	}

	/**
	 * Opens the file picker from the add button and answers it with the given file; the screen
	 * then checks the file and stores it or refuses it.
	 */
	private static void add(EncryptionCertificatesActivity certificates, File file) throws Exception {
		certificates.findViewById(R.id.button_add_certificate_zone).performClick();
		Screens.pick(certificates, file);
	}

	/**
	 * Issues each named user as not revoked and adds the .pem that Pki.user writes beside the .p12
	 * it returns.
	 */
	private EncryptionCertificatesActivity recipients(String... names) throws Exception {
		EncryptionCertificatesActivity certificates = Robolectric.setupActivity(EncryptionCertificatesActivity.class);
		for (String name : names) {
			pki.user(name, false);
			add(certificates, new File(pki.dir, name + ".pem"));
		}
		return certificates;
	}

	/**
	 * The screen must echo the picked path. The output is expected at cifrados/<name>.cdoc, so
	 * informe.txt gives TibisayMovil/cifrados/informe.txt.cdoc, and the success toast must name
	 * that exact path.
	 */
	private File encrypt(File file) throws Exception {
		FileToEncryptActivity encrypt = Robolectric.setupActivity(FileToEncryptActivity.class);
		Screens.pick(encrypt, file);
		assertEquals(file.getPath(), ((TextView) encrypt.findViewById(R.id.filename_data)).getText().toString());
		// Each row is tapped once, so every stored recipient is chosen; with ana and beto stored
		// that is two taps.
		for (int i = 0; i < recipients(encrypt).getAdapter().getCount(); i++)
			Screens.tap(recipients(encrypt), i);
		encrypt.findViewById(R.id.button_accept_zone).performClick();
		File cdoc = new File(app, "cifrados/" + file.getName() + ".cdoc");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_encryption_success, cdoc.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertTrue(encrypt.isFinishing());
		return cdoc;
	}

	/** Starts decrypting cdoc with the p12 and enters the password; returns the screen. */
	private static FileToDecryptActivity decrypt(File cdoc, File p12, String password) throws Exception {
		FileToDecryptActivity decrypt = Robolectric.setupActivity(FileToDecryptActivity.class);
		Screens.pick(decrypt, cdoc);
		// Picking the .p12 brings up the password dialog that enter fills and accepts.
		Screens.pick(decrypt, p12);
		OldDeviceKeystoreTest.enter(ShadowDialog.getLatestDialog(), password);
		return decrypt;
	}

	@Test
	public void addsAndRemovesRecipientsAndRefusesWhatIsNotACertificate() throws Exception {
		EncryptionCertificatesActivity certificates = recipients("ana", "beto");
		// Row order is not fixed, so the names are sorted before comparing.
		assertEquals(Arrays.asList("ana", "beto"), rows(recipients(certificates)).stream().sorted().toList());

		// Looks up ana's current index rather than assuming a position, selects that row and
		// removes it.
		Screens.tap(recipients(certificates), rows(recipients(certificates)).indexOf("ana"));
		certificates.findViewById(R.id.button_remove_certificate_zone).performClick();
		assertEquals(Arrays.asList("beto"), rows(recipients(certificates)));

		// Re-adding ana after the removal brings the list back to two rows.
		add(certificates, new File(pki.dir, "ana.pem"));
		assertEquals(2, rows(recipients(certificates)).size());
		// Adding the same certificate again keeps one copy.
		add(certificates, new File(pki.dir, "ana.pem"));
		assertEquals(2, rows(recipients(certificates)).size());

		// A text file named .pem is refused with the validation toast. A freshly started screen
		// still lists two certificates, so the stored list kept its entries and the bad file was
		// not added.
		add(certificates, Screens.text(new File(pki.dir, "nota.pem"), "no soy un certificado"));
		assertEquals(text(R.string.certificate_validation_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, recipients(Robolectric.setupActivity(EncryptionCertificatesActivity.class)).getAdapter().getCount());
	}

	@Test
	public void encryptsForTwoRecipientsAndEachDecryptsTheSameBytes() throws Exception {
		recipients("ana", "beto");
		File original = Screens.text(new File(Environment.getExternalStorageDirectory(), "docs/informe.txt"), "Informe reservado");
		File cdoc = encrypt(original);

		// Each recipient decrypts the same .cdoc with its own .p12 and the shared Pki password.
		// The result must land in descifrados, match the original bytes and report the .cdoc path
		// in fileToDecrypt.
		for (String name : new String[] {"ana", "beto"}) {
			FileToDecryptActivity decrypt = decrypt(cdoc, new File(pki.dir, name + ".p12"), Pki.PASSWORD);
			assertTrue(decrypt.isFinishing());
			Intent shown = Screens.started(decrypt, DecryptionResultActivity.class);
			File decrypted = new File(shown.getStringExtra("decryptedFile"));
			assertEquals(new File(app, "descifrados"), decrypted.getParentFile());
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(decrypted.toPath()));
			assertEquals(cdoc.getPath(), shown.getStringExtra("fileToDecrypt"));

			// Each of the three controls on the result screen is checked in turn: the file row
			// starts a chooser wrapping ACTION_VIEW on the decrypted path,
			// button_remove_certificate_zone starts one wrapping ACTION_SEND, and
			// button_add_certificate_zone starts the main menu and finishes.
			Activity result = Screens.start(shown);
			result.findViewById(R.id.layout_decrypted_file_and_arrow).performClick();
			Intent open = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(decrypted.getPath(), open.getData().getPath());
			result.findViewById(R.id.button_remove_certificate_zone).performClick();
			Intent send = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			result.findViewById(R.id.button_add_certificate_zone).performClick();
			assertEquals(TibisayMovilActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
			assertTrue(result.isFinishing());
		}
	}

	@Test
	public void wrongPasswordAndAStrangersKeyEachSaySoAndWriteNothing() throws Exception {
		recipients("ana");
		File cdoc = encrypt(Screens.text(new File(Environment.getExternalStorageDirectory(), "docs/carta.txt"), "Carta"));
		File decrypted = new File(app, "descifrados");

		// A wrong password shows incorrect_password and keeps both the dialog and the screen open
		// for another try.
		FileToDecryptActivity decrypt = decrypt(cdoc, new File(pki.dir, "ana.p12"), "otra");
		assertEquals(text(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(decrypt.isFinishing());

		// carlos holds a valid certificate from the same authority but was not a recipient, so
		// decryption fails with the index-out-of-bounds message.
		decrypt = decrypt(cdoc, pki.user("carlos", false), Pki.PASSWORD);
		assertEquals(text(R.string.error_decrypting_file_index_out_of_bounds), ShadowToast.getTextOfLatestToast());
		// Neither failure may write output; list() returns null when descifrados was never
		// created, and that case counts as nothing written.
		String[] written = decrypted.list();
		assertTrue(written == null || written.length == 0);
	}

	@Test
	public void encryptingWithNoRecipientStoredSaysSo() throws Exception {
		// No recipient was added in this test, so picking a file alone shows
		// error_empty_or_null_certificates and finishes the screen.
		FileToEncryptActivity encrypt = Robolectric.setupActivity(FileToEncryptActivity.class);
		Screens.pick(encrypt, Screens.text(new File(Environment.getExternalStorageDirectory(), "docs/nota.txt"), "Nota"));
		assertEquals(text(R.string.error_empty_or_null_certificates), ShadowToast.getTextOfLatestToast());
		assertTrue(encrypt.isFinishing());
	}
}
