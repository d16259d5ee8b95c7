/*
 * Groups one listener interface with no behaviour of its own; an implementer receives either
 * parsed metadata or an error.
 */
package com.quavebex.ritas;

/**
 * Only the callback type that Audio547313_ShoutcastListener implements: a stream's SHOUTcast
 * status, or the status page's url with an error code (-1 and -3 mark a bad page).
 */
public class ExpandTask {

    public interface Listener {
        void onShoutcastMetadata(ShoutcastMetadata metadata);

        void onError(String html, int errorCode);
    }
}
