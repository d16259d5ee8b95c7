/*
 * Opens a MediaMetadataRetriever on the first given URL in the background and reads its tags
 * through readTags. A source that fails to open gives null, after the retriever is passed to
 * release.
 */
package com.quavebex.ritas;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
