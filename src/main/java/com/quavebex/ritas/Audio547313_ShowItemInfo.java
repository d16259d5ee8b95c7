package com.quavebex.ritas;

/**
 * Shows the track-info dialog for an item from its own title and description alone, with artist,
 * album, year and stream fields blank; it first drops the progress dialog and clears the running
 * task and pending item.
 */
final class Audio547313_ShowItemInfo implements Runnable {
    final Audio547313 activity;
    final AudioItem item;

    Audio547313_ShowItemInfo(Audio547313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio547313.DIALOG_INFO_PROGRESS);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio547313.DIALOG_TRACK_INFO);
    }
}
