/*
 * CursorAdapter that hands row creation and binding to a CursorViewBuilderDelegate. CursorAdapter
 * itself moves the cursor to the row's position before it calls newView or bindView, so the
 * delegate reads the current row.
 */
package com.bririvo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class SimpleCursorAdapter extends CursorAdapter {

    private CursorViewBuilderDelegate viewBuilderDelegate;

    public SimpleCursorAdapter(Context context, Cursor c, boolean autoRequery, CursorViewBuilderDelegate viewBuilderDelegate) {
        super(context, c, autoRequery);
        this.viewBuilderDelegate = viewBuilderDelegate;
    }

    public SimpleCursorAdapter(Context context, Cursor c, CursorViewBuilderDelegate viewBuilderDelegate) {
        // The shorter constructor passes autoRequery as true.
        this(context, c, true, viewBuilderDelegate);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return viewBuilderDelegate.newView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A null cursor skips binding, and the view keeps whatever content it showed before.
        if (cursor == null) {
            return;
        }

        viewBuilderDelegate.bindView(view, context, cursor);
    }

}
