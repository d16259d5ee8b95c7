package com.quavebex.ritas;

final class Audio547313$16 implements ExpandTask.Listener {
    final Audio547313 this$0;
    final AudioItem val$item;

    Audio547313$16(Audio547313 audio547313, AudioItem audioItem) {
        this$0 = audio547313;
        val$item = audioItem;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata shoutcastmetadata) {
        Audio547313.access$3300(this$0, val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the HTML. Any other code leaves lastHtml as it was.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this$0.lastHtml = html;
    }
}
