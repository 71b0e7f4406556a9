package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.modelClasses.PdfItem;

import java.util.List;

/** The adapters of AlertDialogHelper's PDF list dialog. */
public abstract class PdfAdapters {

    /** One row per PDF, showing its name, in the order of the list (the dialog picks by position). */
    public static class PdfListAdapter extends ArrayAdapter<PdfItem> {
        public PdfListAdapter(Context context, List<PdfItem> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            row.setText(getItem(position).getName());
            return row;
        }
    }
}
