package com.ixtenix.vessel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

import java.util.ArrayList;

/**
 * Rows of the country picker: the country name, highlighted when the row is the selected one.
 * Padding rows (no name) stay blank.
 */
public class CountryItemAdapter extends ArrayAdapter<CountryItemModel> {

    CountryItemAdapter(ArrayList<CountryItemModel> data, Context context) {
        super(context, R.layout.country_row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_row_item, parent,
                    false);
        }
        // The picker measures row 0 before any data may exist, so a position past the end gives
        // an empty row.
        CountryItemModel model = position < getCount() ? getItem(position) : null;
        boolean selected = model != null && model.isSelected();

        TextView tvCountry = (TextView) convertView.findViewById(R.id.tvCountryRowText);
        tvCountry.setText(model == null || model.getCountryName() == null ? "" : model.getCountryName());
        tvCountry.setTextColor(getContext().getResources().getColor(selected
                ? R.color.vessel_selected_text : R.color.vessel_text));
        tvCountry.setBackgroundResource(selected ? R.drawable.vessel_row_selected : 0);
        Typeface font = Util.getDefaultFont(getContext());
        tvCountry.setTypeface(font, selected ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }
}
