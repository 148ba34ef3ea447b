/*
 * Shows the file paths passed in the FILES extra with every row checked and lets the user uncheck
 * some. Next returns the still-checked paths with RESULT_OK. Back finishes without setting a
 * result, so the caller gets RESULT_CANCELED. Next is disabled while no row is checked and does
 * nothing if pressed then.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the user the previously selected files
 * to validate and sign
 *
 */
public class FilesToPDFSignConfirmationActivity extends Activity implements OnClickListener,
		OnItemClickListener {
    private LinearLayout next;
    private LinearLayout back;
    
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    /**
     * Paths from the intent that back the adapter; a row's position maps to an index here.
     */
    private List<String> uris;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Requested before setContentView, which Android requires for window features.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.confirmationlist);
        
        if (customTitleSupported) {
			getWindow()
					.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
        
		this.next = (LinearLayout) this.findViewById(R.id.button_next_zone);
	    this.next.setOnClickListener(this);
	    
	    this.back = (LinearLayout) this.findViewById(R.id.button_back_zone);
	    this.back.setOnClickListener(this);
	    
	    Intent intent = this.getIntent();
	    uris = intent.getStringArrayListExtra(IntentExtraField.FILES);
	    listAdapter = new ArrayAdapter<String>(this, R.layout.confirmation_item, uris);
	    listView = (ListView) this.findViewById(R.id.confirmation_list);
	    
	    listView.setAdapter(listAdapter);
	    listView.setOnItemClickListener(this);
	    listAdapter.notifyDataSetChanged();
	    
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);			
		}

    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Runs on every start, so every row is checked again, and next enabled, when the screen
    	// returns to the foreground.
    	for(int i = 0; i < listView.getCount(); i++) {
    		listView.setItemChecked(i, true);
    	}
    	next.setEnabled(true);
    }
    
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_back_zone:
				this.finish();
			break;
			case R.id.button_next_zone:
				Intent intent=new Intent();
				// The sparse array can hold false entries for rows that were unchecked, so each
				// value is tested and keyAt gives the row position.
				SparseBooleanArray sparse = listView.getCheckedItemPositions();
				ArrayList<String> sublist = new ArrayList<String>();
				for(int i = 0; i < sparse.size(); i++) {
					if(sparse.valueAt(i) == true) {
						sublist.add(listAdapter.getItem(sparse.keyAt(i)));
					}
				}
				// With nothing checked the screen stays open and no result is set.
				if(sublist.size() > 0) {
					intent.putStringArrayListExtra(IntentExtraField.FILES, sublist);
					this.setResult(Activity.RESULT_OK, intent);
					this.finish();
				}
			break;
			default:
			break;
		}
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Enables Next as soon as any checked entry is found and disables it when none is, which
		// keeps onClick from being reached with an empty selection.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		boolean found = false; 
		for(int i = 0; i < checked.size() && !found; i++) {
			if(checked.valueAt(i)) {
				found = true;
			}
		}
			
		if(!found) {
			next.setEnabled(false);
		} else {
			next.setEnabled(true);
		}
	}
}
