package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Certificados de los destinatarios para cifrar. Se guardan como archivos en el almacenamiento
 * privado de la aplicacion y se listan por su sujeto.
 */
public class EncryptionCertificatesActivity extends Activity implements View.OnClickListener {

	private ListView certificateList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encryption_certificates);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		certificateList = (ListView) findViewById(R.id.certificate_list);
		findViewById(R.id.button_add_certificate_zone).setOnClickListener(this);
		findViewById(R.id.button_remove_certificate_zone).setOnClickListener(this);
		showCertificates(this, certificateList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add_certificate_zone:
			Intent pick = new Intent(this, PKCS12FilePickerActivity.class);
			pick.putExtra(PKCS12FilePickerActivity.EXTENSIONS, new String[] {".cer", ".crt", ".pem", ".der"});
			startActivityForResult(pick, 1);
			break;
		case R.id.button_remove_certificate_zone:
			for (File file : checkedCertificates(this, certificateList)) {
				file.delete();
			}
			showCertificates(this, certificateList);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 1 || resultCode != RESULT_OK) {
			return;
		}
		try {
			X509Certificate certificate = readCertificate(new File(data.getData().getPath()));
			// El nombre sale del certificado, asi que anadirlo de nuevo no lo repite.
			File target = new File(certificatesDir(this), Integer.toHexString(certificate.hashCode()) + ".cer");
			if (!target.exists()) {
				FsUtils.saveToFile(certificate.getEncoded(), target.getPath());
			}
			showCertificates(this, certificateList);
		} catch (Exception e) {
			Toast.makeText(this, R.string.certificate_validation_failed, Toast.LENGTH_LONG).show();
		}
	}

	/** La carpeta privada de los certificados de los destinatarios. */
	static File certificatesDir(Context context) {
		return context.getDir(context.getString(R.string.certificates_dir), Context.MODE_PRIVATE);
	}

	/** Los archivos de los certificados, en el orden en que se listan. */
	static File[] certificateFiles(Context context) {
		File[] files = certificatesDir(context).listFiles();
		Arrays.sort(files);
		return files;
	}

	/** Lee un certificado X.509 en DER o PEM; falla si el archivo no lo es. */
	static X509Certificate readCertificate(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	/** Los archivos de los certificados marcados en la lista que llenó showCertificates. */
	static ArrayList<File> checkedCertificates(Context context, ListView list) {
		File[] files = certificateFiles(context);
		SparseBooleanArray checked = list.getCheckedItemPositions();
		ArrayList<File> result = new ArrayList<File>();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				result.add(files[checked.keyAt(i)]);
			}
		}
		return result;
	}

	/** Lista los sujetos de los certificados guardados, para marcarlos. */
	static void showCertificates(Context context, ListView list) {
		ArrayList<String> subjects = new ArrayList<String>();
		for (File file : certificateFiles(context)) {
			try {
				subjects.add(readCertificate(file).getSubjectDN().getName());
			} catch (Exception e) {
				subjects.add(file.getName());
			}
		}
		list.clearChoices();
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, subjects));
	}
}
