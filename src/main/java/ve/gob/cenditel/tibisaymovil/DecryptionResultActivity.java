package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DecryptionResultActivity extends Activity {

	// Visibles
	private LinearLayout button_share;
	private LinearLayout button_finish;

	private String fileToDecrypt;
	private String decryptedFile;
	private String pathFileSigned;
	private String recipient;

	/**
	 * The extras must include fileToDecrypt and decryptedFile; if the intent has no extras,
	 * getExtras() returns null and onCreate fails.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		this.fileToDecrypt = getIntent().getExtras().getString("fileToDecrypt");
		this.decryptedFile = getIntent().getExtras().getString("decryptedFile");

		// requestWindowFeature has to come before setContentView, or the custom title cannot be
		// applied.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decryption_result);

		if (customTitleSupported) {
			// Only set when supported; otherwise the default title bar stays.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}

		TextView archivo_original_aux = (TextView)findViewById(R.id.archivo_original_a_descifrar);		
		TextView archivo_descifrado_aux = (TextView)findViewById(R.id.archivo_descifrado);
		
		archivo_original_aux.setText(fileToDecrypt);
		archivo_descifrado_aux.setText(decryptedFile);
		
		//Si presiona el archivo descifrado se abre con la aplicacion que elija el usuario
		LinearLayout layoutDecryptedFileAndArror = (LinearLayout)findViewById(R.id.layout_decrypted_file_and_arrow);		
		View.OnClickListener decryptedFileListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				openIt(decryptedFile,getMimeType(decryptedFile));
			}
		};
		
		layoutDecryptedFileAndArror.setOnClickListener(decryptedFileListener);
		
		// Button compartir
		button_share = (LinearLayout) findViewById(R.id.button_remove_certificate_zone);

		// Button finalizar
		button_finish = (LinearLayout) findViewById(R.id.button_add_certificate_zone);
		
		button_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent oIntent = new Intent(DecryptionResultActivity.this,TibisayMovilActivity.class);
				oIntent.setAction(Intent.ACTION_VIEW); 
				// CLEAR_TOP returns to an existing TibisayMovilActivity and closes everything
				// above it; finish also removes this screen.
				oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(oIntent); 
				finish();		
				}
			});
		

		button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareIt();
			}
		});

	}
	
	/**
	 * Compartir el archivo
	 */
	private void shareIt() {		
	    Intent shareIntent = new Intent();
	    // Agrego para compartir
	    shareIntent.setAction(Intent.ACTION_SEND);
	    File file = new File( this.decryptedFile);
	    Uri uri = Uri.fromFile( file );
	    Log.i("DEBUG", file.getPath());
	    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    shareIntent.setType("application/*");
	    startActivity(Intent.createChooser(shareIntent,
	        getResources().getText(R.string.share_it_using)));
	}
	
	//No es necesario un switch que defina los tipos de archivos, se confrontan con la el metodo 
	//de la API de libreria getSingleton()
	public static String getMimeType(String url) {
		//Extraer la extension del archivo
		int dot = url.lastIndexOf(".");
		if (dot < 0) {
			return null;
		}
		// Passing only the extension keeps spaces or other characters earlier in the path from
		// making getFileExtensionFromUrl return an empty string.
		String extension = url.substring(dot);
		
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(extension);
		
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		return mimeType;
	}

	/**
	 * mimetype may be null, and then the chooser is not narrowed by type.
	 */
	private void openIt(String decryptedFile,String mimetype) {		
	    Intent shareIntent = new Intent();
	    shareIntent.setAction(Intent.ACTION_VIEW);
	    File file = new File( decryptedFile);
	    Uri uri = Uri.fromFile( file );
	    Log.i("DEBUG", file.getPath());
	    shareIntent.setDataAndType(uri, mimetype);
	    startActivity(Intent.createChooser(shareIntent,
	        getResources().getText(R.string.open_it_using)));
	}

	// Visualiza un dialogo con titulo y mensaje dado
	public void showDialog(String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle(title);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						Toast.makeText(getApplicationContext(),"User clicked OK button", Toast.LENGTH_LONG).show();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
