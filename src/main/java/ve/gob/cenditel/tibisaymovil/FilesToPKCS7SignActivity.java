/*
 * Lets the user browse the device file system, tick the files to sign, and lead them through a
 * chain of screens. Ticking a file adds it to or removes it from the shared selected list, and
 * that list decides whether the accept button is enabled. Accept opens
 * FilesToPKCS7SignConfirmationActivity with request code 4; a confirmed result replaces the
 * selection and asks KeyChainStrategy to choose a private key alias. setAlias, given an alias,
 * stores it and starts CertValidatorActivity with request code 3. A successful result for 3 starts
 * SignActivity with the alias, the files as Uris and the embed-signature flag, then finishes. The
 * directory, selection and last result are saved across recreation.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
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
 *
 * This class is in charge of dealing with an instance of CustomKeyChain and
 * select files from local path.
 * 
 *
 */
public class FilesToPKCS7SignActivity extends KeyChainClientActivity
    implements AdapterView.OnItemClickListener, View.OnClickListener {

  /**
   * Replaced each time the user enters a directory, so it always lists the directory held in cwd.
   */
  private FileListAdapter listAdapter;
  private FileBrowserView viewHolder;

  /**
   * Activity-level selection that outlives directory changes, so files ticked in different folders
   * can be signed together.
   */
  private List<File> selected;
  /**
   * Set by setAlias and read again only when the certificate validation result arrives, to pass
   * the alias to SignActivity.
   */
  private String privateKeyAlias;

  /**
   * Assigned only by the FileListAdapter constructor; onCreate always builds an adapter, so it is
   * set before onSaveInstanceState reads it.
   */
  private File cwd;

  /**
   * Last values given to onActivityResult, kept as fields so onSaveInstanceState can store them.
   */
  private int requestCode;
  private int resultCode;
  private Intent data;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The custom title feature has to be requested before any content view is set, and
    // FileBrowserView sets one below, so this call comes first.
    boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    super.onCreate(savedInstanceState);

    // Must be built before any FileListAdapter, because the adapter constructor writes the path
    // labels through viewHolder.
    viewHolder = new FileBrowserView();

    // On recreation the saved paths are turned back into files and the browser reopens in the
    // saved directory rather than at the root.
    if (savedInstanceState != null) {
      this.selected = TypeUtils.convertToFileList(
          savedInstanceState.getStringArrayList("selected")
      );

      if (selected.size() > 0) {
        updateButton(viewHolder.accept, true);
      }

      this.cwd = new File(savedInstanceState.getString("cwd"));
      viewHolder.fileList.setAdapter(this.listAdapter = new FileListAdapter(cwd.getAbsolutePath()));

    } else {
      this.selected = new ArrayList<File>();
      viewHolder.fileList.setAdapter(this.listAdapter = new FileListAdapter());
    }

    // The button stays disabled unless something is selected; after a restore with files, it was
    // enabled just above, so isEnabled() returns true and that state is kept.
    boolean enabled = false;
    if(!this.selected.isEmpty())
    enabled = viewHolder.accept.isEnabled();
    updateButton(viewHolder.accept, enabled);

    updateButton(viewHolder.accept, enabled);
    if (customTitleSupported) {
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    }


    // Registers this activity with the key chain strategy used later to choose the private key
    // alias.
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
   * Enables or disables a single view and dims it: alpha 255 when enabled, 127 when disabled. For
   * a TextView, index 1 of the compound drawables is the top drawable, the only one that is
   * dimmed.
   */
  private void updateButton(View v, boolean enabled) {
    try {
      v.setEnabled(enabled);
      if (v instanceof TextView) {
        Drawable icon = ((TextView) v).getCompoundDrawables()[1];
        if (icon != null) {
          if (enabled) {
            icon.setAlpha(255);
          }
          else {
            icon.setAlpha(127);
          }
        }
      }
      if (v instanceof ImageView) {
        ImageView image = (ImageView) v;
        if (enabled) {
          image.setAlpha(255);
        }
        else {
          image.setAlpha(127);
        }
      }
    }
    catch (NullPointerException ignored) {}
  }


  /**
   * Applies the state to the layout and its direct children; getChildAt returns View, so each
   * child goes to the View overload and grandchildren are not visited.
   */
  private void updateButton(LinearLayout layout, boolean enabled) {
    try {
      layout.setEnabled(enabled);
      for (int i = 0; i < layout.getChildCount(); i++) {
        updateButton(layout.getChildAt(i), enabled);
      }
    }
    catch (NullPointerException ignored) {}
  }






  /**
   * Only rows of the file list are handled; the adapter decides whether the row opens a directory
   * or toggles a file.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (parent.getId() == R.id.file_list) {
      listAdapter.select((ListView) parent, position);
    }
  }


  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.button_clear_zone:
      // Clearing the selection needs a list refresh so every visible checkbox is redrawn
      // unchecked.
      selected.clear();
      listAdapter.notifyDataSetChanged();
      updateButton(viewHolder.accept, false);
      break;
    case R.id.button_accept_zone:
      // Below API 14 signing needs a keystore file in the app's private files directory; without
      // it the user gets a dialog instead of the confirmation screen.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
          !getFileStreamPath(".keystore").exists()){
        createNoKeyStoreDialog();
      }else{
        Intent intent = new Intent(this, FilesToPKCS7SignConfirmationActivity.class);
        intent.putStringArrayListExtra(
            IntentExtraField.FILES,
            TypeUtils.convertToStringArrayList(selected)
        );
        // Request code 4 marks the confirmation screen and is handled in onActivityResult.
        startActivityForResult(intent, 4);
      }
      break;
    default:
      break;
    }
  }


  /**
   * Creates the dialog reporting the missing keystore file
   */
  private void createNoKeyStoreDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Not cancelable, so only the OK button closes the dialog.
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
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

    Toast.makeText(this, "result", Toast.LENGTH_LONG).show();

    // Stored so onSaveInstanceState can write them; the embed flag for request 3 is read back from
    // this.data.
    this.requestCode = requestCode;
    this.resultCode = resultCode;
    this.data = data;
    Toast.makeText(FilesToPKCS7SignActivity.this, 
        "request_code="+this.requestCode+" result="+this.resultCode, Toast.LENGTH_LONG).show();
    // A cancelled request other than 2 or 4 reopens the confirmation list
    if(resultCode == RESULT_CANCELED && requestCode != 4 && requestCode != 2) {
      if(selected.size() > 0){
        Intent intent = new Intent(this, FilesToPKCS7SignConfirmationActivity.class);
        intent.putStringArrayListExtra(
            IntentExtraField.FILES,
            TypeUtils.convertToStringArrayList(selected)
            );
        startActivityForResult(intent, 4);    
      }
    }
    // Request 3 is the certificate validation screen and request 4 the confirmation screen.
    switch (requestCode) {
    case 3:
      if (resultCode == RESULT_OK) {
        Toast.makeText(FilesToPKCS7SignActivity.this, "aqui", Toast.LENGTH_LONG).show();
        // The embed flag comes from the validation result and defaults to false when the extra is
        // absent.
        boolean embedSignature = this.data.getBooleanExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, false);
        Intent intent = new Intent(FilesToPKCS7SignActivity.this, SignActivity.class);
        intent.putExtra(IntentExtraField.EMBED_SIGNATURE_IN_PDF, embedSignature);
        intent.putExtra(IntentExtraField.ALIAS, this.privateKeyAlias);
        // The files are sent as Uris built from the current selection, which was already narrowed
        // by the confirmation step.
        intent.putParcelableArrayListExtra(
          IntentExtraField.FILES,
          TypeUtils.convertToUriArrayList(selected)
        );
        startActivity(intent);
        finish();
      }
      break;
    case 4:
      if (resultCode == RESULT_OK) {
        // The selection is replaced by the files confirmed in the confirmation screen; for
        // example, three ticked files with one unticked there leave two here.
        selected.clear();
        List<String> paths = data.getStringArrayListExtra(
            IntentExtraField.FILES
            );
        for (String s : paths) {
          selected.add(new File(s));
        }
        // Redraws the checkboxes so files dropped during confirmation appear unticked.
        listAdapter.notifyDataSetChanged();
        // Moves on to alias selection only after a successful confirmation.
        KeyChainStrategy.getInstance().choosePrivateKeyAlias();
      }
      break;
    default:
      break;
    }
  }


  private void launchPasswordDialog(final Intent data) {
    final PasswordDialog dialog = new PasswordDialog(
        this,
        R.string.certificate_password,
        false
    );
    dialog.setAcceptListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          DirectKeyChain direct = DirectKeyChain.getInstance();
          int imported = direct.importCertificate(data.getData(), dialog.getPassword());
          String text = getResources().getQuantityString(
              R.plurals.number_imported_certificates,
              imported,
              imported
              );
          Toast toast = Toast.makeText(FilesToPKCS7SignActivity.this, text, Toast.LENGTH_LONG);
          toast.show();
          direct.saveKeystore();
          direct.refreshAdapter();
        }
        catch (IncorrectPasswordException e) {
          Toast toast = Toast
              .makeText(FilesToPKCS7SignActivity.this, R.string.incorrect_password, Toast.LENGTH_LONG);
          toast.show();
        }
        catch (Exception e) {
          Toast toast = Toast
              .makeText(FilesToPKCS7SignActivity.this, R.string.error_reading_p12, Toast.LENGTH_LONG);
          toast.show();
        }
        dialog.dismiss();
        requestCode = Integer.MIN_VALUE;
        resultCode = Integer.MIN_VALUE;
        FilesToPKCS7SignActivity.this.data = null;
      }
    });

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        FilesToPKCS7SignActivity.this.data = null;
        requestCode = Integer.MIN_VALUE;
        resultCode = Integer.MIN_VALUE;
      }
    });

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        FilesToPKCS7SignActivity.this.data = null;
        requestCode = Integer.MIN_VALUE;
        resultCode = Integer.MIN_VALUE;
      }
    });

    dialog.show();
  }



  /**
   * A null alias shows a message and closes this screen; otherwise the alias is kept for the
   * SignActivity step and sent on to certificate validation with request code 3.
   */
  public void setAlias(String alias) {
    if (alias == null) {
      Toast toast = Toast.makeText(CustomKeyChain.activity, "alias null", Toast.LENGTH_LONG);
      toast.show();
      finish();
    }
    else {
      this.privateKeyAlias = alias;
      Intent intent = new Intent(FilesToPKCS7SignActivity.this, CertValidatorActivity.class);
      intent.putExtra(IntentExtraField.ALIAS, alias);
      intent.putParcelableArrayListExtra(
        IntentExtraField.FILES,
        TypeUtils.convertToUriArrayList(selected)
      );
      startActivityForResult(intent,3);
    }
  }


  /**
   * Lists one directory with the subdirectories first and the files after them, and the parent
   * directory as the first entry when there is one. The parent stays first after sorting because
   * File sorts by path, and the parent's path is a prefix of every child's path: for cwd /mnt/x,
   * /mnt sorts before /mnt/x/a.
   */
  private class FileListAdapter extends BaseAdapter{

    private final ArrayList<File> directories;
    private final ArrayList<File> files;

    /**
     * With no location given, browsing starts at the file system root.
     */
    private FileListAdapter() {
      this("/");
    }

    private FileListAdapter(String location) {
      this(location, "");
    }

    /**
     * An empty filterMimeType means no filter; both shorter constructors pass an empty string.
     */
    private FileListAdapter(String location, String filterMimeType) {
      directories = new ArrayList<File>();
      files = new ArrayList<File>();

      String toPathText = getString(R.string.pathstring) + ":" + "   ";

      viewHolder.pathString.setText(toPathText);
      viewHolder.path.setText(location);

      // Moving to a new directory works by building a new adapter, and that also updates the
      // activity's cwd.
      FilesToPKCS7SignActivity.this.cwd = new File(location);
      File parent = FilesToPKCS7SignActivity.this.cwd.getParentFile();

      // At the root getParentFile() returns null, so no parent entry is added.
      if (parent != null) {
        directories.add(0, parent);
      }

      // listFiles() returns null for a directory that cannot be listed; the list then holds only
      // the parent entry.
      File[] ls = FilesToPKCS7SignActivity.this.cwd.listFiles();
      if (ls != null) {
        for (File f : ls) {
          // Hidden entries (names starting with a dot) and unreadable ones are left out.
          if (FsUtils.isHiddenOrNotReadable(f)) {
            continue;
          }
          if (f.isDirectory()) {
            directories.add(f);
          }
          else {
            final Uri selectedUri = Uri.fromFile(f);
            final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (filterMimeType.isEmpty() || filterMimeType == mimeType) {
              files.add(f);
            }
          }
        }
      }
      Collections.sort(directories);
      Collections.sort(files);
    }

    public int getCount() {
      return directories.size() + files.size();
    }

    /**
     * Positions below the directory count map to directories and the rest map to files; with 2
     * directories and 3 files, position 3 gives files.get(1).
     */
    public File getItem(int position) {
      return position < directories.size() ? directories.get(position)
          : files.get(position - directories.size());
    }

    public long getItemId(int position) {
      // The row id is derived from the File's hash code, which follows from its path.
      return getItem(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // A recycled row view is reused and a new one is inflated only when none is given.
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(FilesToPKCS7SignActivity.this);
        view = inflater.inflate(R.layout.files_to_pkcs7_sign_item, parent, false);
      }
      ImageView image = (ImageView) view.findViewById(R.id.type_image);
      TextView fileName = (TextView) view.findViewById(R.id.filename_text);
      TextView modified = (TextView) view.findViewById(R.id.filename_modified);
      File file = getItem(position);
      CheckBox check = (CheckBox) view.findViewById(R.id.file_check);
      // A focusable checkbox would take the row click, so it is made non-focusable and the click
      // reaches onItemClick.
      check.setFocusable(false);
      // Directories cannot be selected, so their checkbox is hidden. It is still cleared because a
      // recycled view may have been checked for a file.
      if (file.isDirectory()) {
        image.setImageResource(R.drawable.ic_carpeta);
        check.setVisibility(View.INVISIBLE);
        check.setChecked(false);
      }
      else {
        image.setImageResource(R.drawable.ic_archivo);
        check.setVisibility(View.VISIBLE);
        // The check state is read from selected on every bind rather than kept in the view, so
        // recycled rows show the right state.
        if (!selected.contains(file)){
          check.setChecked(false);
        }
        else{
          check.setChecked(true);
        }
      }

      // Row 0 is the parent entry except at the root, where there is no parent and row 0 is a real
      // directory that keeps its name.
      if (file.isDirectory() && position == 0 && !"/".equals(cwd.getAbsolutePath())) {
        fileName.setText("..");
      }
      else {
        fileName.setText(file.getName());
      }

      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

      Date date = new Date(file.lastModified());

      String dateString = getString(R.string.modified)+": ";
      // lastModified() returns 0 when the time is unknown, so a dash is shown in place of a date.
      if(file.lastModified() > 0)
    	  modified.setText(dateString+sdf.format(date));
      else
    	  modified.setText(dateString+"-");

      return view;
    }

    /**
     * A directory replaces the list's adapter to move into it. A file is toggled in the selection,
     * and accept stays enabled as long as at least one file remains selected.
     */
    public void select(ListView parent, int position) {
      File item = getItem(position);
      if (item.isDirectory()) {
        FilesToPKCS7SignActivity.this.listAdapter = new FileListAdapter(item.getAbsolutePath());
        parent.setAdapter(FilesToPKCS7SignActivity.this.listAdapter);
      }
      else {
        if (!selected.contains(item)){
          selected.add(item);
          updateButton(viewHolder.accept, true);
        }
        else{
          selected.remove(item);
          if(selected.isEmpty())
            updateButton(viewHolder.accept, false);
          else
            updateButton(viewHolder.accept, true);
        }
        notifyDataSetChanged();
      }
    }

  }


  /**
   * Binds the activity's layout: its constructor sets the content view and makes the activity the
   * listener for list clicks and both button zones.
   */
  private class FileBrowserView {

    public TextView path;
    public TextView pathString;
    public ListView fileList;
    public LinearLayout clear;
    public LinearLayout accept;

    public FileBrowserView() {
      setContentView(R.layout.activity_file_to_sign_handwritten_signature);
      this.path = (TextView) findViewById(R.id.path);
      this.pathString = (TextView) findViewById(R.id.pathstring);
      this.fileList = (ListView) findViewById(R.id.file_list);
      this.fileList.setOnItemClickListener(FilesToPKCS7SignActivity.this);
      this.fileList.setItemsCanFocus(true);
      this.clear = (LinearLayout) findViewById(R.id.button_clear_zone);
      this.clear.setOnClickListener(FilesToPKCS7SignActivity.this);
      this.accept = (LinearLayout) findViewById(R.id.button_accept_zone);
      this.accept.setOnClickListener(FilesToPKCS7SignActivity.this);
    }
  }




}
