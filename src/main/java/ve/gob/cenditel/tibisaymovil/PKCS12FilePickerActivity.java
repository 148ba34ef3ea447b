/*
 * Browses external storage one folder at a time. FileListAdapter lists the current folder,
 * onItemClick either opens a folder (with a fresh adapter) or toggles the selected file, and the
 * accept button returns that file as a file Uri. The selected field is shared by the click
 * handlers and getView, which draws the radio buttons from it. After each change the adapter is
 * notified so the radios redraw. The accept zone is enabled only while a file is selected.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Explorador para escoger un archivo. Lista carpetas y los archivos cuyas extensiones vienen en
 * el extra EXTENSIONS (por omision .p12 y .pfx); aceptar devuelve RESULT_OK con el Uri del
 * archivo como data.
 */
public class PKCS12FilePickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String EXTENSIONS = "ve.gob.cenditel.android.Extensions";

    private FileListAdapter listAdapter;
    private TextView path;
    private LinearLayout accept;
    private File selected;
    /**
     * The extra replaces this whole array rather than adding to it. Entries are matched against
     * lowercased names, so they need to be lowercase themselves.
     */
    private String[] extensions = {".p12", ".pfx"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_file_browser);
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }
        if (getIntent().hasExtra(EXTENSIONS)) {
            extensions = getIntent().getStringArrayExtra(EXTENSIONS);
        }
        ((TextView) findViewById(R.id.pathstring)).setText(getString(R.string.pathstring) + ":   ");
        // path must be assigned before the first FileListAdapter is built, because the adapter's
        // constructor writes the current folder into it.
        path = (TextView) findViewById(R.id.path);
        ListView fileList = (ListView) findViewById(R.id.file_list);
        fileList.setOnItemClickListener(this);
        findViewById(R.id.button_clear_zone).setOnClickListener(this);
        accept = (LinearLayout) findViewById(R.id.button_accept_zone);
        accept.setOnClickListener(this);
        // Starts disabled, since nothing is selected yet; onItemClick and the clear button keep it
        // in step with selected.
        accept.setEnabled(false);
        fileList.setAdapter(listAdapter = new FileListAdapter(Environment.getExternalStorageDirectory()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File item = listAdapter.getItem(position);
        // Opening a folder does not reset selected, so a file picked in one folder stays selected
        // and can still be accepted after navigating elsewhere.
        if (item.isDirectory()) {
            ((ListView) parent).setAdapter(listAdapter = new FileListAdapter(item));
        } else {
            // Tocar el archivo escogido lo deselecciona.
            selected = item.equals(selected) ? null : item;
            accept.setEnabled(selected != null);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_clear_zone:
            selected = null;
            accept.setEnabled(false);
            listAdapter.notifyDataSetChanged();
            break;
        case R.id.button_accept_zone:
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(selected)));
            finish();
            break;
        default:
            break;
        }
    }

    private boolean accepted(File f) {
        // Lowercasing makes the match case-insensitive on the name side: "Firma.P12" becomes
        // "firma.p12" and matches ".p12".
        String name = f.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * La carpeta padre va primero, luego las carpetas y luego los archivos aceptados.
     */
    private class FileListAdapter extends BaseAdapter {
        private final ArrayList<File> directories = new ArrayList<File>();
        private final ArrayList<File> files = new ArrayList<File>();
        private final File cwd;

        private FileListAdapter(File dir) {
            cwd = dir;
            path.setText(dir.getAbsolutePath());
            // listFiles gives null for an unreadable folder, which leaves both lists empty apart
            // from the parent entry.
            File[] ls = dir.listFiles();
            if (ls != null) {
                for (File f : ls) {
                    if (FsUtils.isHiddenOrNotReadable(f)) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        directories.add(f);
                    } else if (accepted(f)) {
                        files.add(f);
                    }
                }
            }
            // Sorting happens before the parent is inserted, so the parent stays at position 0
            // instead of being sorted among the folders.
            Collections.sort(directories);
            Collections.sort(files);
            if (dir.getParentFile() != null) {
                // The filesystem root has no parent, so it gets no ".." row.
                directories.add(0, dir.getParentFile());
            }
        }

        public int getCount() {
            return directories.size() + files.size();
        }

        public File getItem(int position) {
            // Folders take the first positions and files follow. With 3 folders (parent included)
            // and 2 files, position 4 maps to files.get(4 - 3), the second file.
            return position < directories.size() ? directories.get(position) : files.get(position - directories.size());
        }

        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PKCS12FilePickerActivity.this).inflate(R.layout.file_to_verify_bdoc_signature_item, parent, false);
            }
            File file = getItem(position);
            RadioButton radio = (RadioButton) convertView.findViewById(R.id.file_radio);
            radio.setFocusable(false);
            // Folders keep their row layout but hide the radio, since they can only be opened, not
            // selected.
            radio.setVisibility(file.isDirectory() ? View.INVISIBLE : View.VISIBLE);
            radio.setChecked(file.equals(selected));
            ((ImageView) convertView.findViewById(R.id.type_image)).setImageResource(file.isDirectory() ? R.drawable.ic_carpeta : R.drawable.ic_archivo);
            // Only row 0, when it equals the current folder's parent, is labelled ".."; every
            // other row shows its own name.
            boolean isParent = position == 0 && file.equals(cwd.getParentFile());
            ((TextView) convertView.findViewById(R.id.filename_text)).setText(isParent ? ".." : file.getName());
            return convertView;
        }
    }
}
