/*
 * Shows each Contact as a row with its user name, a right-hand check drawable that follows the
 * contact's checked flag, and its email on a second line only when the email differs from the
 * name.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Contact;

public class ImportAdapter extends ArrayAdapter<Contact> {

    public ImportAdapter(Context context) {
        super(context, R.layout.list_item_import);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused without reinflating, so the text, the drawable and the second
        // line's visibility below must be set for every item to replace the previous contact's
        // state.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_import, parent, false);
        }

        Contact contact = getItem(position);

        TextView tvText = (TextView) v.findViewById(R.id.tvText);
        tvText.setText(contact.getUserName());
        if (contact.getIsChecked())
            tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_checked, 0);
        else
            tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_unchecked, 0);

        TextView tvSubText = (TextView) v.findViewById(R.id.tvSubText);
        // compareTo returns 0 only for identical strings, so an email equal to the user name hides
        // the second line and leaves the row with one line.
        if (contact.getEmail().compareTo(contact.getUserName())!=0) {
            tvSubText.setText(contact.getEmail());
            tvSubText.setVisibility(View.VISIBLE);
        }
        else
            tvSubText.setVisibility(View.GONE);
        return v;
    }

}
