package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main menu screen. Each list row opens a signing, verifying, encrypting, decrypting, sharing,
 * certificate or preferences flow, either directly or through an option dialog.
 */
public class TibisayMovilActivity extends Activity 
{
	public DirectKeyChain keyChain;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This request must come before setContentView, because Android rejects window features
        // requested after the content is set. The result decides below whether the custom title
        // bar can be installed.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.activity_main);
        
        if(customTitleSupported)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        
        //Buscar listView desde la interfaz grafica mediante id----------------------------------------------------------------------
        ListView listViewFunctions = (ListView)findViewById(R.id.listViewFunctions);
        
        //Agregamos elementos de la lista principal (textos)------------------------------------------------------------------------------
        String[] values = 
        {
        	getString(R.string.firmar),
          	getString(R.string.verificar),
          	getString(R.string.cifrar),
        	getString(R.string.descifrar),
        	getString(R.string.compartir),
        	getString(R.string.certificados),
        	getString(R.string.preferencias),
        };
        
        //Creamos adaptador para la lista, instaciamos-----------------------------------------------------------------------------------
        FunctionListAdapter adapter = new FunctionListAdapter(this, values);
        
        //Establecemos el adaptador para la list view------------------------------------------------------------------------------------
        listViewFunctions.setAdapter(adapter);
        
        // The option dialogs are built once per onCreate and are only shown on click. They are
        // final so the anonymous listener below can capture them.
        final AlertDialog sign_dialog = makeSignatureOptionsDialog();
        final AlertDialog share_dialog = makeShareOptionsDialog();
        final AlertDialog certificate_dialog = makeCertificateOptionsDialog();
        
        //Implementar escucha de eventos con la finalidad de darle dinamismo a la list view-------------------------------------------------
        listViewFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Rows are matched by their displayed text against the same string resources that
            	// fill the list, so the menu labels must stay distinct. The checks are separate
            	// ifs, so two equal labels would fire both actions.
            	String textItemSelected;
            	Context context = getApplicationContext();
            	int duration = Toast.LENGTH_SHORT;
            	
            	//Acceder al elemento seleccionado-----------------------------------------------------------------------------------------
            	TextView singleRow = (TextView)view
                                                .findViewById(
                                                		R.id.textListMainMenu);
            	
            	//Obtenemos el texto del elemento seleccionado-----------------------------------------------------------------------------
            	textItemSelected = singleRow.getText().toString();
            	
