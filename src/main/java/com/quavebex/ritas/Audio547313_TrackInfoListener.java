package com.quavebex.ritas;

/**
 * Takes the result of a tag lookup for one item and shows it: the progress dialog is dropped, the
 * screen's track-info fields are filled from the result and the item, and the info dialog opens.
 */
final class Audio547313_TrackInfoListener
        implements TrackInfoListener {
    final Audio547313 activity;
    final AudioItem item;

    Audio547313_TrackInfoListener(Audio547313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards the managed progress dialog, so a later lookup creates it anew.
        activity.removeDialog(Audio547313.DIALOG_INFO_PROGRESS);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here. Title and description always come from the
        // item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset resets so the dialog opens at the top of the new text.
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Audio547313.DIALOG_TRACK_INFO);
    }
}
