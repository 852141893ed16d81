/*
 * Puts each adapter type behind a real ListView and checks which delegate calls it makes while
 * views are created and reused. The two list adapters share one loop and the same data checks, and
 * differ only in the call log they record. The cursor adapter gets its rows and ids from a
 * MatrixCursor and binds them through a CursorViewBuilderDelegate.
 */
package com.bririvo.adapter;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ConvertViewAdapter, HolderAdapter and SimpleCursorAdapter feed a ListView through their delegates. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /** Rows of TextViews; keeps the delegate calls. */
    static class Rows implements ViewBuilderDelegate<String> {
        /**
         * Records every delegate call in order, so the test can compare the create, bind and
         * release sequence.
         */
        final List<String> calls = new ArrayList<>();
        public View newView(LayoutInflater inflater, String data) { calls.add("new " + data); return new TextView(inflater.getContext()); }
        public void bindView(View view, int position, String data) { calls.add("bind " + position); ((TextView) view).setText(data); }
        public void releaseView(View view, String data) { calls.add("release " + data); }
    }

    /**
     * Reads a row's text; it assumes the view is a TextView, as Rows and the cursor delegate
     * create.
     */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test public void adaptersFeedAList() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(screen);
        ListView list = new ListView(screen);
        // Runs the same checks for ConvertViewAdapter first and HolderAdapter second.
        for (boolean holder : new boolean[] {false, true}) {
            Rows rows = new Rows();
            AbstractAdapter<String> adapter = holder ? new HolderAdapter<>(inflater, rows) : new ConvertViewAdapter<>(inflater, rows);
            List<String> data = new ArrayList<>(Arrays.asList("甲", "乙"));
            adapter.setDataSetReference(data);
            list.setAdapter(adapter);
            // With no view to reuse, the adapter calls newView and then bindView for position 0.
            View first = adapter.getView(0, null, list);
            View recycled = adapter.getView(1, first, list);
            // Passing the first row back as the view to reuse must return that same view, now
            // bound to position 1.
            assertSame(first, recycled);
            assertEquals("乙", text(recycled));
            // Both adapters bind again without creating a new view; HolderAdapter also calls
            // releaseView, with the new position's data, before binding.
            assertEquals(holder ? "[new 甲, bind 0, release 乙, bind 1]" : "[new 甲, bind 0, bind 1]", rows.calls.toString());
            data.add("丙");
            // The adapter keeps the list it was given, so adding to it and notifying shows a third
            // row without setting the data again.
            adapter.notifyDataSetChanged();
            assertEquals(3, list.getCount());
            assertEquals("丙", list.getItemAtPosition(2));
        }

        // The _id column supplies the item ids, so position 1 has id 12.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {11, "甲"});
        cursor.addRow(new Object[] {12, "乙"});
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(screen, cursor, new CursorViewBuilderDelegate() {
            public View newView(Context context, Cursor c, ViewGroup parent) { return new TextView(context); }
            public void bindView(View view, Context context, Cursor c) { ((TextView) view).setText(c.getString(1)); }
        });
        list.setAdapter(adapter);
        assertEquals(2, list.getCount());
        assertEquals(12, list.getItemIdAtPosition(1));
        View row = adapter.getView(1, null, list);
        assertEquals("乙", text(row));
        // Reusing the row view for position 0 rebinds it to the first row's name.
        assertEquals("甲", text(adapter.getView(0, row, list)));
    }
}
