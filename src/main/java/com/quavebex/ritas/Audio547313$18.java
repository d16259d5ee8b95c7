package com.quavebex.ritas;

final class Audio547313$18 implements Runnable {
    final Audio547313 this$0;
    final AudioItem val$item;

    Audio547313$18(Audio547313 audio547313, AudioItem audioItem) {
        this$0 = audio547313;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio547313.access$5300(this$0);
        Audio547313.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio547313.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