            	//acciones a ejecutar al seleccionar un elemento de la lista------------------------------------------------------------------
            	if(textItemSelected.equals(getString(R.string.firmar))) 
            	{
            		sign_dialog.show();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.verificar)))
            	{
            		CharSequence text = "VERIFICAR";
            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            		verifyBDOCSignedFile();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.cifrar)))
            	{
            		CharSequence text = "CIFRAR";
            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            		encryptFile();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.descifrar)))
            	{
            		CharSequence text = "DESCIFRAR";
            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            		decryptFile();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.certificados)))
            	{
            		CharSequence text = "Gestionar repositorio";
            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            		certificate_dialog.show();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.compartir)))
            	{
            		CharSequence text = "Compartir Archivo";
            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            		share_dialog.show();
            	}
            	
            	if(textItemSelected.equals(getString(R.string.preferencias)))
            	{
            		preferences();
            	}
            }	
        });   
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * This is reached only from the certificate dialog on API levels below 14.
     */
    private void managePersonalCertificates()
    {
    	Intent i = new Intent(this, CertificateRepositoryActivity.class);
        startActivity(i);
    }
    
    private void fileToSignHandwrittenSignature()
    {
    	Intent i = new Intent(this, FileToSignHandwrittenSignatureActivity.class);
        startActivity(i);
    }
    
    private void filesToPKCS7Sign()
    {
    	Intent i = new Intent(this, FilesToPKCS7SignActivity.class);
        startActivity(i);
    }
    
    private void filesToPDFSign()
    {
    	Intent i = new Intent(this, FilesToPDFSignActivity.class);
        startActivity(i);
    }
    
    private void verifyBDOCSignedFile()
    {
    	Intent i = new Intent(this, FileToVerifySignatureActivity.class);
        startActivity(i);
    }
    
    /**
     * The value sent under the "path" extra is one of the category names chosen in the share
     * dialog, not a file path.
     */
    private void shareFile(String path)
	{
		Intent i = new Intent(this, FileToShareActivity.class);
		i.putExtra("path", path);
		startActivity(i);
	}
    
    private void encryptFile()
    {
    	Intent i = new Intent(this, FileToEncryptActivity.class);
        startActivity(i);
    }
    
    private void decryptFile()
    {
    	Intent i = new Intent(this, FileToDecryptActivity.class);
        startActivity(i);
    }
    
    private void manageRecipientCertificates()
    {
    	Intent i = new Intent(this, EncryptionCertificatesActivity.class);
        startActivity(i);
    }
    
    /**
     * Option order matters: the listener maps the clicked index to an action, so reordering this
     * array requires reordering the cases.
     */
    public AlertDialog makeSignatureOptionsDialog()
	{
        //Creamos Array de String con las opciones a mostrar
        String [] option = 
        {
        	getString(R.string.firmar_man_pdf),
        	getString(R.string.firmar_elec_pdf),
        	getString(R.string.firmar_pkcs7)
        };
        
        //objeto equivalente al adapter de ListAdapter
        ArrayAdapter <String> adapter = new ArrayAdapter <String> (TibisayMovilActivity.this, android.R.layout.select_dialog_item, option);
        
        //Construimos un builder para el dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(TibisayMovilActivity.this);		
		builder.setTitle(getString(R.string.seleccione_opcion));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{		
				
			//Escucha de eventos del dialog
			public void onClick(DialogInterface dialog, int which) 
			{
				// which is the index of the clicked option: 0 handwritten PDF signature, 1
				// electronic PDF signature, 2 PKCS7 signature.
				switch(which)
				{
					case 0:
					{
						Log.i("DEBUG", "antes de activity call");
						fileToSignHandwrittenSignature();
						//Accion a ejecutar luego de seleccionar determinada opcion
						break;
					}
					case 1:
					{
						//Accion a ejecutar luego de seleccionar determinada opcion
						filesToPDFSign();
						break;
					}
					case 2:
					{
						//Accion a ejecutar luego de seleccionar determinada opcion
						filesToPKCS7Sign();
						break;
					}
				}
			}
		});	
		return builder.create();
	}
    
    private void preferences()
    {
    	Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }
    
    public AlertDialog makeShareOptionsDialog()
	{
        //Creamos Array de String con las opciones a mostrar
        String [] option = 
        {
				getString(R.string.share_pdf_signed),
				getString(R.string.share_bdoc_downloaded),
				getString(R.string.share_extracted_file_from_bdoc),
				getString(R.string.share_encrypted)
        };

        //objeto equivalente al adapter de ListAdapter
        ArrayAdapter <String> adapter = new ArrayAdapter <String> (TibisayMovilActivity.this, android.R.layout.select_dialog_item, option);
        
        //Construimos un builder para el dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(TibisayMovilActivity.this);		
		builder.setTitle(getString(R.string.seleccione_opcion));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{		
				
			//Escucha de eventos del dialog
			public void onClick(DialogInterface dialog, int which) 
			{
				// Each index forwards a fixed category name: 0 signed PDF, 1 downloaded BDOC, 2
				// file extracted from a BDOC, 3 encrypted file.
				switch(which)
				{
					case 0:
					{
						Log.i("DEBUG", "antes de activity call");
						shareFile("archivoFirmado");
						//Accion a ejecutar luego de seleccionar determinada opcion
						break;
					}
					case 1:
					{
						//Accion a ejecutar luego de seleccionar determinada opcion
						shareFile("bdocDescargado");
						break;
					}
					case 2:
					{
						//Accion a ejecutar luego de seleccionar determinada opcion
						shareFile("extraidoDeBdoc");
						break;
					}
					case 3:
					{
						//Accion a ejecutar luego de seleccionar determinada opcion
						shareFile("cifrado");
						break;
					}
				}
			}
		});	
		return builder.create();
	}
    
    /**
     * The option list depends on the API level, so index 0 means a different action on each side.
     * The listener repeats the same check to pick the matching table.
     */
    public AlertDialog makeCertificateOptionsDialog()
	{
    	String [] option;
    	
    	// Below API 14 the personal certificate repository is offered too. From 14 on, only
    	// recipient certificates for encryption are listed.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    	{
    		//Creamos Array de String con las opciones a mostrar
            option = new String [] 
            {
            	getString(R.string.manage_personal_certificates),
            	getString(R.string.manage_certificates_for_encryption)
            };
    	}
    	else 
    	{
    		//Creamos Array de String con las opciones a mostrar
            option = new String [] 
            {
            	getString(R.string.manage_certificates_for_encryption)
            };
    	}
        
        //objeto equivalente al adapter de ListAdapter
        ArrayAdapter <String> adapter = new ArrayAdapter <String> (TibisayMovilActivity.this, android.R.layout.select_dialog_item, option);
        
        //Construimos un builder para el dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(TibisayMovilActivity.this);		
		builder.setTitle(getString(R.string.seleccione_opcion));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{		
				
			//Escucha de eventos del dialog
			public void onClick(DialogInterface dialog, int which) 
			{
				// This must use the same threshold as the array above, or a click would open the
				// wrong screen.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				{
					switch(which)
					{
						case 0:
						{
							//Accion a ejecutar: Administrar certificados personales
							managePersonalCertificates();
							break;
						}
						case 1:
						{
							//Accion a ejecutar: Administrar certificados destinatario
							manageRecipientCertificates();
							break;
						}
					}
				}
				else
				{
					switch(which)
					{
						case 0:
						{
							//Accion a ejecutar: Administrar certificados destinatario
							manageRecipientCertificates(); 
							break;
						}
					}
				}
			}
		});	
		return builder.create();
	}

}
