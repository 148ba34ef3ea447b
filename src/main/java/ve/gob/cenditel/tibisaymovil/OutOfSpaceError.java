/*
 * Unchecked exception for running out of storage. It is caught around keystore saves to show a
 * no-space message, and its constructors pass their arguments to RuntimeException.
 */
package ve.gob.cenditel.tibisaymovil;

public class OutOfSpaceError extends RuntimeException {
	private static final long serialVersionUID = -4431519751521548569L;

	public OutOfSpaceError() {
		super();
	}

	public OutOfSpaceError(String msg) {
		super(msg);
	}

	public OutOfSpaceError(String msg, Throwable cause) {
		super(msg, cause);
	}

	public OutOfSpaceError(Throwable cause) {
		super(cause);
	}
}
