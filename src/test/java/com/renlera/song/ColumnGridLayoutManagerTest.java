/*
 * Lays out a ColumnGridLayoutManager that starts at two spans in a RecyclerView 1600 pixels wide,
 * using Robolectric. It checks the span count the manager settles on when the view is first
 * attached, and again after the same view is detached and attached once more.
 */
package com.renlera.song;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void settlesOnTheSpanCountNearestTheReferenceColumnWidth() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        // Two is only the starting count; both assertions below expect layout to have changed it
        // to 3.
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 1000));
        // Idling the paused main looper runs the pending measure and layout pass; until then the
        // view has not been measured and would not report a width of 1600.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1600, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());

        // Attached again, as when its page is recreated: the count is worked out from 2 again.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
