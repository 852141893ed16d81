package com.bririvo.adapter;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters; subclasses build their views in getView through the delegate.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

    protected LayoutInflater layoutInflater;

    protected ViewBuilderDelegate<T> viewBuilderDelegate;

    /**
     * The caller's own list, not a copy: after changing it, call notifyDataSetChanged().
     */
    protected List<T> dataSetReference;

    public AbstractAdapter(LayoutInflater layoutInflater, ViewBuilderDelegate<T> viewBuilderDelegate) {
        this.layoutInflater = layoutInflater;
        this.viewBuilderDelegate = viewBuilderDelegate;
    }

    public void setDataSetReference(List<T> dataSetReference) {
        this.dataSetReference = dataSetReference;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSetReference == null ? 0 : dataSetReference.size();
    }

    @Override
    public T getItem(int position) {
        return dataSetReference.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
