/*
 * Checks the verification screens end to end. Before each test, a signing key and its certificate
 * are loaded from the PKCS#12 file that Pki makes. Signed PDFs come from SignActivity.signPDF, and
 * BDOC containers are assembled here as ZIPs holding one Apache Santuario XAdES signature. Each
 * file is chosen in the verify browser, and the result activity it starts is launched and read
 * back through its list rows and fail text, which are compared with the app's string resources.
 * Changing one byte of a PDF, or one document inside a container, must turn the shown signature
 * invalid.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

	/**
	 * Namespace for xmlns: declarations made with setAttributeNS. The XADES namespace marks the
	 * qualifying properties that the signature covers.
	 */
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Folder on external storage that holds every file these tests make and verify.
	 */
	private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");
	private PrivateKey key;
	private X509Certificate[] chain;

	/**
	 * Runs before each test, so every test signs with the key and certificate of the alias
	 * firmante, unlocked with Pki.PASSWORD.
	 */
	@Before
	public void makeSigner() throws Exception {
		Pki pki = new Pki(new File(Environment.getExternalStorageDirectory(), "pki"));
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pki.user("firmante", false))) {
			store.load(in, Pki.PASSWORD.toCharArray());
		}
		key = (PrivateKey) store.getKey("firmante", Pki.PASSWORD.toCharArray());
		// Only the first certificate of the chain, the signer's own, is kept. For example, a chain
		// of signer plus CA becomes an array of one. signPDF and the XAdES KeyInfo both receive
		// this array.
		chain = Arrays.copyOf(store.getCertificateChain("firmante"), 1, X509Certificate[].class);
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Chooses file in the Verificar browser and opens the result screen it starts. */
	private static Activity verify(File file) throws Exception {
		Activity browser = Robolectric.setupActivity(FileToVerifySignatureActivity.class);
		Screens.browseTo(browser, file.getParentFile());
		Screens.tap((ListView) browser.findViewById(R.id.file_list), file);
		browser.findViewById(R.id.button_accept_zone).performClick();
		return Screens.start(Screens.started(browser, BDOCVerifyResultActivity.class));
	}

	/**
	 * Reads every adapter item of the given list view as a string, in row order.
	 */
	private static List<String> rows(Activity result, int list) {
		ListView view = (ListView) result.findViewById(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			rows.add((String) view.getAdapter().getItem(i));
		return rows;
	}

	private static String message(Activity result) {
		return ((TextView) result.findViewById(R.id.fail_text)).getText().toString();
	}

	/**
	 * The single signature row must name the signer as CN=signer and end with the given validity
	 * string, for example the text of string_valid_signature.
	 */
	private static void assertSignedBy(Activity result, String signer, int validity) {
		List<String> signatures = rows(result, R.id.signatures_list);
		assertEquals(1, signatures.size());
		assertTrue(signatures.get(0), signatures.get(0).contains("CN=" + signer));
		assertTrue(signatures.get(0), signatures.get(0).endsWith(text(validity)));
	}

	@Test
	public void pdfSignaturesAreShownValidOrInvalidAndAnUnsignedPdfSaysSo() throws Exception {
		File original = Screens.pdf(new File(docs, "contrato.pdf"), "Contrato");
		File signed = new File(docs, "firmado.pdf");
		SignActivity.signPDF(original, key, chain, signed);
		assertSignedBy(verify(signed), "firmante", R.string.string_valid_signature);

		// One byte of the signed range changes: the producer's name, after the signature's contents.
		String pdf = new String(Files.readAllBytes(signed.toPath()), "ISO-8859-1");
		File tampered = new File(docs, "alterado.pdf");
		Files.write(tampered.toPath(), pdf.replaceFirst("OpenPDF", "OpenPDX").getBytes("ISO-8859-1"));
		assertSignedBy(verify(tampered), "firmante", R.string.string_invalid_signature);

		// A PDF without signatures shows the unsigned message and no signature rows.
		Activity unsigned = verify(original);
		assertEquals(text(R.string.unsigned2), message(unsigned));
		assertEquals(0, rows(unsigned, R.id.signatures_list).size());

		// A file named .bdoc that is not a ZIP must yield the read error text.
		assertEquals(text(R.string.error_lectura), message(verify(Screens.text(new File(docs, "roto.bdoc"), "no es un zip"))));
	}

	/** An ASiC-E container with one XAdES signature over the given documents, signed as they are. */
	private File bdoc(String name, final Map<String, byte[]> documents) throws Exception {
		org.apache.xml.security.Init.init();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document xml = factory.newDocumentBuilder().newDocument();
		Element root = xml.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "asic:XAdESSignatures");
		root.setAttributeNS(XMLNS, "xmlns:asic", "http://uri.etsi.org/02918/v1.2.1#");
		xml.appendChild(root);
		XMLSignature signature = new XMLSignature(xml, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
		// Bare names such as "nota.txt" are not resolvable by any default resolver, so this one
		// serves their bytes from the map when the signature digests its references.
		signature.addResourceResolver(new ResourceResolverSpi() {
			public boolean engineCanResolveURI(ResourceResolverContext context) {
				return documents.containsKey(context.uriToResolve);
			}

			public XMLSignatureInput engineResolveURI(ResourceResolverContext context) {
				return new XMLSignatureInput(documents.get(context.uriToResolve));
			}
		});
		signature.setId("S0");
		root.appendChild(signature.getElement());
		Element properties = xml.createElementNS(XADES, "xades:QualifyingProperties");
		properties.setAttributeNS(XMLNS, "xmlns:xades", XADES);
		// Target points at the signature Id S0 set above, linking the properties to this
		// signature.
		properties.setAttribute("Target", "#S0");
		Element signed = (Element) properties.appendChild(xml.createElementNS(XADES, "xades:SignedProperties"));
		signed.setAttribute("Id", "S0-SignedProperties");
		// Registering Id as an ID attribute lets the "#S0-SignedProperties" reference below find
		// this element when digesting.
		signed.setIdAttribute("Id", true);
		signed.appendChild(xml.createElementNS(XADES, "xades:SignedSignatureProperties"))
				.appendChild(xml.createElementNS(XADES, "xades:SigningTime")).setTextContent("2026-12-17T10:00:00Z");
		ObjectContainer object = new ObjectContainer(xml);
		object.appendChild(properties);
		signature.appendObject(object);
		for (Map.Entry<String, byte[]> document : documents.entrySet()) {
			signature.addDocument(document.getKey(), null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		}
		// The signed properties are digested as a fourth kind of reference, typed as XAdES
		// SignedProperties, so the signing time is covered by the signature.
		signature.addDocument("#S0-SignedProperties", null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
				"http://uri.etsi.org/01903#SignedProperties");
		signature.addKeyInfo(chain[0]);
		signature.sign(key);
		ByteArrayOutputStream signatures = new ByteArrayOutputStream();
		// Serializes the document only after sign(), so the stored XML holds the computed digests
		// and signature value.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(signatures));

		// LinkedHashMap keeps insertion order, so mimetype is written as the first entry, then the
		// manifest, the signature and the documents.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("mimetype", "application/vnd.etsi.asic-e+zip".getBytes());
		entries.put("META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\"/>".getBytes());
		entries.put("META-INF/signatures0.xml", signatures.toByteArray());
		entries.putAll(documents);
		return zip(new File(docs, name), entries);
	}

	/**
	 * Writes each entry in map order with default compression and overwrites the file if it
	 * exists. The try block closes the stream, which finishes the ZIP before the file is returned.
	 */
	private static File zip(File file, Map<String, byte[]> entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
		return file;
	}

	@Test
	public void bdocShowsItsDocumentsAndSignerAndAChangedDocumentMakesItInvalid() throws Exception {
		// Insertion order here is the order the documents list must show.
		Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
		documents.put("informe.pdf", Files.readAllBytes(Screens.pdf(new File(docs, "informe.pdf"), "Informe").toPath()));
		documents.put("nota.txt", "Nota".getBytes());
		Activity result = verify(bdoc("contenedor.bdoc", documents));
		assertEquals(Arrays.asList("informe.pdf", "nota.txt"), rows(result, R.id.documents_list));
		assertSignedBy(result, "firmante", R.string.string_valid_signature);
		// The signature row shows the SigningTime set in bdoc, so it carries that year.
		assertTrue(rows(result, R.id.signatures_list).get(0).contains("2026"));

		// A valid container is rebuilt and then rewritten with only nota.txt changed. Putting an
		// existing key keeps its place in the map, and signatures0.xml stays as signed, so the
		// digest of nota.txt no longer matches.
		File changed = bdoc("cambiado.bdoc", documents);
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(changed)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
		}
		entries.put("nota.txt", "Nota cambiada".getBytes());
		assertSignedBy(verify(zip(changed, entries)), "firmante", R.string.string_invalid_signature);
	}

	@Test
	public void aDocumentTakenOutOfABdocIsWrittenWhereShareListsIt() throws Exception {
		// A two-page PDF, so a byte-for-byte comparison shows the whole document was extracted.
		byte[] pdf = Files.readAllBytes(Screens.pdf(new File(docs, "anexo.pdf"), "Anexo", "Segunda").toPath());
		Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
		documents.put("anexo.pdf", pdf);
		Activity result = verify(bdoc("anexo.bdoc", documents));
		// Tapping the first document row writes it under extraidos and starts a viewer for it.
		Screens.tap((ListView) result.findViewById(R.id.documents_list), 0);

		File extracted = new File(Environment.getExternalStorageDirectory(), "TibisayMovil/extraidos/anexo.pdf");
		assertArrayEquals(pdf, Files.readAllBytes(extracted.toPath()));
		// The started activity is a wrapper whose EXTRA_INTENT holds the ACTION_VIEW intent for
		// the extracted file with the PDF MIME type.
		Intent open = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(extracted.getPath(), open.getData().getPath());
		assertEquals("application/pdf", open.getType());

		// The "extraidoDeBdoc" share folder must list the same extracted file.
		Activity share = Robolectric.buildActivity(FileToShareActivity.class, new Intent().putExtra("path", "extraidoDeBdoc")).setup().get();
		assertTrue(Screens.names((ListView) share.findViewById(R.id.file_list)).contains("anexo.pdf"));
	}
}
