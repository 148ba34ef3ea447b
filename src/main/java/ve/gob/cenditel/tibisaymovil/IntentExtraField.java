package ve.gob.cenditel.tibisaymovil;

/**
 * Keys for Intent extras. Sender and receiver must use the same constant.
 */
public class IntentExtraField {

	/**
	 * Un campo que contiene un {@link String} que especifica el
	 * alias del certificado
	 */
	public static final String ALIAS = "ve.gob.cenditel.android.Alias";
	
	/**
	 * Un campo que contiene una lista de {@link String} que
	 * especifica las rutas de los archivos para realizar operaciones
	 * de firma o verificación.
	 */
	public static final String FILES = "ve.gob.cenditel.android.Files";
	
	public static final String EMBED_SIGNATURE_IN_PDF = "ve.gob.cenditel.android.EmbedSignature";
}
