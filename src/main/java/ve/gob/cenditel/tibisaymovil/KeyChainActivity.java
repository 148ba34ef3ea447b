/*
 * Lists the aliases of the keystore from CustomKeyChain.getCustomInstance in a checkable list.
 * From there the user can install a certificate file picked in PKCS12FilePickerActivity and
 * unlocked with a password dialog, delete the checked aliases, change the keystore password, or
 * return exactly one checked alias to the client activity. After each click, import or delete,
 * numChecks is recounted from the list's checked positions, and that count decides which buttons
 * are enabled. The certificate subject of each row is loaded lazily by a background task and
 * cached in the adapter.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pantalla del administrador de certificados
 */
public class KeyChainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * The single store used for listing, importing, saving and reloading on this screen.
	 */
	private CustomKeyChain keyChain;
	private KeyChainView viewHolder;
	private CertificateAdapter adapt;
	/**
	 * Count of checked rows, kept in step by updateCheckedNumber. Accept needs exactly 1 and
	 * delete needs more than 0.
	 */
	private int numChecks;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is set, and KeyChainView
		// sets one. That is why this call comes first.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		keyChain = CustomKeyChain.getCustomInstance();

		// The constructor sets the layout and wires the listeners, so it must run before any view
		// below is touched.
		viewHolder = new KeyChainView();

		if(getIntent()!=null){	
			
			// When quitmenu is true, accept and cancel are hidden. Otherwise they stay as the
			// layout declares them.
			boolean quitmenu = getIntent().getBooleanExtra("quitmenu", false);
			if(quitmenu){
				viewHolder.accept.setVisibility(View.GONE);
				viewHolder.cancel.setVisibility(View.GONE);
			}
		}else{
			viewHolder.accept.setVisibility(View.VISIBLE);
			viewHolder.cancel.setVisibility(View.VISIBLE);
		}

		// If the aliases cannot be read, adapt stays null, the list stays empty and the user sees
		// an error toast.
		try {
			adapt = new CertificateAdapter(keyChain);
			viewHolder.aliases.setAdapter(adapt);
		} catch (KeystoreException e) {
			Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG)
					.show();
		}
		// A lone alias is checked up front so it can be accepted at once. For one alias, numChecks
		// becomes 1 and updateButtons enables both accept and delete.
		if (adapt != null && adapt.aliases.size() == 1) {
			this.numChecks = 1;
			viewHolder.aliases.setItemChecked(0, true);
		} else {
			this.numChecks = 0;
		}
		updateCheckedNumber();
		
		updateButtons();
		
		// The custom title layout is applied only when the feature request succeeded.
		if ( customTitleSupported ) {
            getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar );
       }
	}
	
	// When the Activity is returned to, the OS may have left
	// the object and bitmaps, etc, as-is, so we refill our adapter
	// and settings
	@Override
	protected void onResume() {
		super.onResume();
		// The store is reloaded and the existing adapter asked to redraw. The adapter's alias list
		// itself is kept as it was built.
		keyChain.reloadKeyStore();
		if (adapt != null) {
			adapt.notifyDataSetChanged();
		}
	}

	// If the Activity is about to be Killed, it needs to know
	// the checkbox number count
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("numChecks", this.numChecks);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		// This menu item opens the new-password dialog.
		case R.id.change_password:
			changePassword();
			handled = true;
			break;
		}
		return handled;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		// Request code 2 is what onActivityResult checks to recognise the picker's result.
		case R.id.cert_chooser_install_button:
			Intent intent = new Intent(this, PKCS12FilePickerActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.button_accept:
			// This guard matches updateButtons, which enables accept only for exactly one checked
			// row.
			if (this.numChecks == 1) {
				// 1 cert selected, return this for use
				acceptSelectedCertificate();
			}
			break;
		case R.id.button_cancel:
			// Cancel to the parent Activity
			setResult(RESULT_CANCELED);
			this.finish();
			break;
		case R.id.button_delete:
			if (this.numChecks > 0) {
				// at least 1 cert selected, delete them
				deleteSelectedCertificates();
			}
			break;
		}
	}

	/**
	 * Finds the first position whose checked value is true and passes the alias shown there to the
	 * client activity held in KeyChainStrategy.activity. It then finishes with RESULT_OK. If no
	 * entry is true, the screen stays open.
	 */
	private void acceptSelectedCertificate() {
		Toast.makeText(this, "accept", Toast.LENGTH_LONG).show();
		// Return the selected cert
		int validPosition = -1;
		SparseBooleanArray checks = viewHolder.aliases
				.getCheckedItemPositions();

		boolean stop = false;
		// The loop stops at the first true entry. With entries {0:false, 3:true}, validPosition
		// becomes 3.
		for (int i = 0; i < checks.size() && stop == false; i++) {
			Toast.makeText(this, "i=" + i, Toast.LENGTH_LONG).show();
			if (checks.valueAt(i)) {
				validPosition = checks.keyAt(i);
				stop = true;
			}
		}
		if (validPosition != -1) {
			// 1 cert selected, return this for use
			KeyChainStrategy.activity.setAlias((String) viewHolder.aliases
					.getItemAtPosition(validPosition));
			setResult(RESULT_OK);
			this.finish();
		}
	}

	/**
	 * Deletes every checked alias. A failure on one alias is told to the user and the loop moves on
	 * to the next.
	 */
	private void deleteSelectedCertificates() {
		int pos;
		SparseBooleanArray checks = viewHolder.aliases
				.getCheckedItemPositions();
		for (int i = 0; i < checks.size(); i++) {
			if (checks.valueAt(i)) {
				try {
					// Positions are read before the adapter is replaced below, so each one still
					// maps to the alias it showed when it was checked.
					pos = checks.keyAt(i);
					KeyChainStrategy.getInstance().deleteCertificate((String) viewHolder.aliases.getItemAtPosition(pos));
				} catch (KeystoreException e) {
					Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// A new adapter rebuilds both the alias and subject lists from the store after the
			// deletions. The count and buttons are then recomputed from the list's checked
			// positions.
			viewHolder.aliases.setAdapter(new CertificateAdapter(keyChain));
		} catch (KeystoreException e) {
			e.printStackTrace();
		}
		updateCheckedNumber();
		updateButtons();
		try {

			// Persists the deletions and reloads the store. A failed save is told to the user.
			keyChain.saveKeystore();
			keyChain.reloadKeyStore();
		} catch (KeystoreException e) {
			Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
		} catch (OutOfSpaceError e) {
			Toast.makeText(this, R.string.error_no_space, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The list handles the check toggle itself, so after each click only the count and the button
	 * states need refreshing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.updateCheckedNumber();
		this.updateButtons();
	}

	private void updateButtons() {
		viewHolder.delete.setEnabled(this.numChecks > 0);
		viewHolder.accept.setEnabled(this.numChecks == 1);
	}

	/**
	 * Only true values are counted, because the checked-position array can keep false entries for
	 * rows that were unchecked. With {1:true, 2:false, 4:true}, the count is 2.
	 */
	private void updateCheckedNumber() {
		SparseBooleanArray checks = viewHolder.aliases
				.getCheckedItemPositions();
		int c = 0;
		for (int i = 0; i < checks.size(); i++) {
			if (checks.valueAt(i))
				c++;
		}
		this.numChecks = c;
	}

	/**
	 * Holds the screen's views. Building it sets the content view, and every click is routed to
	 * the activity's onClick or onItemClick.
	 */
	private class KeyChainView {
		public ListView aliases;
		public TextView install;
		public ImageView accept;
		public ImageView cancel;
		public TextView delete;

		public KeyChainView() {
			KeyChainActivity.this.setContentView(R.layout.cert_chooser);
			this.aliases = (ListView) KeyChainActivity.this
					.findViewById(R.id.cert_chooser);
			this.aliases.setOnItemClickListener(KeyChainActivity.this);
			this.install = (TextView) KeyChainActivity.this
					.findViewById(R.id.cert_chooser_install_button);
			this.install.setOnClickListener(KeyChainActivity.this);
			this.accept = (ImageView) KeyChainActivity.this
					.findViewById(R.id.button_accept);
			this.accept.setOnClickListener(KeyChainActivity.this);
			this.cancel = (ImageView) KeyChainActivity.this
					.findViewById(R.id.button_cancel);
			this.cancel.setOnClickListener(KeyChainActivity.this);
			this.delete = (TextView) KeyChainActivity.this
					.findViewById(R.id.button_delete);
			this.delete.setOnClickListener(KeyChainActivity.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick under request code 2 asks for the file's password. The import
		// itself happens when that dialog is accepted.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			final PasswordDialog dialog = new PasswordDialog(this,
					R.string.certificate_password, false);
			dialog.setAcceptListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						// The number returned by the import selects the plural message; for
						// example, 3 gives the quantity-3 text. The store is saved before the
						// message is shown, so a failed save skips the message.
						int imported = keyChain.importCertificate(
								data.getData(), dialog.getPassword());
						keyChain.saveKeystore();

						String text = getResources().getQuantityString(
								R.plurals.number_imported_certificates,
								imported, imported);
						Toast toast = Toast.makeText(KeyChainActivity.this,
								text, Toast.LENGTH_LONG);
						toast.show();

						// Replacing the adapter makes the imported aliases appear, with subjects
						// still to be loaded.
						viewHolder.aliases.setAdapter(new CertificateAdapter(
								keyChain));
						updateCheckedNumber();
						updateButtons();
					} catch (IncorrectPasswordException e) {
						Toast toast = Toast.makeText(KeyChainActivity.this,
								R.string.incorrect_password, Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) {
						Toast toast = Toast.makeText(KeyChainActivity.this,
								R.string.error_reading_p12, Toast.LENGTH_LONG);
						toast.show();
					}
					// Reached after success and after every caught failure, so the dialog always
					// closes.
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Saves the keystore under the password typed in the confirmation dialog. The dialog closes
	 * before the save, and a lack of space or a keystore error is reported in a toast.
	 */
	public void changePassword() {
		final PasswordConfirmationDialog dialog = new PasswordConfirmationDialog(
				this, R.string.keystore_new_password);
		dialog.setAcceptListener(new View.OnClickListener() {

			public void onClick(View v) {
				String newPassword = dialog.getPassword();
				dialog.dismiss();
				try {
					keyChain.saveKeystore(newPassword);
					Toast.makeText(KeyChainActivity.this,
							R.string.password_change_success,
							Toast.LENGTH_LONG).show();
					
				} catch (OutOfSpaceError e) {
					Toast.makeText(KeyChainActivity.this,
							R.string.error_no_space, Toast.LENGTH_LONG).show();
				} catch (KeystoreException e) {
					Toast.makeText(KeyChainActivity.this,
							R.string.error_unknown, Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Snapshot of the store's aliases with a parallel list of subjects, where null means not
	 * loaded yet. Both lists are indexed by list position.
	 */
	private class CertificateAdapter extends BaseAdapter {
		private final List<String> aliases;
		private final List<String> subjects;
		private CustomKeyChain keyChain;

		private CertificateAdapter(CustomKeyChain keyChain)
				throws KeystoreException {
			this.subjects = new ArrayList<String>();
			this.aliases = Collections.list(keyChain.getAliases());
			// Null padding makes subjects the same length as aliases, so CertLoader can set any
			// position. With 3 aliases it starts as [null, null, null].
			this.subjects.addAll(Collections.nCopies(this.aliases.size(), null));
			this.keyChain = keyChain;
		}

		public int getCount() {
			return this.aliases.size();
		}

		public String getItem(int position) {
			return this.aliases.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, so every field below is rewritten for the new
			// position.
			if (convertView == null)
				convertView = LayoutInflater.from(KeyChainActivity.this)
						.inflate(R.layout.cert_item, parent, false);
			TextView alias = (TextView) convertView
					.findViewById(R.id.cert_item_alias);
			TextView subject = (TextView) convertView
					.findViewById(R.id.cert_item_subject);
			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.cert_item_selected);
			String a = this.aliases.get(position);
			convertView.setTag(a);
			alias.setText(a);
			String s = this.subjects.get(position);
			// The tag tells a late loader whether this recycled row still shows its alias.
			subject.setTag(a);
			if (s == null) {
				// We haven't yet loaded the certificate for this alias. Do it
				// now, but asynchronously so we don't block the UI
				subject.setText("");
				new CertLoader(position, subject, this.keyChain).execute();
			} else {
				subject.setText(s);
			}
			ListView lv = (ListView) parent;
			// The checkbox mirrors the list's checked state, so a recycled row never shows the
			// check of another position.
			checkBox.setChecked(lv.getCheckedItemPositions().get(position));
			return convertView;
		}

		/**
		 * Loads the certificate for a given alias from the keystore in a
		 * background thread
		 *
		 */
		private class CertLoader extends AsyncTask<Void, Void, String> {
			private final int adapterPosition;
			private final TextView subjectView;
			private CustomKeyChain keyChain;

			/**
			 * Constructor which takes the adapterPosition and subjectView
			 * of an alias' adapter slot.
			 * 
			 * @param adapterPosition
			 * @param subjectView
			 * @param keyChain
			 */
			private CertLoader(int adapterPosition, TextView subjectView,
					CustomKeyChain keyChain) {
				this.adapterPosition = adapterPosition;
				this.subjectView = subjectView;
				this.keyChain = keyChain;
			}

			protected String doInBackground(Void... params) {
				// The alias is looked up by position in the adapter's own list, off the UI thread.
				String alias = CertificateAdapter.this.aliases
						.get(adapterPosition);
				String subject = "";
				try {
					// The subject shown is taken from the first certificate of the chain. On
					// KeystoreException the subject stays empty, and that empty string is cached
					// as loaded, so it is not fetched again.
					X509Certificate cert = keyChain.getCertificateChain(alias)[0];
					subject = cert.getSubjectDN().getName();
				} catch (KeystoreException e) {
				}
				return subject;
			}

			/**
			 * Saves the loaded certificate and sets the view that held it to
			 * the proper text, while that view still shows this alias
			 *
			 * Called on UI thread
			 */
			@Override
			@SuppressWarnings("synthetic-access")
			protected void onPostExecute(String subjectString) {
				// The subject is cached even when the view has moved on, so a later getView for
				// this position shows it without loading it again.
				CertificateAdapter.this.subjects.set(this.adapterPosition,
						subjectString);
				if (CertificateAdapter.this.aliases.get(this.adapterPosition).equals(
						this.subjectView.getTag()))
					this.subjectView.setText(subjectString);
			}
		}
	}
}
