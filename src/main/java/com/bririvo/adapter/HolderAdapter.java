/*
 * List adapter that tags each newly built item view with a holder and, when a view is recycled,
 * lets the delegate release it before binding it to the item at the new position.
 */
package com.bririvo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HolderAdapter<T> extends AbstractAdapter<T> {

    public HolderAdapter(LayoutInflater layoutInflater, ViewBuilderDelegate<T> viewBuilderDelegate) {
        super(layoutInflater, viewBuilderDelegate);
    }

    private static class ViewHolder {
        public View view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        T e = getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = viewBuilderDelegate.newView(layoutInflater, e);
            // The holder wraps the same view, so holder.view equals convertView in both branches.
            holder.view = convertView;
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();

            // releaseView receives the item about to be bound, not the one the view showed before.
            viewBuilderDelegate.releaseView(convertView, e);
        }

        viewBuilderDelegate.bindView(holder.view, position, e);

        return convertView;
    }
}
