/*
 * Keeps a single open KeyStore with its password, plus the ListView it fills and the activity used
 * for dialogs, private file access and toasts; setMasterActivity and setListView must be called
 * before choosePrivateKeyAlias. choosePrivateKeyAlias either asks for the password of the existing
 * .keystore file or, when there is none, creates a new empty store. Both paths end in opened(),
 * which sets the buttons flag and rebuilds the list. deleteCertificate changes only the store in
 * memory; saveKeystore writes the whole store back to the file.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * El repositorio de certificados personales: el mismo .keystore de CustomKeyChain, administrado
 * desde CertificateRepositoryActivity, que muestra su contenido en una lista.
 */
public class DirectKeyChain {

	/**
	 * Name of a file in the app's private files directory; getFileStreamPath and openFileOutput
	 * both resolve it there.
	 */
	private static final String keyStoreFilename = ".keystore";

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static DirectKeyChain theInstance = null;

	private KeyStore keystore;
	/**
	 * Password of the open store, used by the no-argument saveKeystore; it is set only after a
	 * successful load or store.
	 */
	private String password;
	private ListView listView;
	private Activity masterActivity;
	/**
	 * Set to true once a store is open; only the setter sets it back to false.
	 */
	private boolean buttonsKeyStoreStatus;

	private DirectKeyChain() {}

	public static DirectKeyChain getInstance() {
		if (theInstance == null)
			theInstance = new DirectKeyChain();
		return theInstance;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setMasterActivity(Activity masterActivity) {
		this.masterActivity = masterActivity;
	}

	public void setButtonsKeyStoreStatus(boolean buttonsKeyStoreStatus) {
		this.buttonsKeyStoreStatus = buttonsKeyStoreStatus;
	}

	public boolean isButtonsKeyStoreStatus() {
		return buttonsKeyStoreStatus;
	}

	/**
	 * Sin archivo se crea un almacen vacio con una contraseña nueva; con archivo se pide su
	 * contraseña. Abierto, la lista muestra sus certificados.
	 */
	public void choosePrivateKeyAlias() {
		// Cleared first so that a cancelled or failed dialog leaves no earlier store open.
		keystore = null;
		if (!keystoreFile().exists()) {
			createKeystoreAndChoosePrivateKeyAlias();
			return;
		}
		final PasswordDialog dialog = new PasswordDialog(masterActivity, R.string.keystore_password, false);
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Loaded into a fresh instance and assigned only after load succeeds, so a
					// wrong password leaves keystore null.
					KeyStore opened = CustomKeyChain.emptyKeystore();
					try (FileInputStream in = new FileInputStream(keystoreFile())) {
						opened.load(in, dialog.getPassword().toCharArray());
					}
					keystore = opened;
					password = dialog.getPassword();
					dialog.dismiss();
					opened();
				}
				catch (Exception e) {
					// A wrong password asks again in the same dialog; any other error shows a
					// toast and leaves the dialog open.
					if (IncorrectPasswordException.checkException(e))
						dialog.retry();
					else
						Toast.makeText(masterActivity, R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
			}
		});
		// Recreating replaces the existing file with a new empty store under a new password.
		dialog.setRecreateListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				createKeystoreAndChoosePrivateKeyAlias();
			}
		});
		dialog.show();
	}

	/**
	 * Un almacen nuevo y vacio, con la contraseña dada dos veces, guardado sobre el anterior.
	 */
	public void createKeystoreAndChoosePrivateKeyAlias() {
		final PasswordConfirmationDialog dialog = new PasswordConfirmationDialog(masterActivity, R.string.keystore_create_password);
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before any work, so failures are reported only as
				// toasts.
				dialog.dismiss();
				try {
					keystore = CustomKeyChain.emptyKeystore();
					saveKeystore(dialog.getPassword());
					opened();
				}
				catch (OutOfSpaceError e) {
					Toast.makeText(masterActivity, R.string.error_no_space, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					Toast.makeText(masterActivity, R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.show();
	}

	private void opened() throws KeystoreException {
		buttonsKeyStoreStatus = true;
		refreshAdapter();
	}

	public void refreshAdapter() throws KeystoreException {
		// A new adapter on each call, built from this instance's current store.
		listView.setAdapter(new DirectCertificateAdapter(this, masterActivity));
	}

	public void saveKeystore() throws KeystoreException, OutOfSpaceError {
		saveKeystore(password);
	}

	public void saveKeystore(String password) throws KeystoreException, OutOfSpaceError {
		try {
			// MODE_PRIVATE replaces any existing file; the stream is closed by try-with-resources
			// before the password is remembered.
			try (OutputStream out = masterActivity.openFileOutput(keyStoreFilename, Context.MODE_PRIVATE)) {
				keystore.store(out, password.toCharArray());
			}
			// Updated only after a successful store, so a failed save keeps the previous password.
			this.password = password;
		}
		catch (Exception e) {
			// Before wrapping, the failure goes to FsUtils.checkOutOfSpace; this method declares
			// OutOfSpaceError, which createKeystoreAndChoosePrivateKeyAlias reports as a lack of
			// space.
			FsUtils.checkOutOfSpace(e, false);
			throw new KeystoreException(e);
		}
	}

	public int deleteCertificate(String alias) throws KeystoreException {
		try {
			// Returns 0 on success; any failure is wrapped in KeystoreException.
			keystore.deleteEntry(alias);
			return 0;
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}

	public int importCertificate(Uri file, String password) throws KeystoreException {
		try {
			// Only the FileNotFoundException from opening the Uri is wrapped here; the import
			// itself is done by CustomKeyChain on this store.
			return CustomKeyChain.importCertificate(keystore, masterActivity.getContentResolver().openInputStream(file), password);
		}
		catch (java.io.FileNotFoundException e) {
			throw new KeystoreException(e);
		}
	}

	/**
	 * Solo los alias de claves privadas.
	 */
	public Enumeration<String> getAliases() throws KeystoreException {
		try {
			List<String> aliases = new ArrayList<String>();
			// Entries that hold only a certificate are left out of the result.
			for (String alias : Collections.list(keystore.aliases())) {
				if (keystore.isKeyEntry(alias))
					aliases.add(alias);
			}
			return Collections.enumeration(aliases);
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}

	public X509Certificate[] getCertificateChain(String alias) throws KeystoreException {
		try {
			// An alias without a chain makes chain.length fail, which ends in the catch as a
			// KeystoreException.
			Certificate[] chain = keystore.getCertificateChain(alias);
			X509Certificate[] result = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
				result[i] = (X509Certificate) chain[i];
			return result;
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}

	private File keystoreFile() {
		return masterActivity.getFileStreamPath(keyStoreFilename);
	}
}
