/*
 * Runs as an AsyncTask: doInBackground derives the status page from the stream's host and port,
 * downloads it and splits it with splitPage. parse then turns the seven strings into a
 * ShoutcastMetadata on the main thread in onPostExecute. splitPage and parse are static and depend
 * only on their input.
 */
package com.quavebex.ritas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may hold commas), and hands the listener a ShoutcastMetadata, or
 * ShoutcastMetadata.empty() when the page can't be had or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataReady(ShoutcastMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        // This task reports to its own listener, not to a tags listener.
        super(null);
        this.listener = listener;
    }

    // The result is the page's seven fields, or null.
    @Override
    protected String[] doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            // Only the first parameter is used. Surrounding spaces are trimmed, and a malformed
            // uri throws MalformedURLException, which ends in a null result.
            URL stream = new URL(streamUris[0].trim());
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the stream itself, not the page, to a client that is not a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Cancelling stops the read between chunks. AsyncTask then calls onCancelled
                // instead of onPostExecute, so the listener hears nothing.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return splitPage(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String[] splitPage(String html) {
        // Strips every tag, so a page wrapped in html and body tags leaves only the
        // comma-separated line.
        String body = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps later commas inside the last field. For example,
        // "12,1,30,100,25,128,Foo, Bar - Baz" gives song title "Foo, Bar - Baz".
        String[] fields = body.split(",", 7);
        // Fewer than seven fields, for example an error page, counts as unreadable.
        return fields.length == 7 ? fields : null;
    }

    /**
     * A null input, or any of the first six fields that is not a plain integer after trimming,
     * gives the shared empty value instead of throwing.
     */
    static ShoutcastMetadata parse(String[] fields) {
        if (fields == null) {
            return ShoutcastMetadata.empty();
        }
        try {
            return new ShoutcastMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(String[] fields) {
        if (listener != null) {
            listener.onMetadataReady(parse(fields));
        }
    }
}
