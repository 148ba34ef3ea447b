/*
 * Reads a new password from two fields. The accept handler compares them and either marks an error
 * on the confirmation field, leaving the dialog open, or passes the click to the caller's
 * listener. The dialog never dismisses itself, and getPassword reads only the first field.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Dialogo que pide una contraseña nueva dos veces. El listener solo se llama cuando ambas
 * coinciden y no estan vacias.
 */
public class PasswordConfirmationDialog extends Dialog {

	private final EditText password;
	private final EditText confirmation;

	public PasswordConfirmationDialog(Context context, int titleRes) {
		super(context);
		setTitle(titleRes);
		setContentView(R.layout.password_confirmation);
		password = (EditText) findViewById(R.id.password);
		confirmation = (EditText) findViewById(R.id.confirmation);
	}

	public void setAcceptListener(final View.OnClickListener listener) {
		findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String first = getPassword();
				// An empty first entry is rejected even when both fields are empty; "abc" against
				// "abd" is rejected for the mismatch.
				if (first.isEmpty() || !first.equals(confirmation.getText().toString())) {
					confirmation.setError(getContext().getString(R.string.incorrect_password));
					return;
				}
				listener.onClick(v);
			}
		});
	}

	public String getPassword() {
		return password.getText().toString();
	}
}
