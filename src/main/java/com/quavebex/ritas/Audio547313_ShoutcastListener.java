package com.quavebex.ritas;

/**
 * Callback of an expand task for one item: stream metadata goes to the screen's track-info display
 * for that item, and errors with code -3 or -1 leave their HTML in the screen's lastHtml.
 */
final class Audio547313_ShoutcastListener implements ExpandTask.Listener {
    final Audio547313 activity;
    final AudioItem item;

    Audio547313_ShoutcastListener(Audio547313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the HTML. Any other code leaves lastHtml as it was.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        activity.lastHtml = html;
    }
}
