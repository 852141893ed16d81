/*
 * Item view callbacks: create a view for the data, bind it at a position, release it.
 */
package com.bririvo.adapter;

import android.view.LayoutInflater;
import android.view.View;

public interface ViewBuilderDelegate<T> {

    View newView(LayoutInflater layoutInflater, T data);

    void bindView(View view, int position, T data);

    void releaseView(View view, T data);
}
