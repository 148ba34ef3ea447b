package ve.gob.cenditel.tibisaymovil;

import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * El almacen de credenciales del dispositivo (android.security.KeyChain), desde la API 14.
 * getPrivateKey y getCertificateChain no pueden llamarse desde el hilo de la interfaz.
 */
public class AndroidKeyChain extends KeyChainStrategy {

	private static final long serialVersionUID = 3365236217186716398L;

	private AndroidKeyChain() {}

	public static AndroidKeyChain getAndroidInstance() {
		if (theInstance == null)
			theInstance = new AndroidKeyChain();
		return (AndroidKeyChain) theInstance;
	}

	/**
	 * El alias escogido (null si el usuario no escoge) llega al setAlias del cliente en el hilo
	 * de la interfaz.
	 */
	@Override
	public void choosePrivateKeyAlias() {
		final KeyChainClientActivity client = activity;
		KeyChain.choosePrivateKeyAlias(client, new KeyChainAliasCallback() {
			@Override
			public void alias(final String alias) {
				client.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						client.setAlias(alias);
					}
				});
			}
		}, null, null, null, null);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) throws InterruptedException, KeystoreException {
		try {
			return KeyChain.getPrivateKey(activity, alias);
		} catch (KeyChainException e) {
			throw new KeystoreException(e);
		}
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) throws InterruptedException, KeystoreException {
		try {
			return KeyChain.getCertificateChain(activity, alias);
		} catch (KeyChainException e) {
			throw new KeystoreException(e);
		}
	}

	/**
	 * El almacen del dispositivo no es de la aplicacion: no se borra nada desde aqui.
	 */
	@Override
	public int deleteCertificate(String alias) throws KeystoreException {
		throw new KeystoreException("El almacen del dispositivo no se edita desde la aplicacion");
	}

	/**
	 * Abre el instalador de certificados del propio dispositivo.
	 */
	@Override
	public void choosePrivateKeyList() {
		activity.startActivity(KeyChain.createInstallIntent());
	}
}
