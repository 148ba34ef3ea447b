package ve.gob.cenditel.tibisaymovil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * One password-protected keystore kept in the app's private files as .keystore. The loaded store
 * and its password live in static fields, so every caller shares the same state.
 */
public class CustomKeyChain extends KeyChainStrategy {
	
	private static final long serialVersionUID = 5677500714263795951L;
	
	private static final String keyStoreFilename = ".keystore";
	private static final String keyStoreType = "BCPKCS12";
	
	/**
	 * Set only after a load, creation or store succeeds, so a non-null password is the one the
	 * current store was opened or saved with.
	 */
	private static KeyStore keystore = null; //.keystore from app's home dir
	private static String password = null; //Of the .keystore
	
	static {
		// BCPKCS12 comes from spongycastle's provider, which the platform does not register.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public static KeyChainStrategy getInstance() {
		return getCustomInstance();
	}
	
	private CustomKeyChain() {}
	
	static public CustomKeyChain getCustomInstance() {
		// Creates the instance on first call and reuses it afterwards; the cast fails if
		// theInstance already holds another KeyChainStrategy subclass.
		if (theInstance == null)
			theInstance = new CustomKeyChain();
		return (CustomKeyChain) theInstance;
	}
	
	
	public void choosePrivateKeyAlias() {
		
		// Clearing the cached store makes every call ask for the password again before the chooser
		// opens.
		keystore = null;
		
		if(keystore == null) //Never opened the .keystore
			openKeystoreAndChoosePrivateKeyAlias();
		else
			startKeyChainActivityAndChoosePrivateKeyAlias();
	}
	
	/**
	 * No file yet: ask for a new password and create it. File not loaded yet: ask for its
	 * password. Already loaded: go straight to the repository screen.
	 */
	public void choosePrivateKeyList() {
		
		if (!keystoreExists()) {
			createKeystoreToSelect();
		}
		else {
			if (keystore == null) 
				openKeystoreToSelect();
			else
				startKeyChainActivityToSelect();
		}
	}
	
