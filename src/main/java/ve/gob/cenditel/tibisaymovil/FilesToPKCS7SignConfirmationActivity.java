/*
 * Shows the file paths given in the FILES extra as a checkable list so the user can confirm which
 * ones to sign. Next returns the checked paths with RESULT_OK, while Back finishes without setting
 * a result, so the caller receives RESULT_CANCELED. The Next button is enabled whenever at least
 * one row is checked.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class shows the selected files so the user can confirm
 * which of them will be signed.
 * 
 *
 */
public class FilesToPKCS7SignConfirmationActivity extends Activity
    implements View.OnClickListener,
               AdapterView.OnItemClickListener {

  private ListView listView;
  private List<String> uris;
  private ArrayAdapter<String> listAdapter;

  private LinearLayout next;
  private LinearLayout back;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Called after super.onCreate but before setContentView, since the feature must be requested
    // before content is added.
    boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    this.setContentView(R.layout.confirmationlist);
    if (customTitleSupported) {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    }

    next = (LinearLayout) this.findViewById(R.id.button_next_zone);
    next.setOnClickListener(this);

    back = (LinearLayout) this.findViewById(R.id.button_back_zone);
    back.setOnClickListener(this);

    this.uris = getIntent().getStringArrayListExtra(IntentExtraField.FILES);
    // The adapter is backed by the path list from the intent, so each row position matches an
    // index in that list.
    this.listAdapter = new ArrayAdapter<String>(
        this,
        R.layout.confirmation_item,
        this.uris
    );

    listView = (ListView) this.findViewById(R.id.confirmation_list);
    listView.setAdapter(this.listAdapter);
    listView.setOnItemClickListener(this);
    this.listAdapter.notifyDataSetChanged();

    if (customTitleSupported) {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    // Every row is checked again each time the screen starts, which undoes unchecks made before
    // leaving it, and next is enabled again to match.
    for (int i = 0; i < listView.getCount(); i++) {
      listView.setItemChecked(i, true);
    }
    next.setEnabled(true);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.button_back_zone:
      this.finish();
      break;
    case R.id.button_next_zone:
      Intent intent = new Intent();
      // The sparse array may also hold positions that were unchecked, with a false value, so each
      // value is tested before its path is added; for example, with row 1 of three unchecked, rows
      // 0 and 2 are returned.
      SparseBooleanArray sparse = listView.getCheckedItemPositions();
      ArrayList<String> sublist = new ArrayList<String>();
      for (int i = 0; i < sparse.size(); i++) {
        if (sparse.valueAt(i)) {
          sublist.add(listAdapter.getItem(sparse.keyAt(i)));
        }
      }
      // With nothing checked, Next does nothing and the screen stays open.
      if (sublist.size() > 0) {
        intent.putStringArrayListExtra(IntentExtraField.FILES, sublist);
        setResult(RESULT_OK, intent);
        this.finish();
      }
      break;
    default:
      break;
    }
  }


  /**
   * Runs after the row's check state has changed and enables Next only if some row is still
   * checked.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    boolean found = false;
    SparseBooleanArray checked = listView.getCheckedItemPositions();
    for (int i = 0; i < checked.size() && !found; i++) {
      if (checked.valueAt(i)) {
        found = true;
        break;
      }
    }
    if (!found) {
      next.setEnabled(false);
    }
    else {
      next.setEnabled(true);
    }
  }


}
