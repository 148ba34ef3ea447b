/*
 * Encrypts one chosen file into a CDOC container for the certificates the user ticks. onCreate
 * opens the picker for the source file. On return, the code checks that encryption certificates
 * exist and asks EncryptionCertificatesActivity to fill the list. The accept click then reads the
 * ticked certificates, builds the container in the app's encrypted-files folder and finishes.
 * fileToEncrypt is set only on a successful pick, before the list is shown.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.openeid.cdoc4j.CDOCBuilder;

/**
 * Cifra un archivo en un contenedor CDOC para uno o mas destinatarios, escogidos entre los
 * certificados de EncryptionCertificatesActivity.
 */
public class FileToEncryptActivity extends Activity implements View.OnClickListener {

	private File fileToEncrypt;
	private ListView certificateList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_to_encrypt);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		certificateList = (ListView) findViewById(R.id.certificate_list);
		findViewById(R.id.button_accept_zone).setOnClickListener(this);

		// Primero el archivo: el explorador con cualquier extension.
		Intent pick = new Intent(this, PKCS12FilePickerActivity.class);
		// An empty extension accepts every file, because any name ends with "".
		pick.putExtra(PKCS12FilePickerActivity.EXTENSIONS, new String[] {""});
		startActivityForResult(pick, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from any other request code are ignored and leave the screen unchanged.
		if (requestCode != 1) {
			return;
		}
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// With no certificate files the activity ends before the chosen file is even shown.
		if (EncryptionCertificatesActivity.certificateFiles(this).length == 0) {
			Toast.makeText(this, R.string.error_empty_or_null_certificates, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		fileToEncrypt = new File(data.getData().getPath());
		((TextView) findViewById(R.id.filename_data)).setText(fileToEncrypt.getPath());
		EncryptionCertificatesActivity.showCertificates(this, certificateList);
	}

	@Override
	public void onClick(View v) {
		ArrayList<X509Certificate> recipients = new ArrayList<X509Certificate>();
		try {
			for (File file : EncryptionCertificatesActivity.checkedCertificates(this, certificateList)) {
				recipients.add(EncryptionCertificatesActivity.readCertificate(file));
			}
			if (recipients.isEmpty()) {
				Toast.makeText(this, R.string.error_empty_or_null_certificates, Toast.LENGTH_LONG).show();
				return;
			}
			// The output keeps the full source name and adds .cdoc, so "acta.pdf" becomes
			// "acta.pdf.cdoc" in the encrypted folder.
			File target = new File(FsUtils.appFolder(this, R.string.encrypted_dir_files), fileToEncrypt.getName() + ".cdoc");
			CDOCBuilder.defaultVersion().withDataFile(fileToEncrypt).withRecipients(recipients).buildToFile(target);
			Toast.makeText(this, getString(R.string.msg_encryption_success, target.getPath()), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			// A failure keeps the activity open, so the user can change the ticked certificates
			// and accept again.
			Toast.makeText(this, R.string.msg_encryption_error, Toast.LENGTH_LONG).show();
		}
	}
}
