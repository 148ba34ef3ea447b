package ve.gob.cenditel.tibisaymovil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Dialogo que pide una contraseña. Aceptar no lo cierra: lo cierra quien escucha.
 */
public class PasswordDialog extends Dialog {

	private final EditText password;
	private final Button accept;
	private final Button recreate;

	/**
	 * @param showPassword true muestra lo que se escribe, false lo oculta
	 */
	public PasswordDialog(Context context, int titleRes, boolean showPassword) {
		super(context);
		setTitle(titleRes);
		setContentView(R.layout.password);
		password = (EditText) findViewById(R.id.password);
		if (showPassword)
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		accept = (Button) findViewById(R.id.button_accept);
		recreate = (Button) findViewById(R.id.button_recreate);
	}

	public void setAcceptListener(View.OnClickListener listener) {
		accept.setOnClickListener(listener);
	}

	public String getPassword() {
		return password.getText().toString();
	}

	public void retry() {
		password.setText("");
		Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
	}

	/**
	 * Muestra el boton para recrear el almacen; tras confirmar, se cierra este dialogo y se
	 * llama al listener.
	 */
	public void setRecreateListener(final DialogInterface.OnClickListener listener) {
		recreate.setVisibility(View.VISIBLE);
		recreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext())
						.setMessage(R.string.recreate_keystore_confirmation)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface confirmation, int which) {
								dismiss();
								listener.onClick(PasswordDialog.this, which);
							}
						}).show();
			}
		});
	}
}
