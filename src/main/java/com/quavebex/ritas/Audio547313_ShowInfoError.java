package com.quavebex.ritas;

import android.widget.Toast;

/**
 * Work posted when a track-info lookup fails: it drops the progress dialog, then shows a long
 * toast saying the track info could not be fetched.
 */
final class Audio547313_ShowInfoError implements Runnable {
    final Audio547313 activity;

    Audio547313_ShowInfoError(Audio547313 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio547313.DIALOG_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
