package ve.gob.cenditel.tibisaymovil;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

/**
 * La contraseña de un almacen de certificados (.keystore o PKCS#12) no es la correcta.
 */
public class IncorrectPasswordException extends KeystoreException {

	private static final long serialVersionUID = -6093365520893812418L;

	public IncorrectPasswordException(Throwable cause) {
		super(cause);
	}

	/**
	 * True when e comes from a wrong password: the JDK gives an IOException caused by
	 * UnrecoverableKeyException, BC and spongycastle an IOException whose message says so.
	 */
	public static boolean checkException(Exception e) {
		if (!(e instanceof IOException))
			return false;
		String message = e.getMessage();
		return e.getCause() instanceof UnrecoverableKeyException
				|| (message != null && message.contains("wrong password"));
	}
}
