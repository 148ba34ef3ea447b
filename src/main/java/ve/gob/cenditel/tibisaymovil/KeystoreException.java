package ve.gob.cenditel.tibisaymovil;

/**
 * Falla al abrir, leer o guardar un almacen de certificados.
 */
public class KeystoreException extends TibisayMovilException {

	private static final long serialVersionUID = 2187613870265440091L;

	public KeystoreException(String message) {
		super(message);
	}

	public KeystoreException(Throwable cause) {
		super(cause);
	}
}
