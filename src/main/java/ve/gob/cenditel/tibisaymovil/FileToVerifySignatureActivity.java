/*
 * Lets the user browse the device file system from the root, pick one file, and open it for
 * signature verification. Each directory change builds a new FileListAdapter, which also resets
 * cwd and the path label. A file tap toggles the shared selected field, and the accept button is
 * enabled only while a file is selected. Accept passes the selected path and its extension to
 * BDOCVerifyResultActivity. Selection and directory survive recreation through onSaveInstanceState
 * and onCreate.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FileToVerifySignatureActivity extends Activity  implements AdapterView.OnItemClickListener, View.OnClickListener  {

	/**
	 * Only files with this MIME type, or with a bdoc extension, are listed.
	 */
	private String filterMImeType="application/pdf";
	
	/**
	 * The chosen file, or null when none is chosen; list rows, the accept button and the onClick
	 * handlers all read it.
	 */
	private File selected;

	/**
	 * Directory currently listed; each FileListAdapter constructor assigns it, so it always
	 * matches the adapter in use.
	 */
	private File cwd;
	
	private FileListAdapter listAdapter;
	
	private FileBrowserView viewHolder;
	
	private class FileBrowserView {
		public TextView path;
		public TextView pathString;
		public ListView fileList;
		
		public LinearLayout clear;
		public LinearLayout accept;

		/**
		 * Calls setContentView itself, so building this holder is what inflates the screen; the
		 * adapter constructors then write into its path views.
		 */
		public FileBrowserView() {
			setContentView(R.layout.activity_file_to_verify_bdoc);
			path = (TextView) findViewById(R.id.path);
			pathString = (TextView) findViewById(R.id.pathstring);
			
			fileList = (ListView) findViewById(R.id.file_list);
			fileList.setOnItemClickListener(FileToVerifySignatureActivity.this);
			fileList.setItemsCanFocus(true);
			
			clear = (LinearLayout) findViewById(R.id.button_clear_zone);
			clear.setOnClickListener(FileToVerifySignatureActivity.this);
			accept = (LinearLayout) findViewById(R.id.button_accept_zone);
			accept.setOnClickListener(FileToVerifySignatureActivity.this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which happens inside the
		// FileBrowserView constructor, so this call comes first.
		boolean useCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		// The holder has to exist before any FileListAdapter is built, because the adapter
		// constructor writes to viewHolder.pathString and viewHolder.path.
		viewHolder = new FileBrowserView();
		if (savedInstanceState != null) {

			if (savedInstanceState.getString("selected") != null) {
				selected = new File(savedInstanceState.getString("selected"));
			}
			
			if (selected != null) {
				updateButton(viewHolder.accept, true);
			}

			// onSaveInstanceState always stores cwd, so a restored bundle carries the last
			// directory shown.
			cwd = new File(savedInstanceState.getString("cwd"));
			
			listAdapter = new FileListAdapter(cwd.getAbsolutePath(), filterMImeType);
			viewHolder.fileList.setAdapter(listAdapter);
		} else {
			selected = null;

			listAdapter = new FileListAdapter();
			viewHolder.fileList.setAdapter(listAdapter);
		}
		
		// With no selection the button is disabled; with one, its current enabled state is kept.
		boolean isSelected = false;
		if (selected != null) {
			isSelected = viewHolder.accept.isEnabled();
		}
		updateButton(viewHolder.accept, isSelected);

		if (useCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("intent", getIntent());
		
		outState.putString("cwd", cwd.getAbsolutePath());
		if (selected != null) {
			outState.putString("selected", selected.getAbsolutePath());
		}
	}

	/**
	 * Enables or disables one view and dims its icon to half opacity (0x7F of 0xFF) when disabled;
	 * for a TextView only the top compound drawable (index 1) is changed.
	 */
	private void updateButton(View v, boolean enabled) {
		try {
			v.setEnabled(enabled);
			if (v instanceof TextView) {
				Drawable icon = ((TextView) v).getCompoundDrawables()[1];
				if (icon != null) {
					if (enabled) {
						icon.setAlpha(0xFF);
					} else {
						icon.setAlpha(0x7F);
					}
				}
			}
			if (v instanceof ImageView) {
				ImageView image = (ImageView) v;
				if (enabled) {
					image.setAlpha(0xFF);
				} else {
					image.setAlpha(0x7F);
				}
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Because accept is declared as LinearLayout, calls with it resolve to this overload, which
	 * applies the state to the layout and to each direct child through the View overload.
	 * Grandchildren are not visited.
	 */
	private void updateButton(LinearLayout layout, boolean enabled) {
		try {
			layout.setEnabled(enabled);
			for (int idx=0; idx<layout.getChildCount(); idx++) {
				updateButton(layout.getChildAt(idx), enabled);
			}
		} catch (NullPointerException e) {
		}
	}

	private class FileListAdapter extends BaseAdapter {

		private final ArrayList<File> directories = new ArrayList<File>();
		private final ArrayList<File> files = new ArrayList<File>();

		/**
		 * The default browser starts at the file system root with the PDF filter.
		 */
		private FileListAdapter() {
			this("/",filterMImeType);
		}

		/**
		 * An empty filter makes the three-argument constructor list every readable, non-hidden
		 * file.
		 */
		private FileListAdapter(String path) {
			this(path, "");
		}

		private FileListAdapter(String path, String filterMimeType) {
			String toPathText=getString(R.string.pathstring)+":   ";
			viewHolder.pathString.setText(toPathText);
			viewHolder.path.setText(path);

			cwd = new File(path);

			// The parent is added so the user can go up a level; for "/" getParentFile returns
			// null, so root has no such entry.
			File parentFile = cwd.getParentFile();
			if (parentFile != null) {
				directories.add(0, parentFile);
			}

			// listFiles returns null when the path cannot be listed, leaving only the parent
			// entry.
			File[] fileList = cwd.listFiles();
			
			if (fileList != null) {
				for (File f: fileList) {
					if (FsUtils.isHiddenOrNotReadable(f)) {
						continue;
					}

					if (f.isDirectory()) {
						directories.add(f);
					} else {
						
						Uri selectedUri = Uri.fromFile(f);
					    String fileExtension 
					    = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
					    
					    // An unknown extension yields a null MIME type, which never equals the
					    // filter. For example, "report.pdf" maps to "application/pdf" and matches.
					    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					    
					    // bdoc files are always listed, whatever the filter
					    if (filterMimeType.isEmpty() || filterMimeType.equals(mimeType) || fileExtension.equals("bdoc")) {
						    files.add(f);
					    } 
					}
					
				}
			}

			Collections.sort(directories);
			Collections.sort(files);
		}

		@Override
		public int getCount() {
			return directories.size() + files.size();
		}

		@Override
		public File getItem(int i) {
			// Directories come first, then files. With 3 directories and 2 files, i=4 selects
			// files.get(1).
			return (i < directories.size()) ? directories.get(i) : files.get(i - directories.size());
		}

		@Override
		public long getItemId(int i) {
			// File.hashCode is derived from the path, so the same path gives the same id.
			return getItem(i).hashCode();
		}

		@Override
		public View getView(int i, View contentView, ViewGroup viewGroup) {
			if (contentView == null) {
				LayoutInflater inflater = LayoutInflater.from(FileToVerifySignatureActivity.this);
				contentView = inflater.inflate(R.layout.file_to_verify_bdoc_signature_item, viewGroup, false);
			}
			
			ImageView image = (ImageView) contentView.findViewById(R.id.type_image);
			TextView fileName = (TextView) contentView.findViewById(R.id.filename_text);
			TextView modified = (TextView) contentView.findViewById(R.id.filename_modified);
			
			File f = getItem(i);
			RadioButton radioButton = (RadioButton) contentView.findViewById(R.id.file_radio);
			// A non-focusable radio button lets row taps reach the ListView's OnItemClickListener
			// instead of the button.
			radioButton.setFocusable(false);

			if (f.isDirectory()) {
				image.setImageResource(R.drawable.ic_carpeta);
				radioButton.setVisibility(View.INVISIBLE);
				radioButton.setChecked(false);
			} else {
				image.setImageResource(R.drawable.ic_archivo);
				radioButton.setVisibility(View.VISIBLE);
				// Files are equal by path, so a file with the same path stays checked
				// after the adapter is rebuilt.
				if (selected != null && selected.equals(f)) {
					radioButton.setChecked(true);
				} else {
					radioButton.setChecked(false);
				}
			}

			// At root there is no parent entry, so the first directory keeps its own name instead
			// of "..".
			if (f.isDirectory() && i == 0 && !"/".equals(cwd.getAbsolutePath())) {
				fileName.setText("..");
			} else {
				fileName.setText(f.getName());
			}
			
			SimpleDateFormat  sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date d = new Date(f.lastModified());
			String dateMod=getString(R.string.modified)+": ";
			
			// lastModified returns 0 when the time is unavailable, so a dash is shown instead of
			// the 1970 epoch date.
			if (f.lastModified() > 0) {
				modified.setText(dateMod+sdf.format(d));
			} else {
				modified.setText(dateMod+"-");
			}
			
			return contentView;
		}
		
		/**
		 * Opening a directory replaces listAdapter and the ListView's adapter, and the constructor
		 * moves cwd. Tapping the already selected file clears the selection; any other file
		 * becomes the selection. notifyDataSetChanged redraws the radio buttons to match.
		 */
		public void select(ListView listView, int index) {
			File f = getItem(index);
			if (f.isDirectory()) {
				listAdapter = new FileListAdapter(f.getAbsolutePath(), filterMImeType);
				listView.setAdapter(listAdapter);
			} else {
				if (selected != null && selected.equals(f)) {
					selected = null;
					updateButton(viewHolder.accept, false);
				} else {
					selected = f;
					updateButton(viewHolder.accept, true);
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.file_list) {
			listAdapter.select((ListView) parent, position);
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			// Clearing also redraws the list so no radio button stays checked.
			case R.id.button_clear_zone:
				selected = null;
				listAdapter.notifyDataSetChanged();
				updateButton(viewHolder.accept, false);
				break;
				
			// This is reached only while accept is enabled, which requires a non-null selected.
			case R.id.button_accept_zone:
				Log.d("DEBUG***", selected.getAbsolutePath());
				intent = new Intent(FileToVerifySignatureActivity.this, BDOCVerifyResultActivity.class);	
				
    			intent.putExtra("fileToVerify", selected.getAbsolutePath());
    			Uri selectedUri = Uri.fromFile(selected);
    			
    			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());

    			intent.putExtra("fileExtension", fileExtension);

    			startActivity(intent);
				break;
		}
	}
	
	/**
	 * Builds, but does not show, a three-option list dialog. Choice 0 opens
	 * CaptureImgHandwrittenSignatureActivity with the selected path as FILE_TO_SIGN; the other
	 * choices have no case.
	 */
	public AlertDialog selectImageOptionsDialog()
	{
		final String[] option = {getString(R.string.firmar_man_capt_img),
								getString(R.string.firmar_man_exist_img),
								getString(R.string.firmar_man_prefer_img)
								};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, option);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setTitle(getString(R.string.seleccione_opcion_firmar_man_img));
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				Intent intent;
				switch(index){
				case 0:
					intent = new Intent(FileToVerifySignatureActivity.this, CaptureImgHandwrittenSignatureActivity.class);				
	    			intent.putExtra("FILE_TO_SIGN", selected.getAbsolutePath());
	    			Log.i("DEBUG",selected.getAbsolutePath());
	    			startActivity(intent);
				break;
				}
			}
		});
		return builder.create();
	}

}
