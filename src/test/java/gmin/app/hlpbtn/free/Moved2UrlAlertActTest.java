/*
 * Tests both exits of Moved2UrlAlertAct: the URL button starts a VIEW intent on the
 * text_move2url_ref string, sets RESULT_OK and finishes; Cancel starts nothing, sets
 * RESULT_CANCELED and finishes.
 */
package gmin.app.hlpbtn.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Moved2UrlAlertActTest {

    @Test
    public void urlButtonOpensViewerWithOk_cancelFinishesCanceled() {
        Activity act = Robolectric.buildActivity(Moved2UrlAlertAct.class).setup().get();
        act.findViewById(R.id.url_btn).performClick();
        Intent viewer = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(act.getString(R.string.text_move2url_ref), viewer.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());

        // A fresh activity is needed because the first one has already finished.
        act = Robolectric.buildActivity(Moved2UrlAlertAct.class).setup().get();
        act.findViewById(R.id.cancel_btn).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }
}
