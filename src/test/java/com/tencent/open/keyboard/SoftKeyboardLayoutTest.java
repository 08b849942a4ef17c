/*
 * Checks that SoftKeyboardLayout, measured at a shrinking height and then an unspecified one,
 * reports exactly one keyboard-shown event with a height and then one hidden event.
 */
package com.tencent.open.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardLayoutTest {

    @Test
    public void reportsKeyboardShownWithHeightOrHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        SoftKeyboardLayout layout = new SoftKeyboardLayout(activity);
        // Top 5 plus bottom 7 gives 12 px of vertical padding, which the expected keyboard height
        // below subtracts.
        layout.setPadding(0, 5, 0, 7);
        layout.setListener(new SoftKeyboardLayout.KeyboardListener() {
            public void onKeyboardShown(int keyboardHeight) { events.add("shown " + keyboardHeight); }
            public void onKeyboardHidden() { events.add("hidden"); }
        });
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int screen = activity.getWindowManager().getDefaultDisplay().getHeight();
        int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // The passes use 300 px less than the space below the frame top, then 50 px less, then no
        // fixed height.
        layout.measure(width, MeasureSpec.makeMeasureSpec(screen - frame.top - 300, MeasureSpec.EXACTLY));
        layout.measure(width, MeasureSpec.makeMeasureSpec(screen - frame.top - 50, MeasureSpec.EXACTLY));
        layout.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // For example, a 1000 px visible frame would expect "shown 988" followed by "hidden".
        assertEquals("[shown " + (frame.height() - 12) + ", hidden]", events.toString());
    }
}
