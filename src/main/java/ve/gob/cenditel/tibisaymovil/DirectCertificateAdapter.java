package ve.gob.cenditel.tibisaymovil;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * The class extend BaseAdapter, this allows having different layouts for each item.
 */
public class DirectCertificateAdapter extends BaseAdapter{

	private Context context;
	private final List<String> aliases;
	/*
	 * General store, where each time the getVIew is executed,
	 * The subject of the certificate it is retrieve. This list is not recreated, only the positions are replaced as it loads the subject
	 */
	private final List<String> subjects = new ArrayList<String>();
	private DirectKeyChain keyChain;

	/**
	 * Aliases are copied once here, so later keystore changes need a new adapter. subjects gets
	 * one null per alias so both lists share positions; null means not loaded yet.
	 */
	public DirectCertificateAdapter (DirectKeyChain keyChain,Context context) throws KeystoreException {

		this.context = context;
		aliases = Collections.list(keyChain.getAliases());
		subjects.addAll(Collections.nCopies(aliases.size(), null));
		this.keyChain = keyChain;
	}

	@Override
	public int getCount() {

		return aliases.size();
	}

	@Override
	public String getItem(int position) {

		return aliases.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cert_item, parent, false);
		}

		TextView aliasTextView = (TextView)convertView.findViewById(R.id.cert_item_alias);
		TextView subjectTextView = (TextView)convertView.findViewById(R.id.cert_item_subject);
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.cert_item_selected);		

		String alias = aliases.get(position);

		convertView.setTag(alias);
		aliasTextView.setText(alias);

		String subject = subjects.get(position); 
		// Loaded once in the background; the cached subject is reused when the row scrolls back
		// into view. The tag tells a late loader whether the row still shows its alias, and a
		// recycled row loses the old subject until its own arrives.
		subjectTextView.setTag(alias);
		if (subject == null) {
			subjectTextView.setText("");
			new CertLoader(position, subjectTextView, keyChain).execute();
		}
		else {
			subjectTextView.setText(subject);	
		}
		ListView lv = (ListView)parent;
		// Checked state comes from the ListView so recycled rows show the right box. parent must
		// be a ListView with a choice mode set, or getCheckedItemPositions() is null.
		checkBox.setChecked(lv.getCheckedItemPositions().get(position));
		return convertView;	
	}

	private class CertLoader extends AsyncTask<Void, Void, String>  {

		private final TextView subjectView;
		private final int adapterPosition;
		private DirectKeyChain keyChain;

		private CertLoader (int adapterPosition,TextView subjectView, DirectKeyChain keyChain) {

			this.adapterPosition = adapterPosition;
			this.subjectView = subjectView;
			this.keyChain = keyChain;
		}

		@Override
		protected String doInBackground(Void... params) {

			String alias = aliases.get(adapterPosition);
			String s = "";
			try {
				// Element 0 of a key entry's chain is that entry's own certificate. On failure the
				// subject stays an empty string.
				X509Certificate cert = keyChain.getCertificateChain(alias)[0];
				s = cert.getSubjectDN().getName();
			} catch (KeystoreException e) {
				//this cannot happen, because by constructor the aliases are getting without failures.
			}
			return s;
		}

		@Override
		protected void onPostExecute(String subjectString) {
			// onPostExecute runs on the UI thread, so subjects is only written from there.
			subjects.set(adapterPosition, subjectString);
			if (aliases.get(adapterPosition).equals(subjectView.getTag()))
				subjectView.setText(subjectString);
		}
	}
}
