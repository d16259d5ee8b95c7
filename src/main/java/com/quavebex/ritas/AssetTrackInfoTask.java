/*
 * Background step of a tag lookup for bundled files: doInBackground points a
 * MediaMetadataRetriever at the asset and passes it to the inherited readTags, whose string array
 * becomes the task's result.
 */
package com.quavebex.ritas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file from its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an AssetFileDescriptor can describe a range
            // inside a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            // The descriptor is closed on both paths; the retriever is released here only on
            // failure, since readTags still needs it.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }
}
