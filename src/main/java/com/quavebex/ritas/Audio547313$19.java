package com.quavebex.ritas;

import android.widget.Toast;

final class Audio547313$19 implements Runnable {
    final Audio547313 this$0;

    Audio547313$19(Audio547313 audio547313) {
        this$0 = audio547313;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
