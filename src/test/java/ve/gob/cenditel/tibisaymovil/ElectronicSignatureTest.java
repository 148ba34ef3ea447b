/*
 * Robolectric tests of the signing flow, run end to end through the real screens. Each test
 * installs one user credential from a temporary Pki into ShadowKeyChain and writes documents under
 * external storage. chooseAndValidate then drives browser, confirmation and certificate check, and
 * accept drives the signing. The outputs are verified cryptographically: embedded PDF signatures
 * with OpenPDF, and detached .p7s files with spongycastle CMS. The OCSP responder is started or
 * stopped per test to choose the validation outcome.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;

/**
 * Firma electronica desde el explorador, con la credencial del almacen del dispositivo (API 14+),
 * validada por OCSP contra openssl ocsp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyChain.class)
public class ElectronicSignatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Pki pki;
	private File docs;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton makes each test build a fresh KeyChainStrategy over the
		// credential it installs.
		KeyChainStrategy.theInstance = null;
		// Background work is held here, and each finishBackground call below decides when the
		// pending validation or signing completes.
		Screens.pauseBackground();
		pki = new Pki(tmp.newFolder("pki"));
		docs = new File(Environment.getExternalStorageDirectory(), "docs");
	}

	@After
	public void tearDown() throws Exception {
		pki.stopResponder();
	}

	/** From the browser to the certificate check: returns the validator once it has checked. */
	static CertValidatorActivity chooseAndValidate(Activity browser, File... files) throws Exception {
		Screens.browseTo(browser, files[0].getParentFile());
		ListView list = (ListView) browser.findViewById(R.id.file_list);
		for (File f : files)
			Screens.tap(list, f);
		browser.findViewById(R.id.button_accept_zone).performClick();
		// The confirmation screen depends on the browser: the PDF browser leads to the PDF
		// confirmation and any other to the PKCS7 one.
		Intent confirm = Screens.started(browser, browser instanceof FilesToPDFSignActivity
				? FilesToPDFSignConfirmationActivity.class : FilesToPKCS7SignConfirmationActivity.class);
		Activity confirmation = Screens.start(confirm);
		confirmation.findViewById(R.id.button_next_zone).performClick();
		Screens.answer(browser, confirm, confirmation);
		// Idling the main looper delivers the confirmation result so the browser can start
		// CertValidatorActivity.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		CertValidatorActivity validator = Screens.start(Screens.started(browser, CertValidatorActivity.class));
		Screens.finishBackground();
		return validator;
	}

	/** Accepts the validated certificate and lets SignActivity sign. */
	static SignActivity accept(Activity browser, CertValidatorActivity validator) throws Exception {
		validator.findViewById(R.id.button_accept_zone).performClick();
		Screens.answer(browser, validator.getIntent(), validator);
		SignActivity sign = Screens.start(Screens.started(browser, SignActivity.class));
		Screens.finishBackground();
		return sign;
	}

	private static String status(Activity validator) {
		return ((TextView) validator.findViewById(R.id.valid_text)).getText().toString();
	}

	static File outputDir(Activity sign) {
		File root = new File(Environment.getExternalStorageDirectory(), "TibisayMovil/firmados");
		// The check requires exactly one dated folder under TibisayMovil/firmados, so each test
		// must sign in a single run or into the same folder.
		File[] dated = root.listFiles(File::isDirectory);
		assertEquals(1, dated.length);
		return dated[0];
	}

	@Test
	public void signsTwoPdfsWithTheDeviceCredential() throws Exception {
		ShadowKeyChain.install(pki.user("Firmante", false).getPath(), Pki.PASSWORD);
		pki.startResponder();
		File one = Screens.pdf(new File(docs, "uno.pdf"), "Uno");
		File two = Screens.pdf(new File(docs, "dos.pdf"), "Dos");
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		CertValidatorActivity validator = chooseAndValidate(browser, one, two);
		// The alias handed to the validator is "firmante", while the subject checked later
		// contains "Firmante".
		assertEquals("firmante", validator.getIntent().getStringExtra(IntentExtraField.ALIAS));
		assertEquals(validator.getString(R.string.certificate_valid), status(validator));
		SignActivity sign = accept(browser, validator);

		File out = outputDir(sign);
		for (String name : new String[] {"uno.pdf", "dos.pdf"}) {
			PdfReader reader = new PdfReader(new File(out, name).getPath());
			AcroFields fields = reader.getAcroFields();
			List<String> names = fields.getSignedFieldNames();
			// Each output PDF must hold exactly one signed field, whose PKCS7 verifies and names
			// the installed user.
			assertEquals(1, names.size());
			PdfPKCS7 signature = fields.verifySignature(names.get(0));
			assertTrue(signature.verify());
			assertTrue(signature.getSigningCertificate().getSubjectDN().getName().contains("Firmante"));
		}
		// Share's "archivoFirmado" lists that folder.
		FileToShareActivity share = Robolectric.buildActivity(FileToShareActivity.class,
				new Intent().putExtra("path", "archivoFirmado")).setup().get();
		Screens.browseTo(share, out);
		// The share browser, opened on the output folder, shows its parent first and then the two
		// PDFs in sorted order, "dos.pdf" before "uno.pdf".
		assertEquals(Arrays.asList(out.getParentFile().getName(), "dos.pdf", "uno.pdf"),
				Screens.names((ListView) share.findViewById(R.id.file_list)));
	}

	@Test
	public void signsPkcs7BesideACopyOfEachFile() throws Exception {
		ShadowKeyChain.install(pki.user("Firmante", false).getPath(), Pki.PASSWORD);
		pki.startResponder();
		File note = Screens.text(new File(docs, "nota.txt"), "texto firmado");
		File pdf = Screens.pdf(new File(docs, "acta.pdf"), "Acta");
		FilesToPKCS7SignActivity browser = Robolectric.buildActivity(FilesToPKCS7SignActivity.class).setup().get();
		SignActivity sign = accept(browser, chooseAndValidate(browser, note, pdf));

		File out = outputDir(sign);
		for (File original : new File[] {note, pdf}) {
			byte[] copy = Files.readAllBytes(new File(out, original.getName()).toPath());
			// The copy beside each .p7s must match the original byte for byte, because it is the
			// content the detached signature is checked against.
			assertArrayEquals(Files.readAllBytes(original.toPath()), copy);
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(copy),
					Files.readAllBytes(new File(out, original.getName() + ".p7s").toPath()));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			// The signer's certificate is taken from the CMS itself by matching the signer id,
			// then used to verify that signer.
			X509Certificate cert = new org.spongycastle.cert.jcajce.JcaX509CertificateConverter()
					.getCertificate((org.spongycastle.cert.X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next());
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
	}

	@Test
	public void aRevokedCertificateCannotGoOnAndAnUncheckedOneCan() throws Exception {
		ShadowKeyChain.install(pki.user("Revocado", true).getPath(), Pki.PASSWORD);
		pki.startResponder();
		File one = Screens.pdf(new File(docs, "uno.pdf"), "Uno");
		FilesToPDFSignActivity browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		CertValidatorActivity validator = chooseAndValidate(browser, one);
		// With the responder up, the revoked user gets the not-valid status with the revoked
		// reason, and accept stays disabled.
		assertEquals(validator.getString(R.string.certificate_not_valid) + ": " + validator.getString(R.string.REVOKED_RESULT), status(validator));
		assertFalse(validator.findViewById(R.id.button_accept_zone).isEnabled());

		// Without a responder, validation reports no connection and still lets the user accept, so
		// the second run signs uno.pdf.
		pki.stopResponder();
		browser = Robolectric.buildActivity(FilesToPDFSignActivity.class).setup().get();
		validator = chooseAndValidate(browser, one);
		assertEquals(validator.getString(R.string.certificate_validation_not_connected), status(validator));
		SignActivity sign = accept(browser, validator);
		assertTrue(new File(outputDir(sign), "uno.pdf").exists());
	}
}
