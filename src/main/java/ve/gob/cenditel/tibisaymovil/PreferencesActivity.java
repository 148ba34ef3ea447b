package ve.gob.cenditel.tibisaymovil;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferencias de la aplicacion: por ahora, donde va la imagen de la firma manuscrita.
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Clave de la casilla de R.xml.preferences: marcada, la imagen va arriba de la pagina.
	 */
	public static final String SIGNATURE_ON_TOP = "signature_on_top";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
