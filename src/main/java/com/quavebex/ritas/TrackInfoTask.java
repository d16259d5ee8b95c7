/*
 * Subclasses supply doInBackground to fill a four-entry tags array, usually through readTags,
 * which also releases the retriever. onPostExecute delivers that array to the listener on the main
 * thread. A subclass that passes a null listener must report through its own onPostExecute.
 */
package com.quavebex.ritas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The cancellable background task behind the track info dialog. The tag readers hand their
 * listener the title, artist, album and year on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {

    public interface Listener {
        void onTagsRead(String title, String artist, String album, String year);
    }

    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns title, artist, album and year from a retriever whose data source is set, and
     * releases it.
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag. The fixed order title, artist, album, year
        // is what onPostExecute indexes.
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // Runs even if extraction throws, so the retriever is always released once.
            release(retriever);
        }
    }

    protected static void release(MediaMetadataRetriever retriever) {
        // Errors from release are only logged, so a failed cleanup never replaces the tags already
        // read.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    // A null result (the source could not be read) reaches the listener as four nulls.
    @Override
    protected void onPostExecute(String[] tags) {
        if (listener == null) {
            return;
        }
        // tags[0] to tags[3] must exist; a subclass returning a shorter array would throw here on
        // the main thread.
        if (tags == null) {
            listener.onTagsRead(null, null, null, null);
        } else {
            listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
