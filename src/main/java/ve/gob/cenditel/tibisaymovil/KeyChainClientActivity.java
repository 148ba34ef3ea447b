package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;

/**
 * Activities that launch the certificate chooser extend this to receive the chosen alias.
 */
public abstract class KeyChainClientActivity extends Activity {
	/**
	 * Indica el certificado a ser utilizado en la operacion de
	 * firma
	 *
	 */
	public abstract void setAlias(String selected);
}
