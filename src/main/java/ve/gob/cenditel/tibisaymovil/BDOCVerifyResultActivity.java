/*
 * Reads the file named by the "fileToVerify" extra and shows one row per signature it carries.
 * When the "fileExtension" extra is "pdf" the signatures come from iText. Anything else is opened
 * as a ZIP container: its entries are split into signature XML files and documents, and each
 * Signature element is checked with Apache XML Security, which reads the signed entries from the
 * same ZIP through ZipEntryResolver. The documents field is filled in onCreate and read again in
 * onItemClick, which turns a tapped row position back into an entry name.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

/**
 * Muestra las firmas de un PDF o de un contenedor BDOC (ASiC-E: documentos y firmas XAdES en
 * META-INF/signatures*.xml) y, en un BDOC, sus documentos. Tocar un documento lo extrae a la
 * carpeta de extraidos y ofrece abrirlo.
 */
public class BDOCVerifyResultActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Namespace of the XAdES SigningTime element looked up inside each signature; when it is
	 * absent the row simply has no date line.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	private String fileToVerify;
	/**
	 * Container entry names in ZIP enumeration order; the documents adapter wraps this same list,
	 * so a list position is an index into it.
	 */
	private final ArrayList<String> documents = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fileToVerify = getIntent().getStringExtra("fileToVerify");
		// requestWindowFeature has to be called before setContentView, so the custom title is
		// requested first and only applied once the layout is set.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bdocverify_result);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		((TextView) findViewById(R.id.filename_data)).setText(fileToVerify);

		ArrayList<String> signatures = new ArrayList<String>();
		try {
			// A missing or different extension takes the ZIP path; for a PDF the documents area is
			// hidden because a PDF has no inner entries to list.
			if ("pdf".equalsIgnoreCase(getIntent().getStringExtra("fileExtension"))) {
				findViewById(R.id.docs_data).setVisibility(View.GONE);
				verifyPdf(signatures);
			} else {
				verifyBdoc(signatures);
			}
			// An empty list after a successful read means no signatures were found; an exception
			// instead shows the read error, and any rows added before it still appear.
			if (signatures.isEmpty()) {
				((TextView) findViewById(R.id.fail_text)).setText(R.string.unsigned2);
			}
		} catch (Exception e) {
			((TextView) findViewById(R.id.fail_text)).setText(R.string.error_lectura);
		}

		ListView documentsList = (ListView) findViewById(R.id.documents_list);
		documentsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, documents));
		documentsList.setOnItemClickListener(this);
		((ListView) findViewById(R.id.signatures_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, signatures));
	}

	/**
	 * iText lists the names of the signed fields; for each one, verifySignature builds a PdfPKCS7
	 * whose signer certificate, signing date and verify() result make up the row.
	 */
	private void verifyPdf(ArrayList<String> signatures) throws Exception {
		PdfReader reader = new PdfReader(fileToVerify);
		AcroFields fields = reader.getAcroFields();
		for (String name : fields.getSignedFieldNames()) {
			PdfPKCS7 pkcs7 = fields.verifySignature(name);
			signatures.add(row(pkcs7.getSigningCertificate(), pkcs7.getSignDate(), pkcs7.verify()));
		}
		reader.close();
	}

	/**
	 * Entries are sorted in one pass: "META-INF/signatures0.xml" is a signature file,
	 * "META-INF/manifest.xml" and "mimetype" are skipped, a name ending in "/" is a directory and
	 * skipped, and "docs/a.txt" becomes a document.
	 */
	private void verifyBdoc(ArrayList<String> signatures) throws Exception {
		ZipFile zip = new ZipFile(fileToVerify);
		try {
			ArrayList<String> signatureFiles = new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				if (name.startsWith("META-INF/signatures") && name.endsWith(".xml")) {
					signatureFiles.add(name);
				} else if (!name.equals("mimetype") && !name.startsWith("META-INF/") && !name.endsWith("/")) {
					documents.add(name);
				}
			}
			// The library has to be initialised before any XMLSignature is built.
			Init.init();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Signatures and SigningTime are looked up by namespace URI, and
			// getElementsByTagNameNS only matches them when the parser is namespace-aware.
			factory.setNamespaceAware(true);
			for (String name : signatureFiles) {
				Element root = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name))).getDocumentElement();
				// Must run before XMLSignature so that references such as "#SomeId" (the XAdES
				// SignedProperties) resolve through getElementById.
				markIds(root);
				NodeList list = root.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
				for (int i = 0; i < list.getLength(); i++) {
					Element element = (Element) list.item(i);
					try {
						// Empty base URI: references name entries relative to the container root,
						// and ZipEntryResolver looks them up there.
						XMLSignature signature = new XMLSignature(element, "");
						signature.addResourceResolver(new ZipEntryResolver(zip));
						// The key comes from the certificate in the signature's own KeyInfo, and
						// checkSignatureValue checks the signature against that certificate.
						X509Certificate certificate = signature.getKeyInfo().getX509Certificate();
						NodeList time = element.getElementsByTagNameNS(XADES, "SigningTime");
						// SigningTime is xs:dateTime text, e.g. "2014-03-05T10:15:00Z", turned
						// into a Calendar through XMLGregorianCalendar; only the first match is
						// used.
						Calendar date = time.getLength() == 0 ? null : DatatypeFactory.newInstance()
								.newXMLGregorianCalendar(time.item(0).getTextContent().trim()).toGregorianCalendar();
						signatures.add(row(certificate, date, signature.checkSignatureValue(certificate)));
					} catch (Exception e) {
						signatures.add(getString(R.string.string_invalid_signature));
					}
				}
			}
		} finally {
			// Closed only after every signature is checked, because ZipEntryResolver reads entries
			// from this zip during checkSignatureValue.
			zip.close();
		}
	}

	/** Los Id de XAdES (SignedProperties) se registran para que "#Id" los encuentre. */
	private static void markIds(Element element) {
		// setIdAttribute declares "Id" as an ID attribute so getElementById can find it; the
		// recursion marks every descendant depth first.
		if (element.hasAttribute("Id")) {
			element.setIdAttribute("Id", true);
		}
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				markIds((Element) child);
			}
		}
	}

	/**
	 * Row layout: the subject DN, then the date in the locale's date-time format if there is one,
	 * then the valid or invalid text, separated by newlines.
	 */
	private String row(X509Certificate signer, Calendar date, boolean valid) {
		return signer.getSubjectDN().getName() + "\n"
				+ (date == null ? "" : DateFormat.getDateTimeInstance().format(date.getTime()) + "\n")
				+ getString(valid ? R.string.string_valid_signature : R.string.string_invalid_signature);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = documents.get(position);
		// The entry is written under its base name only, so "docs/a.txt" and "a.txt" both land on
		// a.txt in the extracted folder.
		File dir = FsUtils.appFolder(this, R.string.extracted_dir_files);
		try {
			ZipFile zip = new ZipFile(fileToVerify);
			Uri uri = FsUtils.saveToFile(zip.getInputStream(zip.getEntry(name)), new File(dir, new File(name).getName()).getPath());
			zip.close();
			Intent open = new Intent(Intent.ACTION_VIEW);
			// The MIME type derived from the saved path decides which apps the chooser offers.
			open.setDataAndType(uri, DecryptionResultActivity.getMimeType(uri.getPath()));
			startActivity(Intent.createChooser(open, getResources().getText(R.string.open_it_using)));
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_lectura, Toast.LENGTH_LONG).show();
		}
	}

	/** Resuelve las referencias de una firma a los documentos del contenedor. */
	private static class ZipEntryResolver extends ResourceResolverSpi {

		private final ZipFile zip;

		ZipEntryResolver(ZipFile zip) {
			this.zip = zip;
		}

		@Override
		public boolean engineCanResolveURI(ResourceResolverContext context) {
			// Claims only non-fragment URIs that, once percent-decoded, name an existing entry,
			// e.g. "my%20doc.txt" matches "my doc.txt"; "#..." references are left to the
			// library's same-document handling.
			return context.uriToResolve != null && !context.uriToResolve.startsWith("#")
					&& zip.getEntry(Uri.decode(context.uriToResolve)) != null;
		}

		@Override
		public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
			try {
				// Each resolution opens a fresh stream on the entry.
				return new XMLSignatureInput(zip.getInputStream(zip.getEntry(Uri.decode(context.uriToResolve))));
			} catch (IOException e) {
				// Read failures are wrapped so the signature check fails; verifyBdoc then records
				// the row as invalid.
				throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
			}
		}
	}
}
