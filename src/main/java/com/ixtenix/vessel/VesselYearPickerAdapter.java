/*
 * Renders each VesselYearPickerDataModel as a row inflated from age_row_item. It writes the year
 * text into the row's TextView with the shared default font, and reuses convertView when the
 * ListView supplies one.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

import java.util.ArrayList;

/**
 * Vessel Year Picker Adapter
 */
public class VesselYearPickerAdapter extends ArrayAdapter<VesselYearPickerDataModel> {

    VesselYearPickerAdapter(ArrayList<VesselYearPickerDataModel> data, Context context) {
        super(context, R.layout.age_row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VesselYearPickerDataModel dataModel = getItem(position);

        if (dataModel == null){
            // A missing item returns convertView unchanged, which can be null.
            return convertView;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.age_row_item, parent,
                    false);
        }

        //Set View values
        TextView tvAgeText = (TextView) convertView.findViewById(R.id.tvAgeRowText);
        tvAgeText.setText(dataModel.getYearText());
        // The font is set on every bind, so recycled rows also get it.
        tvAgeText.setTypeface(Util.getDefaultFont(getContext()));

        return convertView;
    }
}
