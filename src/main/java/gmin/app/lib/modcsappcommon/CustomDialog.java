/*
 * Same shape as the other dialog wrappers: a Dialog whose constructor only forwards the context
 * and theme.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain Dialog built with a context and a style resource.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
