/*
 * Shows a cancelable dialog built from a layout and reports which of its buttons was tapped.
 * showButtonDialog styles and wires each listed button. A tap goes through sendResult, which posts
 * a Message to the given callback and then dismisses the dialog; the Message carries the button's
 * view ID in arg1 and the caller's request code in arg2. The cancel button only dismisses, sending
 * no message.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogHelper {
    public static void showButtonDialog(Activity act, int messageRequestCode, Handler.Callback resultCallback, int nViewId, int[] arrButtonIds, String sTitle, int nGrav) {
        // An empty button list shows nothing. Every listed ID and R.id.cancel_btn must exist in
        // the nViewId layout, since the found views are used without a null check, and each listed
        // view is taken as a Button.
        if(arrButtonIds.length==0) return;
        final int requestCode = messageRequestCode;
        final Handler.Callback publicResultCallback = resultCallback;
        final Activity dlgThisAct = act;

        final gmin.app.lib.modcsappcommon.AppDialog dialog = new gmin.app.lib.modcsappcommon.AppDialog(act, R.style.custom_dialog_style);//диалог с кнопками выбора из списка

        dialog.setContentView(nViewId);

        dialog.setTitle(sTitle);
        DialogUtils.setTitleTextAppearance(dialog);

        dialog.setCancelable(true);
        Window dlgWindow=dialog.getWindow();
        WindowManager.LayoutParams wlp=dlgWindow.getAttributes();
        // nGrav positions the dialog window, for example Gravity.BOTTOM pins it to the lower
        // screen edge.
        wlp.gravity=nGrav;
        dlgWindow.setAttributes(wlp);
        for(int f0=0; f0<arrButtonIds.length; f0++) {
            android.widget.Button btnEl = dialog.findViewById(arrButtonIds[f0]);
            btnEl.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            DialogUtils.setTextAppearanceCompat(dlgThisAct, btnEl, R.style.dataForm_labelStyle);
            btnEl.setTextColor(DialogUtils.getThemeColor(dlgThisAct, R.attr.textWhiteColor));
            btnEl.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    DialogHelper.sendResult(v, requestCode, dialog, publicResultCallback);
                }
            });
        }
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static boolean sendResult(android.view.View btnRes, int rCode, android.app.Dialog dlg, Handler.Callback resultCb){
        // The Handler binds to the calling thread's looper, so the callback runs in a later pass
        // of that loop, after the dialog has already been dismissed; the method always returns
        // true.
        Handler resultHandler = new Handler(resultCb);
        Message resultMessage = new Message();
        resultMessage.arg1 = btnRes.getId();
        resultMessage.arg2 = rCode;
        resultHandler.sendMessage(resultMessage);
        dlg.dismiss();
        return true;
    }
}
