/*
 * Shows the certificate of the alias in the intent and checks it before signing. A background
 * Validator fetches the chain through KeyChainStrategy.getInstance(), checks the leaf's dates and
 * then asks the OCSP responder named in its Authority Information Access extension. The result is
 * either an Integer string resource, for date or read failures, or a ValidationResult.
 * onPostExecute fills in the certificate fields and the status, and enables accept only for a good
 * result or a connection error, so the user can still sign without network.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Muestra el certificado escogido para firmar y lo valida (vigencia y OCSP) antes de firmar.
 * Aceptar devuelve RESULT_OK con EmbedSignature; cancelar, RESULT_CANCELED.
 */
public class CertValidatorActivity extends Activity implements View.OnClickListener {

	/**
	 * Status line that the Validator overwrites with the outcome.
	 */
	private TextView status;
	private CheckBox embedSignature;
	private View accept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cert_validation);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		status = (TextView) findViewById(R.id.valid_text);
		status.setText(R.string.checking_certificate);
		embedSignature = (CheckBox) findViewById(R.id.file_checkbox);
		ArrayList<Uri> files = getIntent().getParcelableArrayListExtra(IntentExtraField.FILES);
		// The checkbox is visible only when the files include a PDF; it starts from the intent
		// extra, and onClick returns its checked state whether or not it is visible.
		embedSignature.setVisibility(FsUtils.containsPDF(files) ? View.VISIBLE : View.GONE);
		embedSignature.setChecked(getIntent().getBooleanExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, false));
		accept = findViewById(R.id.button_accept_zone);
		accept.setOnClickListener(this);
		// Stays disabled until onPostExecute decides the result allows signing.
		accept.setEnabled(false);
		findViewById(R.id.button_cancel_zone).setOnClickListener(this);
		// The chain lookup and network request run off the UI thread inside AsyncTask.
		new Validator().execute(getIntent().getStringExtra(IntentExtraField.ALIAS));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_accept_zone) {
			setResult(RESULT_OK, new Intent().putExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, embedSignature.isChecked()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Consulta OCSP del estado de chain[0], emitido por chain[1].
	 */
	static ValidationResult checkRevocation(X509Certificate[] chain) {
		// Needs both the leaf and its issuer, because the OCSP CertificateID hashes the issuer's
		// name and key.
		if (chain.length < 2)
			return new ValidationResult(ValidationResult.ERROR_CHAIN);
		X509Certificate cert = chain[0];
		X509Certificate issuer = chain[1];
		try {
			String address = ocspAddress(cert);
			// A certificate without an OCSP address gets the same result as a failed connection.
			if (address == null)
				return new ValidationResult(ValidationResult.ERROR_CONNECTION);
			// The CertificateID combines SHA-1 hashes of the issuer's name and public key with the
			// leaf's serial number.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
			byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// Connect and read each wait at most 10 s; a timeout lands in the catch as a
			// connection error.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Enabling output sends the encoded request as the body of a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/ocsp-request");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			InputStream in = connection.getInputStream();
			// Parsing or casting failures, like any other exception here, fall through to the
			// connection error result.
			BasicOCSPResp response = (BasicOCSPResp) new OCSPResp(in).getResponseObject();
			in.close();
			// The first certificate in the response is taken as the responder's.
			X509CertificateHolder responderHolder = response.getCerts()[0];
			boolean validSignature = response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responderHolder));
			X509Certificate responder = new JcaX509CertificateConverter().getCertificate(responderHolder);
			// Only the first single response's status is read; issuedBy accepts a responder that
			// is the issuer itself or is signed by the issuer's key.
			return new ValidationResult(response.getResponses()[0].getCertStatus(), validSignature, issuedBy(responder, issuer));
		} catch (Exception e) {
			return new ValidationResult(ValidationResult.ERROR_CONNECTION);
		}
	}

	/**
	 * Equality covers an issuer that answers for itself; otherwise verify checks the responder's
	 * signature with the issuer's public key, and any failure counts as not issued.
	 */
	private static boolean issuedBy(X509Certificate responder, X509Certificate issuer) {
		if (responder.equals(issuer))
			return true;
		try {
			responder.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String ocspAddress(X509Certificate cert) throws java.io.IOException {
		// getExtensionValue returns the DER OCTET STRING wrapper, which parseExtensionValue strips
		// before the AIA is decoded.
		byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (value == null)
			return null;
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value));
		for (AccessDescription description : aia.getAccessDescriptions()) {
			GeneralName location = description.getAccessLocation();
			// Only OCSP entries given as a URI count, and the first one wins; other access
			// methods, such as CA issuer links, are skipped.
			if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
					&& location.getTagNo() == GeneralName.uniformResourceIdentifier)
				return DERIA5String.getInstance(location.getName()).getString();
		}
		return null;
	}

	/**
	 * Lee la cadena del certificado y lo valida fuera del hilo de la interfaz.
	 */
	private class Validator extends AsyncTask<String, Void, Object> {
		/**
		 * Set in the background and read in onPostExecute; it stays null when the chain cannot be
		 * read, and the detail fields are then left empty.
		 */
		private X509Certificate cert;

		@Override
		protected Object doInBackground(String... alias) {
			try {
				X509Certificate[] chain = KeyChainStrategy.getInstance().getCertificateChain(alias[0]);
				// chain[0] is the signer's own certificate; its issuer is expected at chain[1].
				cert = chain[0];
				try {
					cert.checkValidity();
				} catch (CertificateExpiredException e) {
					// Date failures return string resource ids, autoboxed to Integer, which
					// onPostExecute recognises by type.
					return R.string.EXPIRED;
				} catch (CertificateNotYetValidException e) {
					return R.string.NOTYETVALID;
				}
				return checkRevocation(chain);
			} catch (Exception e) {
				return R.string.certificate_validation_failed;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (cert != null) {
				((TextView) findViewById(R.id.cert_data)).setText(cert.getSubjectDN().getName());
				((TextView) findViewById(R.id.certificate_issuer)).setText(cert.getIssuerDN().getName());
				((TextView) findViewById(R.id.certificate_serial)).setText(cert.getSerialNumber().toString(16));
				((TextView) findViewById(R.id.certificate_valid_from)).setText(cert.getNotBefore().toString());
				((TextView) findViewById(R.id.certificate_valid_until)).setText(cert.getNotAfter().toString());
			}
			if (result instanceof Integer) {
				int reason = (Integer) result;
				// The read failure is shown alone; expired or not-yet-valid reasons get the "not
				// valid" prefix.
				status.setText(reason == R.string.certificate_validation_failed ? getString(reason)
						: getString(R.string.certificate_not_valid) + ": " + getString(reason));
				return;
			}
			// getResultValue picks the outcome; only the good and connection-error cases enable
			// accept.
			switch (((ValidationResult) result).getResultValue()) {
			case ValidationResult.GOOD_RESULT:
				status.setText(R.string.certificate_valid);
				accept.setEnabled(true);
				break;
			case ValidationResult.ERROR_CONNECTION_RESULT:
				status.setText(R.string.certificate_validation_not_connected);
				accept.setEnabled(true);
				break;
			case ValidationResult.GOOD_UNTRUSTED_RESULT:
				notValid(R.string.GOOD_UNTRUSTED_RESULT);
				break;
			case ValidationResult.REVOKED_RESULT:
				notValid(R.string.REVOKED_RESULT);
				break;
			case ValidationResult.UNKNOWN_RESULT:
				notValid(R.string.UNKNOWN_RESULT);
				break;
			// Anything not listed, including the chain error, is reported as a chain problem.
			default:
				notValid(R.string.ERROR_CHAIN_RESULT);
				break;
			}
		}

		private void notValid(int reason) {
			status.setText(getString(R.string.certificate_not_valid) + ": " + getString(reason));
		}
	}
}