	/**
	 * Needs an opened store. An unknown alias gives a null chain, and any failure ends up wrapped
	 * in KeystoreException.
	 */
	public X509Certificate[] getCertificateChain(String alias)throws KeystoreException{
		checkKeystoreOpen();

		try {
			KeyStore trusted = this.getKeystore();
			Certificate[] chain = trusted.getCertificateChain(alias);
			X509Certificate[] result = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
				result[i] = (X509Certificate) chain[i];
			return result;
		} catch(Exception e) {
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * The key is read with a null key password, matching importCertificate, which stores keys
	 * that way; getEntry would refuse a key entry without a protection parameter.
	 */
	public PrivateKey getPrivateKey(String alias) throws KeystoreException {
		checkKeystoreOpen();
		
		try {
			return (PrivateKey)this.getKeystore().getKey(alias, null);
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * Changes only the in-memory store; saveKeystore must follow for the removal to reach the
	 * file. Returns 0 on success.
	 */
	public int deleteCertificate(String alias) throws KeystoreException {
		
		try {
			KeyStore trusted = this.getKeystore();
			trusted.deleteEntry(alias);
			return 0;
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * @exception KeystoreException
	 */
	public Enumeration<String> getAliases() throws KeystoreException {
		
		// Lists only aliases of private-key entries; if the store is not loaded yet, it is loaded
		// with the cached password.
		try {
			KeyStore trusted = this.getKeystore();
			return new PrivateKeyEnumeration(trusted);
		}
		catch(KeyStoreException e) {
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * Copies every key entry of the PKCS #12 file under its own alias, replacing any entry of the
	 * same name; certificate-only entries are skipped. Returns how many were copied. Nothing is
	 * written until saveKeystore.
	 */
	public int importCertificate(Uri file, String password) throws KeystoreException {
		
		try {
			KeyStore trusted = this.getKeystore();
			InputStream stream = CustomKeyChain.activity.getContentResolver().openInputStream(file);
			return importCertificate(trusted, stream, password);
		}
		catch (KeystoreException e) {
			throw e;
		}
		catch (Exception e) {
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * The copy itself, shared with DirectKeyChain: the entries of the PKCS #12 stream go into
	 * trusted. A wrong password throws IncorrectPasswordException.
	 */
	static int importCertificate(KeyStore trusted, InputStream stream, String password) throws KeystoreException {
		
		try {
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			try (InputStream in = stream) {
				p12.load(in, password.toCharArray());
			}
			Enumeration<String> aliases = p12.aliases();
			int imported = 0;
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				if(p12.isKeyEntry(alias)) {
					Certificate[] chain = p12.getCertificateChain(alias);
					// One non-X.509 certificate aborts the import, but entries already copied stay
					// in the in-memory store.
					for (Certificate cert : chain) {
						if(!(cert instanceof X509Certificate))
							throw new KeyStoreException();
					}
					trusted.setKeyEntry(alias, p12.getKey(alias, password.toCharArray()), null, chain);
					imported++;
				}
			}
			return imported;
		}
		catch (Exception e) {
			if (IncorrectPasswordException.checkException(e)) //Chequeo si la excepción no se debe a un password incorrecto
				throw new IncorrectPasswordException(e);
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * @throws KeystoreException
	 * @throws OutOfSpaceError
	 */
	public void saveKeystore() throws KeystoreException, OutOfSpaceError {
		
		saveKeystore(password);
	}
	
	/**
	 * @param password
	 * @throws KeystoreException
	 * @throws OutOfSpaceError
	 */
	public void saveKeystore(String password) throws KeystoreException, OutOfSpaceError {
		
		// Overwrites the whole file; the new password is cached only once the write succeeds.
		try {
			KeyStore trusted = getKeystore();
			try (OutputStream out = CustomKeyChain.activity.openFileOutput(keyStoreFilename,Context.MODE_PRIVATE)) {
				trusted.store(out, password.toCharArray());
			}
			CustomKeyChain.password = password;
		}
		catch (Exception e) {
			FsUtils.checkOutOfSpace(e, false); //Chequeo si no escribio el archivo por no haber espacio
			throw new KeystoreException(e);
		}
	}
	
	/**
	 * Reading the file again discards any unsaved in-memory changes. If the file cannot be read,
	 * the cached store stays as it was.
	 */
	public KeyStore reloadKeyStore() {
		//Vuelvo a leer el .keystore solo si ha sido abierto previamente
		if (keystore != null && password != null) {
			try {
				KeyStore reloaded = KeyStore.getInstance(keyStoreType);
				try (InputStream in = CustomKeyChain.activity.openFileInput(keyStoreFilename)) {
					reloaded.load(in, password.toCharArray());
				}
				keystore = reloaded;
			} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {}
		}
		
		return keystore;
	}
	
	/**
	 * Replaces the cached store with an empty one; the file is untouched until saveKeystore.
	 */
	private KeyStore newKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		keystore = emptyKeystore();
		return keystore;
	}
	
	/**
	 * An empty, loaded store of the .keystore's type; DirectKeyChain builds its store here too.
	 */
	static KeyStore emptyKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore keystore = KeyStore.getInstance(keyStoreType);
		keystore.load(null);
		return keystore;
	}
	
	private KeyStore getKeystore() throws KeystoreException {
		return getKeystore(password);
	}
	
	/**
	 * Loads only while nothing is cached; once loaded, the password argument is ignored and the
	 * cached store is returned.
	 */
	private KeyStore getKeystore(String password) throws KeystoreException {
		
		if (keystore == null) {
			try {
				if (keystoreExists()) {
					keystore = KeyStore.getInstance(keyStoreType);
					try (InputStream in = CustomKeyChain.activity.openFileInput(keyStoreFilename)) {
						keystore.load(in, password.toCharArray());
					}
				}
				else
					newKeystore();
				CustomKeyChain.password = password;
			}
			catch (Exception e) {
				// keystore already holds the unloaded instance from getInstance, so it is
				// reset to make the next attempt read the file again.
				keystore = null;
				if (IncorrectPasswordException.checkException(e)) {
					throw new IncorrectPasswordException(e);
				}
				else
					throw new KeystoreException(e);
			}
		}
		
		return keystore;
	}
	
	private boolean keystoreExists() {
		
		return activity.getFileStreamPath(keyStoreFilename).exists();
	}
	
	private void checkKeystoreOpen() throws KeystoreException {
		
		if (keystore == null)
			throw new KeystoreException("Neeed to open the keystore first");
	}
	
	/**
	 * Saving the new empty store overwrites any existing .keystore, and its previous entries are
	 * lost.
	 */
	private void createKeystoreAndChoosePrivateKeyAlias() {
		
		Toast.makeText(activity, "createKeystoreAndChoosePrivateKeyAliasCustom", Toast.LENGTH_LONG).show();
		
		final PasswordConfirmationDialog dialog = new PasswordConfirmationDialog(CustomKeyChain.activity, R.string.keystore_create_password);
		
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newPassword = dialog.getPassword();
				dialog.dismiss();
				try {
					newKeystore();
					saveKeystore(newPassword);
					startKeyChainActivityAndChoosePrivateKeyAlias();
				}
				catch (OutOfSpaceError e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_no_space, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		dialog.show();
	}
	
	private void openKeystoreAndChoosePrivateKeyAlias() {
		
		Toast.makeText(activity, "openKeystoreAndChoosePrivateKeyAlias", Toast.LENGTH_LONG).show();
		
		final PasswordDialog dialog = new PasswordDialog(CustomKeyChain.activity, R.string.keystore_password, false);
		
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = dialog.getPassword();
				boolean ok = false;
				
				try {
					// A wrong password keeps the dialog open for another try instead of closing
					// it.
					getKeystore(password);
					ok = true;
				}
				catch (IncorrectPasswordException e) {
					ok = false;
					dialog.retry();
				}
				catch (KeystoreException e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
				
				if (ok) {
					try {
						List<String> aliases = Collections.list(getAliases()); 
						// An empty store keeps the dialog open with an error rather than starting
						// the chooser.
						if (aliases.size() > 0) {
							dialog.dismiss();
							startKeyChainActivityAndChoosePrivateKeyAlias();
						}
						else {
							Toast.makeText(CustomKeyChain.activity, R.string.error_empty_or_null_certificates, Toast.LENGTH_LONG).show();
						}
					}
					catch (KeystoreException e) {}
				}
			}
		});
		
		// Recreating replaces the existing store with a new empty one once the new password is
		// accepted.
		dialog.setRecreateListener(new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createKeystoreAndChoosePrivateKeyAlias();
			}
		});
		
		dialog.show();
	}
	
	private void startKeyChainActivityAndChoosePrivateKeyAlias() {
		
		Toast.makeText(activity, "startKeyChainActivityAndChoosePrivateKeyAlias", Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(CustomKeyChain.activity, KeyChainActivity.class);
		CustomKeyChain.activity.startActivityForResult(intent, 1);
	}
	
	private void startKeyChainActivityToSelect() {
		
		Intent intent = new Intent(CustomKeyChain.activity, CertificateRepositoryActivity.class);
		CustomKeyChain.activity.startActivityForResult(intent, 1);
	}
	
	private void createKeystoreToSelect() {
		
		Toast.makeText(activity, "createKeystoreToSelect", Toast.LENGTH_LONG).show();
		
		final PasswordConfirmationDialog dialog = new PasswordConfirmationDialog(CustomKeyChain.activity, R.string.keystore_create_password);
		
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newPassword = dialog.getPassword();
				dialog.dismiss();
				try {
					newKeystore();
					saveKeystore(newPassword);
					startKeyChainActivityToSelect();
				}
				catch (OutOfSpaceError e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_no_space, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		dialog.show();
	}
	
	private void openKeystoreToSelect() {
		
		Toast.makeText(activity, "openKeystoreToSelect", Toast.LENGTH_LONG).show();
		
		final PasswordDialog dialog = new PasswordDialog(CustomKeyChain.activity, R.string.keystore_password, false);
		
		dialog.setAcceptListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = dialog.getPassword();
				boolean ok = false;	
				try {
					getKeystore(password);
					ok = true;
				}
				catch (IncorrectPasswordException e) {
					ok = false;
					dialog.retry();
				}
				catch (KeystoreException e) {
					Toast.makeText(CustomKeyChain.activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
					ok = false;
				}
				
				if (ok) {
					dialog.dismiss();
					startKeyChainActivityToSelect();
				}
			}
		});
		
		dialog.setRecreateListener(new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomKeyChain.this.createKeystoreToSelect();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Filters the store's aliases down to private-key entries. It looks one alias ahead so
	 * hasMoreElements can answer; after the last one, nextElement returns null instead of
	 * throwing.
	 */
	private static class PrivateKeyEnumeration implements Enumeration<String> {
		
		private KeyStore keystore;
		private Enumeration<String> aliases;
		private String next;
		
		public PrivateKeyEnumeration(KeyStore keystore) throws KeyStoreException {
			this.keystore = keystore;
			aliases = keystore.aliases();
			next = lookForNextPrivateKeyAlias();
		}
		
		private String lookForNextPrivateKeyAlias() throws KeyStoreException {
			String alias = null;
			while (aliases.hasMoreElements()){
				alias = aliases.nextElement();
				if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
					return alias;
			}
			return null;
		}
		
		@Override
		public boolean hasMoreElements() {
			return next != null;
		}
		@Override
		public String nextElement() {
			String element = next;
			try {
				next = lookForNextPrivateKeyAlias();
			} catch (KeyStoreException e) {
				//Nunca puede ocurrir, porque keystore.aliases() me permitió enumerarlos.
				Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
			}
			return element;
		}
	}
}
