/*
 * Decrypts a CDOC container in three user steps: the picker returns the .cdoc file (request 1),
 * then a key file (request 2), then a PasswordDialog takes the password that opens that file as a
 * PKCS12Token. decrypt first checks that the token's certificate is among the container's
 * recipients. It then decrypts into the app's decrypted-files folder and hands the container path
 * and the first output path to DecryptionResultActivity. fileToDecrypt is set by the first pick
 * and read by decrypt, so request 2 only makes sense after request 1.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.openeid.cdoc4j.CDOCDecrypter;
import org.openeid.cdoc4j.CDOCParser;
import org.openeid.cdoc4j.Recipient;
import org.openeid.cdoc4j.token.pkcs12.PKCS12Token;
import org.openeid.cdoc4j.token.pkcs12.exception.PKCS12Exception;

/**
 * Descifra un contenedor CDOC con la clave de uno de sus destinatarios, tomada de su archivo
 * PKCS#12, y muestra el resultado en DecryptionResultActivity.
 */
public class FileToDecryptActivity extends Activity {

	private File fileToDecrypt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so the custom title request comes
		// before the layout is set.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_to_decrypt);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		Intent pick = new Intent(this, PKCS12FilePickerActivity.class);
		pick.putExtra(PKCS12FilePickerActivity.EXTENSIONS, new String[] {".cdoc"});
		// Request code 1 limits the picker to .cdoc names; request code 2 sends no extensions
		// extra, so the picker falls back to its .p12/.pfx defaults.
		startActivityForResult(pick, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick at either step ends the activity without decrypting anything.
		if (resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == 1) {
			// Luego el archivo PKCS#12 del destinatario.
			fileToDecrypt = new File(data.getData().getPath());
			((TextView) findViewById(R.id.filename_data)).setText(fileToDecrypt.getPath());
			startActivityForResult(new Intent(this, PKCS12FilePickerActivity.class), 2);
		} else if (requestCode == 2) {
			launchPasswordDialog(new File(data.getData().getPath()));
		}
	}

	private void launchPasswordDialog(final File p12) {
		final PasswordDialog dialog = new PasswordDialog(this, R.string.title_pkcs12_password, false);
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PKCS12Token token;
				try {
					token = new PKCS12Token(new FileInputStream(p12), dialog.getPassword());
				} catch (Exception e) {
					// Only a PKCS12Exception whose cause checkException treats as a wrong password
					// clears the field and keeps the dialog open. Any other failure shows the read
					// error and closes the dialog.
					if (e instanceof PKCS12Exception && e.getCause() instanceof Exception
							&& IncorrectPasswordException.checkException((Exception) e.getCause())) {
						dialog.retry();
					} else {
						Toast.makeText(FileToDecryptActivity.this, R.string.error_reading_p12, Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
					return;
				}
				dialog.dismiss();
				decrypt(token);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	private void decrypt(PKCS12Token token) {
		try {
			InputStream in = new FileInputStream(fileToDecrypt);
			boolean recipient = false;
			// The loop reads the recipient list in one pass of its own stream; the |= keeps
			// recipient true once any certificate equals the token's.
			for (Recipient r : CDOCParser.getRecipients(in)) {
				recipient |= r.getCertificate().equals(token.getCertificate());
			}
			in.close();
			if (!recipient) {
				Toast.makeText(this, R.string.error_decrypting_file_index_out_of_bounds, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			File dir = FsUtils.appFolder(this, R.string.decrypted_dir_files);
			// Only the first decrypted file is forwarded. An empty list makes files.get(0) throw,
			// which ends in the catch below with the read-error toast.
			List<File> files = new CDOCDecrypter().withToken(token).withCDOC(fileToDecrypt).decrypt(dir);
			Intent result = new Intent(this, DecryptionResultActivity.class);
			result.putExtra("fileToDecrypt", fileToDecrypt.getPath());
			result.putExtra("decryptedFile", files.get(0).getPath());
			startActivity(result);
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_lectura, Toast.LENGTH_LONG).show();
		}
		// Reached after both a successful start of the result screen and a caught failure; only
		// the non-recipient branch returns earlier.
		finish();
	}
}
