/*
 * Checks two custom controls on a plain activity under Robolectric. The column grid layout
 * manager's span count must follow the width the RecyclerView is laid out at. The checkbox
 * preference's title must be able to run over several lines.
 */
package com.sellevel.orgenremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void columnGridTakesTheColumnCountOfItsLaidOutWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Twice the reference width: columns of the designed width fit twice as many times.
        int width = 2 * DisplayUtils.getReferenceGridWidth(activity);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        // Before layout, the count is still the one passed to the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        // At twice the reference width, the 3 designed columns become 6.
        assertEquals(6, layoutManager.getSpanCount());

        // Coming back to the screen adapts again from the count that the screen set, not from 6.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        TextView title = preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
        // The view from getView must not be single-line, so a long title wraps.
        assertFalse(title.isSingleLine());
    }
}
