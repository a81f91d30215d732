/*
 * Builds ActConfig through create, start and resume, then walks its window's views depth first,
 * printing one line per shown view that has an app id or non-empty text.
 */
package gmin.app.hlpbtn.free;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens ActConfig under Robolectric, as a first launch on an empty database
 * would, and prints each visible view's id and text in screen order. Run by the README's start
 * command; the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActConfig act = Robolectric.buildActivity(ActConfig.class).setup().get();
        print(act.getWindow().getDecorView());
    }

    private static void print(View v) {
        // isShown is false when the view or any ancestor is hidden, and returning here also skips
        // the children.
        if (!v.isShown()) return;
        // Only ids with top byte 0x7f, the app's resource package, are named; framework and
        // generated ids print as a dash.
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty()))
            System.out.println((id == null ? "-" : id) + (text == null ? "" : ": " + text));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
