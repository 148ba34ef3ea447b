/*
 * Lets the user browse from the filesystem root, choose one PDF, then choose how to supply a
 * handwritten signature image for it. onCreate builds the views through FileBrowserView and a
 * FileListAdapter for "/" or for the saved directory. Each adapter constructor resets cwd and the
 * path labels. Directory taps swap in a new adapter, file taps toggle the shared selected field,
 * and updateButton enables or dims the accept zone. Accept opens a three-item dialog; its first
 * two items start the capture or the image-selection activity, passing the selected path as
 * "FILE_TO_SIGN".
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

public class FileToSignHandwrittenSignatureActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Has to be constructed before any adapter, which writes into its path labels.
     */
    private FileBrowserView viewHolder;
    private FileListAdapter listAdapter;
    /**
     * Directory shown now; reassigned by every FileListAdapter constructor.
     */
    private File cwd;
    /**
     * The chosen file or null; read by getView to check a radio and by the dialog to pass the path
     * on.
     */
    private File selected;
    /**
     * Only files whose extension maps to this MIME type are listed. It is not saved, so a restore
     * uses this value.
     */
    private String filterMImeType = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before FileBrowserView calls setContentView.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        viewHolder = new FileBrowserView();

        // A recreated activity reopens the saved directory and keeps the saved selection.
        if (savedInstanceState != null){
            if (savedInstanceState.getString("selected") != null){
                selected = new File( savedInstanceState.getString("selected") );
            }
            if (selected != null){
                updateButton(viewHolder.accept,true);
            }
            cwd = new File(savedInstanceState.getString("cwd"));
            listAdapter = new FileListAdapter( cwd.getAbsolutePath(), filterMImeType );
            viewHolder.fileList.setAdapter(listAdapter);
        } else {
            selected = null;
            // The no-argument adapter starts at "/" with the PDF filter.
            listAdapter = new FileListAdapter();
            viewHolder.fileList.setAdapter(listAdapter);
        }
        // With no selection this disables and dims the accept zone. After a restore it stays
        // enabled only if it already was.
        updateButton(viewHolder.accept, (selected != null) && viewHolder.accept.isEnabled() );
        
        if (customTitleSupported) {
            // The custom title layout is used only if the feature request was granted.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("intent", getIntent());
        // cwd is non-null here because every adapter constructor assigns it.
        outState.putString("cwd", cwd.getAbsolutePath());
        if (selected != null){
            outState.putString("selected", selected.getAbsolutePath());
        }
    }
    
    private class FileBrowserView {
        public TextView path;
        public TextView pathString;
        
        public ListView fileList;
        public LinearLayout clear;
        public LinearLayout accept;
        
        public FileBrowserView(){
            setContentView(R.layout.activity_file_to_sign_handwritten_signature);
            
            path = (TextView) findViewById(R.id.path);
            pathString = (TextView)findViewById(R.id.pathstring);
            
            fileList = (ListView)findViewById(R.id.file_list);
            fileList.setOnItemClickListener(FileToSignHandwrittenSignatureActivity.this);
            fileList.setItemsCanFocus(true);
            
            clear = (LinearLayout)findViewById(R.id.button_clear_zone);
            clear.setOnClickListener(FileToSignHandwrittenSignatureActivity.this);
            
            accept = (LinearLayout)findViewById(R.id.button_accept_zone);
            accept.setOnClickListener(FileToSignHandwrittenSignatureActivity.this);
        }
    }
    
    /**
     * Sets one view's enabled state and dims it: a TextView's top compound drawable (index 1) or
     * an ImageView goes to alpha 255 when enabled and 127 when not. A NullPointerException inside
     * is caught and ignored.
     */
    private void updateButton(View v, boolean enable){
        try {
            v.setEnabled(enable);
            if (v instanceof TextView){
                Drawable icon = ((TextView) v).getCompoundDrawables()[1];
                if (icon != null){
                    if (enable){
                        icon.setAlpha(255);
                    } else {
                        icon.setAlpha(127);
                    }
                }
            }
            if (v instanceof ImageView){
                ImageView image = (ImageView) v;
                if (enable){
                    image.setAlpha(255);
                } else {
                    image.setAlpha(127);
                }
            } 
        } catch (NullPointerException e) {
            // pass
        }    
    }
    
    /**
     * Sets the layout and each direct child to the same state, so the accept zone is drawn and
     * clicked as a unit.
     */
    private void updateButton(LinearLayout layout, boolean enable){
        try {
            layout.setEnabled(enable);
            for (int i=0; i < layout.getChildCount(); ++i){
                View child = layout.getChildAt(i);
                updateButton(child,enable);
            } 
        } catch (NullPointerException e) {
            // pass
        }    
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // Only clicks from the file list are forwarded to the adapter.
        if (parent.getId() == R.id.file_list){
            listAdapter.select((ListView) parent, position);
        }
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.button_clear_zone:
                // notifyDataSetChanged makes every radio redraw unchecked, and the accept zone is
                // disabled.
                selected = null;
                listAdapter.notifyDataSetChanged();
                updateButton(viewHolder.accept, false);
                break;
                
            case R.id.button_accept_zone:               
                // A new dialog is built on every accept press.
                AlertDialog image_dialog = selectImageOptionsDialog();
                image_dialog.show();
                    
                break;
                
            default:
                
                break;
        } 
        
    }
    
    /**
     * The three option strings form a simple list; the index tapped arrives as which in the
     * listener, in the same order.
     */
    public AlertDialog selectImageOptionsDialog() {
        
        String option[] = { 
                getString(R.string.firmar_man_capt_img),
                getString(R.string.firmar_man_exist_img),
                getString(R.string.firmar_man_prefer_img)
                };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.select_dialog_item, option);
        
        
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seleccione_opcion_firmar_man_img));
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the capture option and index 1 the stored-image option. Other indexes
                // start nothing.
                switch (which) {
                case 0: //Captura la imagen de la firma manuscrita usando el dispositivo
                    Intent captureImageActivity = new Intent(FileToSignHandwrittenSignatureActivity.this, CaptureImgHandwrittenSignatureActivity.class);
                    // The receiving activity gets the chosen file's absolute path under
                    // "FILE_TO_SIGN".
                    captureImageActivity.putExtra("FILE_TO_SIGN", selected.getAbsolutePath());
                    
                    Log.i("DEBUG", selected.getAbsolutePath());
                    
                    startActivity(captureImageActivity); 
                    break;
                case 1: //Permite seleccionar una imagen almacenada de la firma manuscrita
                    Intent imageSelectActivity = new Intent(FileToSignHandwrittenSignatureActivity.this, SelectImgHandwrittenSignatureActivity.class);
                    imageSelectActivity.putExtra("FILE_TO_SIGN", selected.getAbsolutePath());
                    startActivity(imageSelectActivity);
                    break;
                default: 
                    break;
                }
             }
        });

       AlertDialog dialog = builder.create();
       return dialog;
    }
    
    
    /**
     * Lists one directory: directories first, parent included when there is one, then files
     * matching the filter, each group sorted by path. Unlike a filter with a .bdoc or .cdoc
     * exception, only the MIME match counts.
     */
    private class FileListAdapter extends BaseAdapter {
        
        private final ArrayList<File> directories;
        private final ArrayList<File> files;
        
        /**
         * Starts at the root with the activity's filter.
         */
        private FileListAdapter(){
            this("/",filterMImeType);
        }
        
        /**
         * No MIME filter, so every visible file is listed.
         */
        private FileListAdapter(String dir){
            this(dir,"");
        }
        
        /**
         * Creating an adapter also rewrites the path labels and cwd.
         */
        private FileListAdapter(String dir, String filterMimeType){
            directories = new ArrayList<File>();
            files = new ArrayList<File>();
            
            String toPathText = getString(R.string.pathstring)+":   ";
            viewHolder.pathString.setText(toPathText);
            viewHolder.path.setText(dir);
            cwd = new File(dir);
            
            File parent =  cwd.getParentFile();
            // "/" has no parent, so no up entry there.
            if(parent != null){
                directories.add(0, parent);
            }
            File[] ls = cwd.listFiles();
            // A null listing, for an unreadable path or a non-directory, leaves the list with at
            // most the parent.
            if (ls != null){
            
                for (File f : ls){
                    if (! FsUtils.isHiddenOrNotReadable(f)) {
                        if (f.isDirectory()){
                            directories.add(f);
                        } else {
                            Uri myUri = Uri.fromFile(f);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(myUri.toString());
                            
                            String mtype = null;
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            // Unknown extensions map to null and never equal a non-empty filter.
                            mtype = mime.getMimeTypeFromExtension(extension); 
                       
                            // With "application/pdf": "a.pdf" is listed and "a.png" is not; an
                            // empty filter lists both.
                            if (filterMimeType.isEmpty() == true) {
                                files.add(f);
                            } else if (filterMimeType.equals(mtype)) {
                                files.add(f);
                            }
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
        public File getItem(int position) {
            // With 2 directories, position 2 returns the first file.
            if (position < directories.size()){
                return directories.get(position);
            } 
            return  files.get(position - directories.size());   
        }

        @Override
        public long getItemId(int position) {
            // The id derives from File.hashCode, which depends on the path.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row, otherwise inflates one without attaching it.
            if (convertView == null) { 
                LayoutInflater inflater = LayoutInflater.from(FileToSignHandwrittenSignatureActivity.this);
                convertView = inflater.inflate(R.layout.file_to_sign_handwritten_signature_item, parent, false);
            }
            
            ImageView image = (ImageView)convertView.findViewById(R.id.type_image);
            TextView fileName = (TextView)convertView.findViewById(R.id.filename_text);
            TextView modified = (TextView)convertView.findViewById(R.id.filename_modified);
            
            File file = getItem(position);
            
            RadioButton radio = (RadioButton)convertView.findViewById(R.id.file_radio);
            // Keeping the radio unfocusable lets the row click reach onItemClick.
            radio.setFocusable(false);
            
            if (file.isDirectory()){
                image.setImageResource(R.drawable.ic_carpeta);
                radio.setVisibility(View.INVISIBLE);
                radio.setChecked(false);
            } else {
                image.setImageResource(R.drawable.ic_archivo);
                radio.setVisibility(View.VISIBLE);
                // File.equals compares paths, so only the selected path's row is checked.
                if (selected != null && selected.equals(file)){
                    radio.setChecked(true);
                } else {
                    radio.setChecked(false);
                }
            }
            // A directory in the first position is shown as "..", except when listing the root.
            if (file.isDirectory() && position == 0 && ! "/".equals(cwd.getAbsolutePath())){
                fileName.setText("..");
            } else {
                fileName.setText(file.getName());
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date lastModDate = new Date(file.lastModified());
            String modifiedFile = getString(R.string.modified)+": ";
            // A lastModified of 0 means unknown, and the row shows "-".
            if (file.lastModified() > 0){
                modifiedFile += sdf.format(lastModDate);
                modified.setText(modifiedFile);
            } else {
                modifiedFile += "-";
                modified.setText(modifiedFile);
            }
            
            return convertView;
        }
        
        /**
         * A directory tap installs a new adapter for it, moving cwd. A file tap selects it, or
         * clears it if it was already selected, then updates the accept zone and redraws the rows.
         */
        public void select(ListView parent, int position){
            File item = getItem(position);
            if (item.isDirectory()){
                listAdapter = new FileListAdapter(item.getAbsolutePath(),filterMImeType);
                parent.setAdapter(listAdapter);
            } else {
                if (selected != null && selected.equals(item)){
                    selected = null;
                    updateButton(viewHolder.accept, false);
                } else {
                    selected  = item;
                    updateButton(viewHolder.accept, true);
                }
                notifyDataSetChanged();
            }
        }
    }
}
