package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class CertificateRepositoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 *Esta actividad administra el interfaz de la opción repositorio.
	 */
	
    /******************************************************
    *                    Atributos                       *
    ******************************************************/

	private int numChecks;
	
    /**
     * onActivityResult's parameters have the same names and shadow these fields, so the fields are
     * not assigned there. They are only set to Integer.MIN_VALUE when the password dialog closes.
     */
    protected int requestCode;
    protected int resultCode;
	
	public KeyChainView viewHolder;
		
	public DirectKeyChain keyChain;
		
	private boolean buttonsEnabled;
		
 
    /******************************************************
    *                     Eventos                        *
    ******************************************************/
 
	/** Inicializa los elementos de la interfaz, se asocia el layout que se usará en la
	 * actividad, se crean las instancias para trabajar con las vistas y se inicializa el  
	 * keyChain del certificado.
	 * @param savedInstanceState La última instancia de la actividad.
	 */ 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //mediante esta llamada se asocia la actividad con el layout que se usará.
        setContentView(R.layout.certificate_zone);
        
        LinearLayout certZone = (LinearLayout)findViewById(R.id.certificate_zone);
        viewHolder = new KeyChainView(this, certZone);
        
        prepareKeyChain();
        
        // numChecks still holds its default 0 here, so delete starts disabled.
        viewHolder.delete.setEnabled(numChecks > 0);
        
        buttonsEnabled = false;
        
	}
	
	/** Este método prepara la lista de alias que serán colocados en la vista para la selección.
	 * @return ninguno
	 */ 
	private void prepareKeyChain() {
		// The shared singleton is bound to this activity's list and to this activity before
		// aliases are loaded into it.
		keyChain = DirectKeyChain.getInstance();
		keyChain.setListView(viewHolder.aliases);
		keyChain.setMasterActivity(this);
		keyChain.setButtonsKeyStoreStatus(buttonsEnabled);        
        keyChain.choosePrivateKeyAlias();
	}

	/** Evento el cual obtiene el resultado de lanzar una actividad desde la actual en ejecución. 
	 * Específicamente en este caso el evento llama al método launchPasswordDialog luego de que el 
	 * usuario seleccione un archivo PKCS#12
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */ 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 matches the one passed to startActivityForResult for the PKCS#12 picker.
		// A cancelled pick returns no OK and opens no dialog.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			launchPasswordDialog(data);
		}
		
        if (resultCode == RESULT_OK) {
        	Log.d("CertificateRepositoryActivity: ", "onActivityResult -> RESULT_OK");
        }
	
	}
	
	/** Evento que maneja las acciones a realizar cuando se presiona un botón en la actividad.
	 * @param view La vista donde se ha producido un clic.
	 * @return ninguno
	 */ 
	@Override
	public void onClick(View view) {
		
		
		switch(view.getId()){
			
			//En caso de que se quiera instalar un certificado nuevo.
			case R.id.cert_chooser_install_button:
			{
				// Reads the flag from keyChain, not from the buttonsEnabled field. Only the value
				// passed in prepareKeyChain links the two.
				if (keyChain.isButtonsKeyStoreStatus() == true)	{				
					Intent importIntent = new Intent(this, PKCS12FilePickerActivity.class); 
					startActivityForResult(importIntent, 2);
				}else{
					Toast.makeText(this, R.string.no_access_to_keystore, Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			//En caso de que se quieran borrar los certificados seleccionados.
			case R.id.button_delete:
			{
				// With nothing checked a press does nothing, even if the button is enabled.
				if (numChecks > 0) 
					deleteSelectedCertificates();
				
				break;
			}
			
			//En caso de querer alternar entre los certificados.
			case R.id.button_open:
			{
                if (keyChain.isButtonsKeyStoreStatus() == true)	{				
            		keyChain.createKeystoreAndChoosePrivateKeyAlias();
				}else{
					Toast.makeText(this, R.string.no_access_to_keystore, Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			//En caso de que se decida cambiar la contraseña del repositorio de certificados.
			case R.id.change_password:
			{
                if (keyChain.isButtonsKeyStoreStatus() == true)	{				
            		changePassword();
				}else{
					Toast.makeText(this, R.string.no_access_to_keystore, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
	
	/** Evento que maneja las acciones a realizar cuando se cambia la contraseña del repositorio de certificados.
	 * @return ninguno
	 */ 
	public void changePassword() {
		
		final PasswordConfirmationDialog dialog = new PasswordConfirmationDialog(this, R.string.keystore_new_password);
		dialog.setAcceptListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String password = dialog.getPassword();
				// The dialog is closed before saving, so it is gone whether the save succeeds or
				// fails.
				dialog.dismiss();
				try {
					keyChain.saveKeystore(password);
					Toast.makeText(CertificateRepositoryActivity.this, R.string.password_change_success, Toast.LENGTH_LONG).show();
				} catch (OutOfSpaceError e) {
					Toast.makeText(CertificateRepositoryActivity.this, R.string.error_no_space, Toast.LENGTH_LONG).show();
                }catch (KeystoreException e){
					Toast.makeText(CertificateRepositoryActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();

                }
				
			}
		});
		dialog.show();
	}
	
	/** Evento que maneja la selección de un ítem de la lista.
	 * @param parent La vista donde se registró el evento.
	 * @param view La vista específica seleccionada.
	 * @param position La posición del ítem seleccionado en la lista.
     * @param id El id del ítem.

	 * @return ninguno
	 */ 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		updateCheckedNumber();
        updateButtons();
	}
	
	/** Actualiza el estado de los botones y el cambio de estado de los mismos.
	 * @return ninguno
     */ 
	private void updateButtons() {
        viewHolder.delete.setEnabled(numChecks > 0);
   
        // Index 1 of getCompoundDrawables() is the top drawable (left, top, right, bottom order).
        // Its alpha is 255 (opaque) when something is checked and 127 (about half) when nothing
        // is.
        Drawable icon = viewHolder.delete.getCompoundDrawables()[1];
        
        if (numChecks > 0) {
        	icon.setAlpha(255);
        }
        else {
        	icon.setAlpha(127);
        }
    }
	
	/** Actualiza el número de elementos seleccionados de la lista.
	 * @return ninguno
     */ 
	private void updateCheckedNumber() {
		SparseBooleanArray checkedPositions = viewHolder.aliases.getCheckedItemPositions();
		int checkedCount = 0;
		
        // Counts only true values, because unchecked positions can stay in the array as false
        // entries.
        for (int i = 0; i < checkedPositions.size(); ++i){
        	
        	if (checkedPositions.valueAt(i)) {
        		checkedCount++;
        	}
        }
         
        numChecks = checkedCount;
    }

	/** Este método borra los elementos seleccionados de la lista de alias de certificados.
	 * @return ninguno
     */ 
    private void deleteSelectedCertificates() {
    	SparseBooleanArray checkedPositions = viewHolder.aliases.getCheckedItemPositions();
    	int checkedIndex = -1;
    	
    	// The array can keep false entries for positions that were checked and then unchecked, so
    	// only true values are deleted. Its keys are list positions, not loop indexes.
    	for (int i = 0; i < checkedPositions.size(); ++i){
    		
    		if (checkedPositions.valueAt(i)) {
    			try{
    				checkedIndex = checkedPositions.keyAt(i);
    				keyChain.deleteCertificate((String) viewHolder.aliases.getItemAtPosition(checkedIndex));
    			}catch (KeystoreException e) {
                    Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                }
    		}
    	}
    	
    	try {
			// This runs only after the whole loop, so every position above still maps to the list
			// as it was before any deletion. Setting a new adapter clears the list's check states,
			// so the recount below gives 0 and disables delete.
			viewHolder.aliases.setAdapter(new DirectCertificateAdapter(keyChain, this));
		} catch (KeystoreException e) {
			e.printStackTrace();
		} 
    	
    	updateCheckedNumber();
        updateButtons();
        
        try{
           // The keystore is saved once, after all deletions. A failed save is told to the user.
           keyChain.saveKeystore();
        }
        catch ( KeystoreException e){
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
        catch (OutOfSpaceError e) {
            Toast.makeText(this, R.string.error_no_space, Toast.LENGTH_LONG).show();
        }
    	
    }
    
   
	/** Lanza el diálogo para solicitar la contraseña al usuario
	 * @return ninguno
     */ 
    private void launchPasswordDialog(Intent data) {
        final PasswordDialog dialog = new PasswordDialog(this, R.string.certificate_password, false);
		dialog.setAcceptListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
					DirectKeyChain direct = DirectKeyChain.getInstance();
					
					// The returned count picks the plural form and fills the message, e.g. 1 gives
					// the singular string and 3 the plural with "3".
					int imported = direct.importCertificate(data.getData(), dialog.getPassword());
					
					String certs = getResources().getQuantityString(R.plurals.number_imported_certificates, imported,
							imported);
					Toast.makeText(CertificateRepositoryActivity.this, certs, Toast.LENGTH_LONG).show();
					// Saving and refreshing happen only when the import succeeds. Any exception
					// skips both and shows a message instead.
					direct.saveKeystore();
					direct.refreshAdapter();

				} catch (IncorrectPasswordException e) {
					Toast toast = Toast.makeText(CertificateRepositoryActivity.this, R.string.incorrect_password, Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
					Toast toast = Toast.makeText(CertificateRepositoryActivity.this, R.string.error_reading_p12, Toast.LENGTH_LONG);
					toast.show();
				}

				// The dialog is dismissed in every outcome. That also triggers the dismiss
				// listener below, which resets the same fields again.
				dialog.dismiss();
				
				// The fields are reset on accept, dismiss and cancel, so every way out of the
				// dialog leaves them at Integer.MIN_VALUE.
				requestCode = Integer.MIN_VALUE;
           		resultCode = Integer.MIN_VALUE;
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialogInterface) {
				requestCode = Integer.MIN_VALUE;
		        resultCode = Integer.MIN_VALUE;
			}

		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				requestCode = Integer.MIN_VALUE;
	            resultCode = Integer.MIN_VALUE;
			}
		});
		
		
        dialog.show();
    }

	
    /******************************************************
    *                    Subclases                       *
    ******************************************************/
	
	
	/** Esta clase implementa algunos elementos importantes de la vista como los botones, la lista 
	 * y las propiedades asociadas a ellos.
     */ 
	private class KeyChainView {
		
		private Context context;
		
		public View generalView;
		public ViewGroup parent;
		public ListView aliases;
		public TextView install;
		public TextView delete;
		private TextView open;
		private TextView change;
		
		private LinearLayout tempLayout;
				
		/**Constructor de la clase.
		 * @param context El contexto de la aplicación
		 * @param parent La vista donde se agrega el contenido.
		 * @return ninguno
	     */ 
		public KeyChainView(Context context, ViewGroup parent) {
			this.context = context;
			this.parent = parent;
			tempLayout = new LinearLayout(context);
			tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Because attachToRoot is true, the returned view is tempLayout itself, and the
			// lookups below search inside it.
			generalView = inflater.inflate(R.layout.certificate_chooser, tempLayout, true);
		
			TextView description = (TextView)generalView.findViewById(R.id.cert_description);
			// The font file must exist under assets at this path. createFromAsset fails if it
			// cannot build the typeface.
			description.setTypeface(Typeface.createFromAsset(this.context.getAssets(),"fonts/Roboto-Medium.ttf"), Typeface.BOLD);

			
			aliases = (ListView)generalView.findViewById(R.id.cert_chooser); 
			aliases.setOnItemClickListener(CertificateRepositoryActivity.this);
			
			install = (TextView)generalView.findViewById(R.id.cert_chooser_install_button);
			install.setOnClickListener(CertificateRepositoryActivity.this);
			
			delete = (TextView)generalView.findViewById(R.id.button_delete);
			delete.setOnClickListener(CertificateRepositoryActivity.this);
			
			open = (TextView)generalView.findViewById(R.id.button_open);
			open.setOnClickListener(CertificateRepositoryActivity.this);
			
			change = (TextView)generalView.findViewById(R.id.change_password);
			change.setOnClickListener(CertificateRepositoryActivity.this);

			// The wrapper is added to the certificate zone only after all listeners are set.
			this.parent.addView(tempLayout);
		}
	}

	/******************************************************
	*                    Callbacks                       *
	******************************************************/
	
	/** Evento que maneja el clic en el botón de instalar y abre el selector de archivos PKCS#12
	 * @return ninguno
     */ 
	final View.OnClickListener mGlobal_OnClickListener = new View.OnClickListener()
    {
        public void onClick(final View v)
        {
            switch (v.getId())
            {
                case R.id.cert_chooser_install_button:
                
                     Toast.makeText(CertificateRepositoryActivity.this, "install", Toast.LENGTH_SHORT).show();
                     Intent i=new Intent(getBaseContext(),PKCS12FilePickerActivity.class);
                     startActivity(i);
                     break;
            }

        }
    };

}//fin de CertificateRepositoryActivity
