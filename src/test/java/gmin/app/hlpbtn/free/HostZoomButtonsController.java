/*
 * Shadow for ZoomButtonsController whose three overridden methods do nothing; once a test loads it
 * through its Config shadows, enabling or showing the zoom buttons has no effect that can be
 * checked.
 */
package gmin.app.hlpbtn.free;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host fix: Robolectric's zoom controller builds no controls, so the enabling calls that
 * osmdroid's MapView makes would fail on them; here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
