package com.quavebex.ritas;

final class Audio547313$17
        implements TrackInfoListener {
    final Audio547313 this$0;
    final AudioItem val$item;

    Audio547313$17(Audio547313 audio547313, AudioItem audioItem) {
        this$0 = audio547313;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio547313.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here. Title and description always come from the
        // item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio547313.access$5100(this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio547313.access$5500(this$0);
        this$0.showDialog(2);
    }
}
