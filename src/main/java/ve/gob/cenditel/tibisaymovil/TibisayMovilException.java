package ve.gob.cenditel.tibisaymovil;

/**
 * Clase para el manejo de excepciones de la aplicación
 *  
 */
public class TibisayMovilException extends Exception {
        
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across compatible changes to
	 * this class.
	 */
	private static final long serialVersionUID = -3920468465150267613L;

	/**
     * Constructor de la clase
     * 
     */
    public TibisayMovilException() {
        super();
    }
    
    /**
     * Constructor de la clase
     * 
     * @param message mensaje indicando la excepción
     */
    public TibisayMovilException(String message) {
        super(message);
    }
    
    /**
     * Constructor de la clase
     * 
     * @param message mensaje indicando la excepción
     * @param cause origen de la excepción
     */
    public TibisayMovilException(String message, Throwable cause) {
        // The cause is kept so the underlying failure stays in the stack trace.
        super(message, cause);
    }
    
    /**
     * Constructor de la clase
     * 
     * @param cause origen de la excepción
     */
    public TibisayMovilException(Throwable cause) {
        super(cause);
    }
}
