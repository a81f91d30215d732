/*
 * Shows a dialog with a volume seek bar and hands the chosen value to a Handler.Callback when the
 * dialog is cancelled. show stores its arguments in static fields that VolumeSeekListener reads,
 * so only one dialog is served at a time. With stream type 0, the bar runs from 0 to 100 and each
 * move plays a short ToneGenerator tone on the alarm stream. With any other stream type, the bar
 * runs up to the music stream's maximum and each move plays toneUri through AlertSoundPlayer. The
 * title shows the level as a percentage.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import gmin.app.hlpbtn.free.rmd.AlertSoundPlayer;
import gmin.app.lib.modcsappcommon.CustomDialog;

public class VolumeDialog {

	static String toneUri;
    static int volume = 0;
    static int streamType = 0;
    static Activity activity = null;
    static DatabaseHelper helper = null;

    static CustomDialog dialog = null;

    /**
     * A single listener instance, shared by every dialog; it acts through the static fields.
     */
    static VolumeSeekListener seekListener = new VolumeSeekListener();
    static AlertSoundPlayer soundPlayer;
    static ToneGenerator toneGenerator = null;

    public static void show(Activity _activity, DatabaseHelper _helper, String _title, int _streamType, int _volume, String _toneUri, final Handler.Callback aClose) {
        activity = _activity;
    	helper = _helper;
        volume = _volume;
        toneUri = _toneUri;
        streamType = _streamType;

        soundPlayer = new AlertSoundPlayer(_activity);
        
        dialog = new CustomDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.audio_cfg_dlg);
        dialog.setTitle(_title);
        DialogUtils.setTitleTextAppearance (dialog);

        dialog.setCancelable(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

		window.setAttributes(wlp);
		AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar sb = (SeekBar) dialog.findViewById (R.id.vol_sb);
        // Type 0 uses 0 to 100, the ToneGenerator volume range.
        if (_streamType==0)
            sb.setMax (100);
        else
            sb.setMax (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The progress is set before the listener is attached, so the initial value plays no
        // preview.
        sb.setProgress(_volume);
        sb.setOnSeekBarChangeListener(seekListener);
        // Integer division truncates the percentage: for example, 7 of 15 gives 700/15, so 46 %.
        dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + (_volume * 100 / sb.getMax()) + " %");


        dialog.setCanceledOnTouchOutside(true);
		dialog.show();

        // Cancelling, by touching outside or by the back key, is the only path to finishWith here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
                finishWith (dialog, aClose, _streamType);
			}
		});

    }

    public static boolean finishWith (Dialog dialog, Handler.Callback aClose, int streamType) {
        // The Handler is bound to the calling thread's looper, so aClose runs later, from the
        // queue.
        Handler h = new Handler(aClose);
        Message args_msg = new Message();
        // arg1 carries the last value the listener saw, or the initial value if the bar was never
        // moved.
        args_msg.arg1 = volume;
        args_msg.arg2 = streamType;
        h.sendMessage(args_msg);

        dialog.dismiss();
        return true;
    }


    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromUser) {
            // The title, the preview and the value returned on close all follow this field.
            volume = newValue;
            if (streamType==0) {
                // The previous preview's generator is released, so at most one is held.
                if (toneGenerator != null)
                    toneGenerator.release();
                // The new generator plays at the bar value, within 0 to 100, for 200 ms.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, newValue);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            } else
                soundPlayer.playSound(volume, toneUri);
            // Recomputed from the bar's own maximum, so both ranges show 0 to 100 %.
            dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + (newValue * 100 / seekBar.getMax()) + " %");
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
