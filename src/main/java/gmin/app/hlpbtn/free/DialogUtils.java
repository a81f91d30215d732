/*
 * Static helpers for the app's dialogs and color themes. The theme is one integer stored under the
 * "ati" key of the "athp" preferences file. applyTheme and applyDialogTheme read it and call
 * setTheme, so they must run before the activity inflates its views. cycleThemeAndRestart advances
 * the value and relaunches the activity so the new theme is applied, and setThemeNameOnButton
 * shows the theme's name. The dialog helpers build CustomDialog instances on a no-title style, and
 * showUpdateDialog and showUsageHint store the user's choice in preferences named after the
 * package.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class DialogUtils {

    /**
     * Shows message in a dialog that closes itself 1200 ms after being shown; the returned dialog
     * lets callers close it sooner.
     */
    public static Dialog showMessageDialog(Context context, String message){

        int customStyle = R.style.notitle_dialog_style;
        final CustomDialog dialog = new CustomDialog(context, customStyle);
        dialog.setContentView(R.layout.tmessage);
        //removing header (title)
        try{
            // Hides the platform title view if the style left one. When it is absent, findViewById
            // returns null, setVisibility throws NullPointerException, and the empty catch absorbs
            // it.
            View dialogTitle_tv = dialog.findViewById(android.R.id.title);
            dialogTitle_tv.setVisibility(View.GONE);
        }catch(Exception e){
        }

        setTitleTextAppearance(dialog);

        // Back does nothing, so the timed cancel below is the usual way this dialog closes.
        dialog.setCancelable(false);
        TextView messageText_tv = ((TextView)dialog.findViewById(R.id.alert_text1));
        messageText_tv.setText(message);

        dialog.show();

        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, normally the UI thread. The isShowing check skips a dialog that was already
        // closed, and errors from cancel are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dialog != null) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.cancel();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        },1200);

        return dialog;
    }


    /**
     * Returns a BitmapDrawable's own bitmap directly. Any other drawable is rendered at its
     * intrinsic size into a new ARGB_8888 bitmap, and a mutable copy of that bitmap is returned. A
     * drawable with no intrinsic size reports -1, and createBitmap then throws
     * IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableId){
        Drawable drawable = context.getResources().getDrawable(drawableId);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    /**
     * Advances the stored theme index and restarts the activity so applyTheme picks up the new
     * value. Starting from 0 the sequence is 0, 1, 2, 3, 4, 6, 0. A stored 5 moves to 6, and any
     * value of 6 or more wraps to 0. Preference errors are ignored, and the restart happens
     * anyway.
     */
    public static void cycleThemeAndRestart(final Activity activity){

        try {
            int themeIndex = 0;
            SharedPreferences sharedPref = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            themeIndex = sharedPref.getInt("ati", 0);

            themeIndex = themeIndex == 4 ? 6 : themeIndex + 1;//theme 5 is skipped when cycling

            if (themeIndex > 6) {
                themeIndex = 0;
            }

            editor.putInt("ati", themeIndex);
            // commit writes synchronously, so the new index is stored before the restarted
            // activity reads it.
            editor.commit();
        }catch(Exception e){}

        // Shows the progress overlay for the 300 ms before the restart. Both view ids must exist
        // in the activity's layout, or findViewById returns null and this line throws.
        activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Finishing first and then starting the same class replaces the current instance
                // with a fresh one. The fade transition covers the swap.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();

                Intent intent = new Intent(activity, activity.getClass());
                activity.startActivity(intent);

                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300);


    }


    /**
     * Puts the name of the stored theme on btn, reading index 0 when none is stored. An index
     * outside 0 to 6 returns early and leaves the button text unchanged.
     */
    public static void setThemeNameOnButton(Activity activity, Button btn){

        try {
            int themeIndex = 0;
            SharedPreferences sharedPref = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            themeIndex = sharedPref.getInt("ati", 0);

            String themeName = "";
            switch (themeIndex) {
                case 0:
                    themeName = activity.getString(R.string.text_uiTheme0_name);
                    break;
                case 1:
                    themeName = activity.getString(R.string.text_uiTheme1_name);
                    break;
                case 2:
                    themeName = activity.getString(R.string.text_uiTheme2_name);
                    break;
                case 3:
                    themeName = activity.getString(R.string.text_uiTheme3_name);
                    break;
                case 4:
                    themeName = activity.getString(R.string.text_uiTheme4_name);
                    break;
                case 5:
                    themeName = activity.getString(R.string.text_uiTheme5_name);
                    break;
                case 6:
                    themeName = activity.getString(R.string.text_uiTheme6_name);
                    break;
                default:
                    return;
            }

            btn.setText(themeName);

        }catch(Exception e){}
    }


    /**
     * Styles the platform title view only when the dialog has one, choosing the setTextAppearance
     * overload by API level.
     */
    public static void setTitleTextAppearance(Dialog dialog) {

        if(dialog.findViewById(android.R.id.title) == null){
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);
        } else {
            ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
        }
    }



    /**
     * Offers an update at url. versionCode is saved under the FCMRC_CONFIG_VERSION string key
     * whichever way the dialog closes.
     */
    public static void showUpdateDialog(final Context context, final long versionCode, final String url){

        int customStyle = R.style.notitle_dialog_style;
        final CustomDialog dialog = new CustomDialog(context, customStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.setContentView(R.layout.dlg_app_update);
        dialog.setCancelable(true);

        // cancel() also triggers dismissal, so this listener runs for both buttons and for the
        // back key allowed by setCancelable(true).
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEdt = prefs.edit();

                prefsEdt.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), versionCode);
                prefsEdt.commit();
            }
        });

        //Update button
        dialog.findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEdt = prefs.edit();
                prefsEdt.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), versionCode);
                prefsEdt.commit();

                // The view's own context starts the browser intent and shadows the outer context
                // here. If no activity can handle the parsed url, startActivity throws
                // ActivityNotFoundException before cancel, so the dialog stays open.
                Context context = v.getContext();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                dialog.cancel();
            }
        });

        //ok button
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEdt = prefs.edit();
                prefsEdt.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), versionCode);
                prefsEdt.commit();

                dialog.cancel();
            }
        });

        dialog.show();
    }



    /**
     * Applies styleId through whichever setTextAppearance overload the running API level provides.
     */
    public static void setTextAppearanceCompat(Context context, TextView tv, int styleId)
    {
        //the (Context, int) form is deprecated since SDK 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            tv.setTextAppearance(context, styleId);
        }
        else
        {
            tv.setTextAppearance(styleId);
        }
    }


    /**
     * Shows a hint unless the checkbox stored true under sharedPrefsConfigKey on an earlier call.
     * A null or empty key means the hint always shows. An empty or null text hides its own text
     * view.
     */
    public static void showUsageHint(final Context context, String sharedPrefsConfigKey, String primaryHint, String smallBlueHint) {

        final SharedPreferences generalPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        final String prefKey = sharedPrefsConfigKey;
        if (prefKey != null && !prefKey.isEmpty()) {
            boolean prefDismiss = generalPrefs.getBoolean(prefKey, false);
            if (true == prefDismiss) {
                return;
            }
        }

        final CustomDialog dialog = new CustomDialog(context, R.style.notitle_dialog_style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.usage_hint_dlg);
        dialog.setCancelable(true);

        if (primaryHint != null && !primaryHint.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.hint_tv_white)).setText(primaryHint);
        } else {
            dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
        }

        if (smallBlueHint != null && !smallBlueHint.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.hint_tv_blue)).setText(smallBlueHint);
            dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
        }

        dialog.show();

        ((CheckBox)dialog.findViewById(R.id.dnsa_cb)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedPreferences.Editor generalPrefsEdt = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                    generalPrefsEdt.putBoolean(prefKey, true);
                    generalPrefsEdt.commit();
                }
            }
        });

        //ok button
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }


    /**
     * Resolves a color attribute from the context's current theme. Returns 0, transparent black,
     * when the attribute is absent, holds no color, or resolution throws.
     */
    public static int getThemeColor(Context context, int forThemeAttribute) {

        int color = 0;

        try {
            Resources.Theme th = context.getTheme();

            TypedArray ta = th.obtainStyledAttributes(new int[]{forThemeAttribute});
            try {
                color = ta.getColor(0, 0);//0 if the attribute holds no color
            }catch(Exception e){
            }

            // Reached even when getColor throws, because the inner catch keeps control in this
            // block, so the TypedArray is always recycled once obtained.
            ta.recycle();
        }catch(Exception e){}

        return color;
    }


    /**
     * Maps the stored index to an activity theme. A missing value becomes 4 and is written back,
     * so the first launch uses theme 4 and cycleThemeAndRestart continues from there. An unknown
     * index leaves the activity's current theme.
     */
    public static void applyTheme(final Activity activity){

        try {
            int themeIndex = 0;
            SharedPreferences sharedPref = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            themeIndex = sharedPref.getInt("ati", -1);

            if (themeIndex == -1) {
                themeIndex = 4;
                SharedPreferences.Editor sharedPrefEdt = sharedPref.edit();
                sharedPrefEdt.putInt("ati", 4);
                sharedPrefEdt.commit();
            }

            switch (themeIndex) {
                case 0:
                    activity.setTheme(R.style.Theme_CUSTOM_BLACK);
                    break;
                case 1:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_BLUE);
                    break;
                case 2:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_GREEN);
                    break;
                case 3:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE);
                    break;
                case 4:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE);
                    break;
                case 5:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2);
                    break;
                case 6:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3);
                    break;
                default:
                    return;
            }
        }catch(Exception e){}
    }


    /**
     * Uses the same mapping with dialog variants. A missing value defaults to 0 and is not
     * written, so before applyTheme has stored one this picks dialog theme 0 while applyTheme
     * picks theme 4.
     */
    public static void applyDialogTheme(final Activity activity){

        try {
            int themeIndex = 0;
            SharedPreferences sharedPref = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            themeIndex = sharedPref.getInt("ati", 0);

            switch (themeIndex) {
                case 0:
                    activity.setTheme(R.style.Theme_CUSTOM_BLACK_DLG);
                    break;
                case 1:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_BLUE_DLG);
                    break;
                case 2:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_GREEN_DLG);
                    break;
                case 3:
                    activity.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE_DLG);
                    break;
                case 4:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE_DLG);
                    break;
                case 5:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2_DLG);
                    break;
                case 6:
                    activity.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3_DLG);
                    break;
                default:
                    return;
            }
        }catch(Exception e){}
    }
}
