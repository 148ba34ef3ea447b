package ve.gob.cenditel.tibisaymovil;

import android.os.Build;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Estrategia que define los metodos para guardar, manejar, extraer o seleccionar
 * certificados
 * 
 */
public abstract class KeyChainStrategy implements Serializable {
	private static final long serialVersionUID = -5156264665372692833L;
	
	protected static KeyChainStrategy theInstance = null;
	/**
	 * Static, so only one client at a time. KeyChainActivity reads it when a certificate is
	 * accepted.
	 */
	protected static KeyChainClientActivity activity;
	
	/**
	 * Below API level 14, where the system KeyChain API is absent, it returns CustomKeyChain,
	 * otherwise AndroidKeyChain. A theInstance that is already set is returned as is.
	 */
	public static KeyChainStrategy getInstance(){
		if(theInstance==null){
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				return CustomKeyChain.getCustomInstance();
			}else{
				return AndroidKeyChain.getAndroidInstance();
			}
		}
		return theInstance;
	}
	
	public void setClientActivity(KeyChainClientActivity activity) {
		KeyChainStrategy.activity = activity;
	}
	
	/**
	 * 
	 * @param alias
	 * @return La clave privada que respecto a un alias
	 * @throws InterruptedException
	 * @throws KeystoreException
	 */
	public abstract PrivateKey getPrivateKey(String alias) 
			throws InterruptedException, KeystoreException;
	/**
	 * 
	 * @param alias
	 * @return la cadena X509 que se asocia a una clave privada
	 * @throws InterruptedException
	 * @throws KeystoreException
	 */
	public abstract X509Certificate[] getCertificateChain(String alias) 
			throws InterruptedException, KeystoreException;		
	
	public abstract int deleteCertificate(String alias) 
			throws InterruptedException, KeystoreException;
	
	/**
	 * Operación para la escogencia de certificado del Key Chain 
	 * del sistema operativo.
	 */
	public abstract void choosePrivateKeyAlias();
	
	/**
	 * Seleccion una lista de certificados
	 */
	public abstract void choosePrivateKeyList();

}
