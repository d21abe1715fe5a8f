/*
 * Checks that two widgets forward clicks to the listeners they are given, both hosted by a plain
 * Activity that Robolectric builds. Every listener appends what it receives to the clicks list.
 * Each test compares that whole list, so order and count are checked along with content.
 */
package com.zaldezo.selfiecamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.dialog.DateFormatDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DateFormatDialog and CameraConfirmLayout, which no screen uses yet: clicks reach their listeners. */
@RunWith(RobolectricTestRunner.class)
public class WidgetClicksTest {

    /**
     * JUnit makes a new instance per test, so this activity and the clicks list start fresh each
     * time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> clicks = new ArrayList<>();

    @Test
    public void dateFormatRowClickReachesTheListenerWithItsPosition() {
        DateFormatDialog dialog = new DateFormatDialog(activity, new String[] {"yyyy-MM-dd", "dd/MM/yyyy"}, 0,
                (DialogInterface d, int which) -> clicks.addAll(Arrays.asList(d, which)));
        dialog.show();
        // Idling lets the dialog's list lay out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.date_fomat_list);
        // The initial selection 0 given to the constructor shows as a checked box in row 0.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.list_item_checkbox)).isChecked());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The listener gets the dialog itself as the DialogInterface and the clicked position 1 as
        // which.
        assertEquals(Arrays.asList(dialog, 1), clicks);
    }

    @Test
    public void confirmLayoutButtonsReachTheirListenerMethods() {
        CameraConfirmLayout layout = new CameraConfirmLayout(activity, null);
        layout.setCameraConfirmListener(new CameraConfirmLayout.ConfirmListener() {
            public void onReshot(View v) { clicks.add("reshot"); }
            public void onCancel(View v) { clicks.add("cancel"); }
            public void onConfirm(View v) { clicks.add("confirm"); }
        });
        // Buttons are clicked in a different order from the listener's methods, so crossed wiring
        // would change the list.
        layout.findViewById(R.id.confirm).performClick();
        layout.findViewById(R.id.reshot).performClick();
        layout.findViewById(R.id.cancel).performClick();
        assertEquals(Arrays.asList("confirm", "reshot", "cancel"), clicks);
    }
}
