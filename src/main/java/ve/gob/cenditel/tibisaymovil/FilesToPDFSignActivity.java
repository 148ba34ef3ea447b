/*
 * Lets the user browse the device's directories from the root, tick PDF files and send them
 * through a signing flow. The flow starts the confirmation screen (request 4). On OK it asks
 * KeyChainStrategy for a key alias, and setAlias takes the alias and starts certificate validation
 * (request 3). An OK from validation starts SignActivity and closes this screen. The selected list
 * is shared by the activity and FileListAdapter, which draws the checkboxes from it and toggles it
 * on row clicks. The last activity result is kept in fields and written to the saved state.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This activity lets the user select files (only PDF files) which the user will digitally
 * sign
 */
public class FilesToPDFSignActivity extends KeyChainClientActivity implements OnItemClickListener,
	OnClickListener {
	/**
	 * Files the user has ticked, matched with File.equals. It survives directory changes and is
	 * replaced by the confirmed subset when request 4 returns OK.
	 */
	private List<File> selected;
	private FileListAdapter listAdapter;
	private FileBrowserView viewHolder;
	/**
	 * Directory currently listed. Each FileListAdapter constructor assigns it, so it always
	 * matches the adapter in use and is non-null once onCreate has built an adapter.
	 */
	private File cwd;
	private String privateKeyAlias;
	/**
	 * Only files whose extension maps to this MIME type are listed by the default and navigation
	 * adapters.
	 */
	private String filterMImeType = "application/pdf";

	/**
	 * Values from the last onActivityResult, saved with the instance state; the password dialog
	 * resets them to Integer.MIN_VALUE and null.
	 */
	private int requestCode;
	private int resultCode;
	private Intent data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which the FileBrowserView
		// constructor below calls.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		// Must precede creating any FileListAdapter, because the adapter constructor writes to
		// viewHolder.path and viewHolder.pathString.
		viewHolder = new FileBrowserView();

		if (savedInstanceState != null) {
			selected = TypeUtils.convertToFileList(savedInstanceState
				.getStringArrayList("selected"));

			if (selected.size() > 0) {
				updateButton(viewHolder.accept, true);
			}
			cwd = new File(savedInstanceState.getString("cwd"));
			// Restores the listing of the saved directory with the PDF filter; without saved state
			// the listing starts at "/".
			viewHolder.fileList.setAdapter(listAdapter = new FileListAdapter(cwd
				.getAbsolutePath(), filterMImeType));
		} else {
			selected = new ArrayList<File>();
			viewHolder.fileList.setAdapter(listAdapter = new FileListAdapter());
		}

		// Keeps the accept zone disabled when nothing is selected; otherwise it keeps its current
		// state.
		updateButton(viewHolder.accept, !selected.isEmpty() ? viewHolder.accept.isEnabled()
			: false);

		updateButton(viewHolder.accept, !selected.isEmpty() ? viewHolder.accept.isEnabled()
			: false);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}

		// Registers this activity with the KeyChainStrategy singleton that is later asked for a
		// key alias.
		KeyChainStrategy.getInstance().setClientActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("intent", getIntent());
		outState.putString("cwd", cwd.getAbsolutePath());
		outState.putStringArrayList("selected", TypeUtils.convertToStringArrayList(selected));
		outState.putParcelable("intent", data);
		outState.putInt("requestCode", requestCode);
		outState.putInt("resultCode", resultCode);
	}

	/**
	 * Enables or disables graphic menu controls
	 *
	 * @param view
	 *            Menu to update
	 * @param enabled
	 *            State to update
	 */
	private void updateButton(View view, boolean enabled) {
		// A null view throws NullPointerException here, which is caught below so the call does
		// nothing.
		try {
			view.setEnabled(enabled);

			if (view instanceof TextView) {
				// Index 1 of getCompoundDrawables is the top drawable; alpha 255 draws it fully
				// opaque, 127 about half transparent to show it as disabled.
				Drawable icon = ((TextView) view).getCompoundDrawables()[1];
				if (icon != null) {
					if (enabled) {
						icon.setAlpha(255);
					} else {
						icon.setAlpha(127);
					}
				}
			}

			if (view instanceof ImageView) {
				ImageView image = (ImageView) view;
				if (enabled) {
					image.setAlpha(255);
				} else {
					image.setAlpha(127);
				}
			}
		} catch (NullPointerException e) {
			return;
		}
	}

	/**
	 * Enables or disables menu controls of grouped controls
	 *
	 * @param layout
	 *            List of controls to update
	 * @param enabled
	 *            State to update
	 */
	private void updateButton(LinearLayout layout, boolean enabled) {
		try {
			layout.setEnabled(enabled);
			// Each child goes through the View overload, chosen at compile time, so a nested
			// LinearLayout child is enabled and dimmed itself but its own children are not
			// visited.
			for (int i = 0; i < layout.getChildCount(); i++) {
				updateButton(layout.getChildAt(i), enabled);
			}
		} catch (NullPointerException e) {
			return;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.file_list) {
			// The adapter decides what a click means: it enters a directory or toggles a file in
			// the selection.
			listAdapter.select((ListView) parent, position);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_clear_zone:
				// Redrawing the list after clearing unticks every visible checkbox.
				selected.clear();
				listAdapter.notifyDataSetChanged();
				updateButton(viewHolder.accept, false);
			break;

			case R.id.button_accept_zone:
				// Before Android 4.0 a ".keystore" file in the app's private files directory is
				// required; without it only an error dialog is shown.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !getFileStreamPath(".keystore").exists()) {
					createNoKeyStoreDialog();
				} else {
					Intent intent = new Intent(this, FilesToPDFSignConfirmationActivity.class);
					intent.putStringArrayListExtra(IntentExtraField.FILES, TypeUtils
						.convertToStringArrayList(selected));
					// Request 4 is handled in onActivityResult, which replaces the selection with
					// the files confirmed there.
					startActivityForResult(intent, 4);
				}
			break;
			default:
			break;
		}

	}

	/**
	 * Create a dialog if there is no keystore file
	 */
	private void createNoKeyStoreDialog() {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);
		// Not cancelable, so the back key cannot close it; only the OK button dismisses it.
		builder.setCancelable(false);
		builder.setMessage(R.string.error_keystore_file);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Toast.makeText(this, "result", Toast.LENGTH_LONG).show();

		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;

		Toast.makeText(this, "request_code=" + this.requestCode + " result=" + this.resultCode,
			Toast.LENGTH_LONG).show();

		// A cancelled result for any request except 4 and 2 reopens the confirmation screen when
		// files are still selected. For example, cancelling validation (request 3) returns the
		// user to confirmation.
		if (resultCode == Activity.RESULT_CANCELED && requestCode != 4 && requestCode != 2) {
			if (selected.size() > 0) {
				Intent intent = new Intent(this, FilesToPDFSignConfirmationActivity.class);
				intent.putStringArrayListExtra(IntentExtraField.FILES, TypeUtils
					.convertToStringArrayList(selected));
				startActivityForResult(intent, 4);
			}
		}

		switch (requestCode) {

		case 3:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "aqui", Toast.LENGTH_LONG).show();
				// The validation screen reports whether the signature goes inside the PDF; false
				// is used if the extra is missing.
				boolean embedSignature = data.getBooleanExtra(
					IntentExtraField.EMBED_SIGNATURE_IN_PDF, false);
				Intent intent = new Intent(this, SignActivity.class);
				intent.putExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, embedSignature);
				intent.putExtra(IntentExtraField.ALIAS, privateKeyAlias);
				intent.putParcelableArrayListExtra(IntentExtraField.FILES, TypeUtils
					.convertToUriArrayList(selected));
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving SignActivity does
				// not return here.
				finish();
			}
			break;
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				// The confirmation screen may drop files, so the selection is rebuilt from the
				// paths it returned before a key alias is requested.
				selected.clear();
				List<String> paths = data.getStringArrayListExtra(IntentExtraField.FILES);
				for (String s : paths) {
					selected.add(new File(s));
				}
				listAdapter.notifyDataSetChanged();
				KeyChainStrategy.getInstance().choosePrivateKeyAlias();
			}
			break;
		}

	}

	/**
	 * Launch a dialog to request password
	 *
	 * @param data
	 *            Intent data
	 */
	private void launchPasswordDialog(final Intent data) {
		// Imports the certificate at data.getData() into DirectKeyChain with the typed password,
		// then saves the keystore and refreshes its adapter.
		final PasswordDialog dialog = new PasswordDialog(FilesToPDFSignActivity.this,
			R.string.certificate_password, false);

		dialog.setAcceptListener(new OnClickListener() {
			public void onClick(View v) {
				try {

					DirectKeyChain direct = DirectKeyChain.getInstance();

					// The returned count picks the plural form and fills the message, e.g. 1 gives
					// the singular string.
					int imported = direct.importCertificate(data.getData(), dialog.getPassword());

					String text = getResources().getQuantityString(
						R.plurals.number_imported_certificates, imported, imported);

					Toast.makeText(FilesToPDFSignActivity.this, text, Toast.LENGTH_LONG).show();

					direct.saveKeystore();
					direct.refreshAdapter();
				} catch (IncorrectPasswordException e) {
					Toast toast = Toast.makeText(FilesToPDFSignActivity.this,
						R.string.incorrect_password, Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
					Toast toast = Toast.makeText(FilesToPDFSignActivity.this,
						R.string.error_reading_p12, Toast.LENGTH_LONG);
					toast.show();
				}
				// Runs after success and after either error, so the dialog always closes and the
				// stored result fields are reset; the dismiss and cancel listeners below reset
				// them the same way.
				dialog.dismiss();
				FilesToPDFSignActivity.this.requestCode = Integer.MIN_VALUE;
				FilesToPDFSignActivity.this.resultCode = Integer.MIN_VALUE;
				FilesToPDFSignActivity.this.data = null;
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {

			public void onDismiss(DialogInterface dialogInterface) {
				FilesToPDFSignActivity.this.data = null;
				FilesToPDFSignActivity.this.requestCode = Integer.MIN_VALUE;
				FilesToPDFSignActivity.this.resultCode = Integer.MIN_VALUE;

			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				FilesToPDFSignActivity.this.data = null;
				FilesToPDFSignActivity.this.requestCode = Integer.MIN_VALUE;
				FilesToPDFSignActivity.this.resultCode = Integer.MIN_VALUE;
			}
		});

		dialog.show();
	}

	/**
	 * A null alias ends this activity. Otherwise the alias is kept for building the SignActivity
	 * intent, and validation is started as request 3 with embedding set to true and the files as
	 * URIs.
	 */
	public void setAlias(String alias) {
		if (alias == null) {
			Toast.makeText(CustomKeyChain.activity, "alias null", Toast.LENGTH_LONG).show();
			finish();
		} else {
			privateKeyAlias = alias;
			Intent intent = new Intent(this, CertValidatorActivity.class);
			intent.putExtra(IntentExtraField.ALIAS, alias);
			intent.putExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, true);
			intent.putParcelableArrayListExtra(IntentExtraField.FILES, TypeUtils
				.convertToUriArrayList(selected));
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Structure of the user interface
	 */
	private class FileBrowserView {
		public TextView pathString;
		public LinearLayout clear;
		public LinearLayout accept;
		public ListView fileList;
		public TextView path;

		/**
		 * Sets the layout and binds its views, with the activity as click listener for the file
		 * list and both button zones.
		 */
		public FileBrowserView() {
			setContentView(R.layout.activity_file_to_sign_handwritten_signature);

			this.path = (TextView) findViewById(R.id.path);
			this.pathString = (TextView) findViewById(R.id.pathstring);

			this.fileList = (ListView) findViewById(R.id.file_list);
			this.fileList.setOnItemClickListener(FilesToPDFSignActivity.this);
			this.fileList.setItemsCanFocus(true);
			this.clear = (LinearLayout) findViewById(R.id.button_clear_zone);
			this.clear.setOnClickListener(FilesToPDFSignActivity.this);
			this.accept = (LinearLayout) findViewById(R.id.button_accept_zone);
			this.accept.setOnClickListener(FilesToPDFSignActivity.this);
		}
	}

	/**
	 * List adapter to store the elements to be displayed
	 *
	 */
	private class FileListAdapter extends BaseAdapter {
		/**
		 * Listed directories; index 0 holds the parent when cwd has one.
		 */
		private final ArrayList<File> directories;
		private final ArrayList<File> files;

		/**
		 * Builder without parameters.
		 */
		private FileListAdapter() {
			this("/", filterMImeType);
		}

		private FileListAdapter(String location) {
			this(location, "");
		}

		/**
		 * Builds the listing of location and makes it the activity's cwd. Hidden or unreadable
		 * entries are skipped, directories are always kept, and files are kept only when they pass
		 * filterMimeType.
		 */
		private FileListAdapter(String location, String filterMimeType) {
			directories = new ArrayList<File>();
			files = new ArrayList<File>();

			String toPathText = getString(R.string.pathstring) + ":   ";
			viewHolder.pathString.setText(toPathText);
			viewHolder.path.setText(location);

			cwd = new File(location);
			File parent = cwd.getParentFile();
			if (parent != null) {
				directories.add(0, parent);
			}

			// listFiles returns null when location is not a readable directory; the listing then
			// holds only the parent.
			File[] ls = cwd.listFiles();
			if (ls != null) {
				for (File f : ls) {
					if (FsUtils.isHiddenOrNotReadable(f)) {
						continue;
					}

					if (f.isDirectory()) {
						directories.add(f);
					} else {
						Uri selectedUri = Uri.fromFile(f);
						// The MIME type comes from the extension only, e.g. "report.pdf" gives
						// "pdf" and "application/pdf". A missing or unknown extension gives null,
						// which fails a non-empty filter.
						String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri
							.toString());
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							fileExtension);

						// An empty filter accepts every file.
						if (filterMimeType.isEmpty() || filterMimeType.equals(mimeType)) {
							files.add(f);
						}
					}
				}
			}
			// Sorting keeps the parent first, because its path is a prefix of every child path and
			// File compares paths lexicographically. getView relies on this to show ".." at
			// position 0.
			Collections.sort(directories);
			Collections.sort(files);
		}

		public int getCount() {
			return directories.size() + files.size();
		}

		public File getItem(int position) {
			// Directories come before files: with 3 directories and 2 files, position 4 maps to
			// files.get(1).
			return (position < directories.size()) ? directories.get(position) : files
				.get(position - directories.size());
		}

		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old state, so every field below is set again on each call.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(FilesToPDFSignActivity.this);
				convertView = inflater.inflate(R.layout.files_to_pdf_sign_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.type_image);
			TextView fileName = (TextView) convertView.findViewById(R.id.filename_text);
			TextView modified = (TextView) convertView.findViewById(R.id.filename_modified);
			File file = getItem(position);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.file_check);
			// A non-focusable checkbox lets row taps reach onItemClick instead of being taken by
			// the checkbox.
			check.setFocusable(false);

			if (file.isDirectory()) {
				image.setImageResource(R.drawable.ic_carpeta);
				check.setVisibility(View.INVISIBLE);
				// Unchecked explicitly so a recycled file row does not carry its tick into a
				// directory row.
				check.setChecked(false);
			} else {
				image.setImageResource(R.drawable.ic_archivo);
				check.setVisibility(View.VISIBLE);

				if (!selected.contains(file)) {
					check.setChecked(false);
				} else {
					check.setChecked(true);
				}
			}
			// At "/" the first entry is a real subdirectory, not the parent, so it keeps its name.
			if (file.isDirectory() && position == 0
				&& !"/".equals(FilesToPDFSignActivity.this.cwd.getAbsolutePath())) {
				fileName.setText("..");
			} else {
				fileName.setText(file.getName());
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date date = new Date(file.lastModified());

			String dateString = getString(R.string.modified) + ": ";

			// lastModified returns 0 when the time is unknown or the file is missing; "-" is shown
			// then.
			if (file.lastModified() > 0) {
				modified.setText(dateString + sdf.format(date));
			} else {
				modified.setText(dateString + "-");
			}

			return convertView;
		}

		/**
		 * A directory swaps in a new adapter for it, which also updates cwd, so the selection is
		 * kept across directories. A file is toggled in the selection, and accept stays enabled
		 * only while the selection is non-empty.
		 */
		public void select(ListView parent, int position) {
			File item = getItem(position);
			if (item.isDirectory()) {
				listAdapter = new FileListAdapter(item.getAbsolutePath(), filterMImeType);
				parent.setAdapter(listAdapter);
			} else {
				if (!selected.contains(item)) {
					selected.add(item);
					updateButton(viewHolder.accept, true);
				} else {
					selected.remove(item);
					if (selected.isEmpty()) {
						updateButton(viewHolder.accept, false);
					} else {
						updateButton(viewHolder.accept, true);
					}
				}
				this.notifyDataSetChanged();
			}
		}
	}
}
