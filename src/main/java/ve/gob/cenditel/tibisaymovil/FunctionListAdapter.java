/*
 * Builds the rows of a menu list from an array of labels. Each row shows its label and gets an
 * icon chosen by comparing the label with string resources. A label that matches none of them
 * keeps whatever image the row layout has by default.
 */
package ve.gob.cenditel.tibisaymovil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FunctionListAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final String[] values;

	public FunctionListAdapter(Context context, String[] values) {
		super(context, R.layout.list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so no row can carry an
		// icon left over from another label.
		View rowView = inflater.inflate(R.layout.list_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textListMainMenu);
		textView.setText(values[position]);
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageListMainMenu);

		String subject = values[position];
		System.out.println(subject);

		// Matching is against resource strings read at run time, so a label matches only if it
		// equals that resource in the current locale. For example, a label equal to the firmar
		// string gets ic_pluma.
		if (subject.equals(context.getString(R.string.firmar)))
			imageView.setImageResource(R.drawable.ic_pluma);
		else if (subject.equals(context.getString(R.string.verificar)))
			imageView.setImageResource(R.drawable.ic_verify);
		else if (subject.equals(context.getString(R.string.cifrar)))
			imageView.setImageResource(R.drawable.ic_secure);
		else if (subject.equals(context.getString(R.string.descifrar)))
			imageView.setImageResource(R.drawable.ic_not_secure);
		else if (subject.equals(context.getString(R.string.compartir)))
			imageView.setImageResource(R.drawable.ic_share);
		else if (subject.equals(context.getString(R.string.certificados)))
			imageView.setImageResource(R.drawable.ic_management);
		else if (subject.equals(context.getString(R.string.preferencias)))
			imageView.setImageResource(R.drawable.ic_preferences);
		
		return rowView;
	}
}
