/*
 * Shows a centered confirm-delete dialog and reports which button was pressed to a
 * Handler.Callback, passing the clicked view's id in Message.arg1. Both buttons take the same path
 * through sendResultAndDismiss, so the callback tells OK from Cancel by that id alone.
 */
package gmin.app.hlpbtn.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.lib.modcsappcommon.CommonDialog;

public class ConfirmDeleteDialogs {
	
	public static void showConfirmDeleteDialog(View whichAction, String title, Handler.Callback confirmCallback, boolean deletingAReceivedHelp) {

        final boolean receivedOne = deletingAReceivedHelp;
        final Handler.Callback delCallback = confirmCallback;

        final Dialog dialog = new CommonDialog(whichAction.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);

        dialog.setTitle(title);
        DialogUtils.setTitleTextAppearance(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Clears only the blur-behind bit and keeps the window's other flags.
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setAttributes(layoutParams);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResultAndDismiss(v, dialog, delCallback);
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResultAndDismiss(v, dialog, delCallback);
            }
        });

        // decide whether to show the delete request from the ph-book also or not
        (dialog.findViewById(R.id.del_pbook_also_rl)).setVisibility(receivedOne ? View.VISIBLE : View.GONE);

        dialog.show();
    }


    /**
     * The Handler uses the calling thread's looper, so the callback runs on a later turn of that
     * looper, after dismiss has already run. The method always returns true.
     */
    public static boolean sendResultAndDismiss(View v, Dialog dialog, Handler.Callback list) {
        Handler h = new Handler(list);
        Message msg = new Message();
        msg.arg1 = v.getId();                // the ID of whatever was clicked (button or one of the items).
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

}
