/*
 * Signs each file from the FILES extra with the key and chain of the ALIAS extra. A Signer task
 * does the work off the UI thread and then fills the screen with the results. PDFs are signed in
 * place when EMBED_SIGNATURE_IN_PDF is set; every other file gets a copy plus a detached .p7s. The
 * signed list fed by the task is later used by the share button.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

/**
 * Firma los archivos escogidos con el certificado del alias: PDF con la firma incrustada, o
 * PKCS7 separado (.p7s junto a una copia del original). Muestra el progreso y luego el resultado.
 */
public class SignActivity extends Activity implements View.OnClickListener {

	/**
	 * Written only by doInBackground and read after it, by onPostExecute and the share click.
	 * signed holds output files, and notSigned holds the source names that failed.
	 */
	private final List<File> signed = new ArrayList<File>();
	private final List<String> notSigned = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		findViewById(R.id.button_finish_zone).setOnClickListener(this);
		findViewById(R.id.button_share_zone).setOnClickListener(this);
		ArrayList<Uri> files = getIntent().getParcelableArrayListExtra(IntentExtraField.FILES);
		new Signer().execute(files.toArray(new Uri[files.size()]));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_share_zone) {
			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, TypeUtils.convertToUriArrayList(signed));
			share.setType("application/*");
			startActivity(Intent.createChooser(share, getText(R.string.share_it_using)));
		} else {
			Intent menu = new Intent(this, TibisayMovilActivity.class);
			// CLEAR_TOP brings back an existing TibisayMovilActivity and drops the screens above
			// it, instead of stacking a new menu.
			menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
			finish();
		}
	}

	/**
	 * Incrusta en un PDF una firma PKCS7 hecha con OpenPDF.
	 */
	static void signPDF(File pdf, PrivateKey key, X509Certificate[] chain, File target) throws Exception {
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(target);
		// The '\0' version argument keeps the source PDF's version. The signature is only written
		// when the stamper closes, which is why it closes before the output stream.
		PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0');
		stamper.getSignatureAppearance().setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		stamper.close();
		out.close();
		reader.close();
	}

	/**
	 * Devuelve el id del mensaje de error, o null si cada archivo se intento firmar.
	 */
	private class Signer extends AsyncTask<Uri, Void, Integer> {

		@Override
		protected Integer doInBackground(Uri... files) {
			// Intent extras are read inside the task; without the embed extra, every file takes
			// the detached PKCS7 path.
			boolean embed = getIntent().getBooleanExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, false);
			String alias = getIntent().getStringExtra(IntentExtraField.ALIAS);
			try {
				KeyChainStrategy keyChain = KeyChainStrategy.getInstance();
				PrivateKey key = keyChain.getPrivateKey(alias);
				X509Certificate[] chain = keyChain.getCertificateChain(alias);
				String outDir = FsUtils.createOutputDirectory(SignActivity.this);
				// A null output folder aborts before any file is touched.
				if (outDir == null)
					return R.string.no_storage;
				for (Uri uri : files) {
					File file = new File(uri.getPath());
					try {
						if (embed && FsUtils.isPDF(file.getName())) {
							File target = new File(outDir, file.getName());
							signPDF(file, key, chain, target);
							signed.add(target);
						} else {
							// PDFs are embedded only when the flag is on and the name is a PDF.
							// Otherwise chain[0] signs a detached PKCS7, so "nota.txt" yields
							// "nota.txt" and "nota.txt.p7s", and both are added to signed.
							byte[] signature = CryptoUtils.signPKCS7(file, chain[0], key);
							FsUtils.copyTo(file, outDir);
							signed.add(new File(outDir, file.getName()));
							signed.add(new File(FsUtils.saveToFile(signature, outDir + File.separator + file.getName() + ".p7s").getPath()));
						}
					} catch (Exception e) {
						// A per-file failure only records the name and moves to the next file,
						// unless checkOutOfSpace raises an OutOfSpaceError, which the outer catch
						// turns into error_no_space for the whole run.
						FsUtils.checkOutOfSpace(e, true);
						notSigned.add(file.getName());
					}
				}
				return null;
			} catch (OutOfSpaceError e) {
				return R.string.error_no_space;
			} catch (Exception e) {
				return R.string.error_unknown;
			}
		}

		@Override
		protected void onPostExecute(Integer error) {
			findViewById(R.id.progress).setVisibility(View.GONE);
			TextView label = (TextView) findViewById(R.id.signing_label);
			TextView summary = (TextView) findViewById(R.id.summary);
			// With an error, only the label changes and the summary stays empty; notSigned is
			// shown only when something failed.
			if (error != null) {
				label.setText(error);
				return;
			}
			label.setText(R.string.sign_status);
			StringBuilder names = new StringBuilder(getString(R.string.signedfiles));
			for (File f : signed)
				names.append('\n').append(f.getName());
			summary.setText(names);
			if (!notSigned.isEmpty()) {
				StringBuilder failed = new StringBuilder(getString(R.string.nosignedfiles));
				for (String name : notSigned)
					failed.append('\n').append(name);
				((TextView) findViewById(R.id.nosignedfiles)).setText(failed);
			}
		}
	}
}
