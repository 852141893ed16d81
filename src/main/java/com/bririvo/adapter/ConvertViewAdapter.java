/*
 * List adapter that inflates an item view through the delegate only when the list offers no
 * recycled view, then binds that view to the item at the given position.
 */
package com.bririvo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ConvertViewAdapter<T> extends AbstractAdapter<T> {

    public ConvertViewAdapter(LayoutInflater layoutInflater, ViewBuilderDelegate<T> viewBuilderDelegate) {
        super(layoutInflater, viewBuilderDelegate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T e = dataSetReference.get(position);

        if (convertView == null) {
            convertView = viewBuilderDelegate.newView(layoutInflater, e);
        }

        // Binding runs on new and recycled views alike.
        viewBuilderDelegate.bindView(convertView, position, e);

        return convertView;
    }

}
