/*
 * Finds a mounted removable volume that MediaStore indexes and reports it as a JSON string holding
 * presence, volume name, label, up to 300 image and video entries, and the licence file's text
 * when one is found. state builds that report from removableVolume, collect and licenceText. open
 * later streams one listed entry by its id and video flag, finding the volume again on each call
 * instead of keeping any state. Before Android R both state and open see no volume, so state
 * reports present false and open returns null.
 */
package gr.garlanix.signage.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The USB stick as a folder: a mounted removable volume is surfaced through MediaStore, so its
 * stills and videos show up in a normal query, and a licence file, if the stick carries one,
 * is read as text. Requires Android 11+ (storage volumes); reports absent anywhere else.
 */
final class UsbMedia {

    private static final String TAG = "maiPlayer";
    private static final String LICENCE_NAME = "mai-screen-licence.json";
    /**
     * The cap covers both queries together because they share one list; images are collected
     * first, so a stick with 300 or more images contributes no videos.
     */
    private static final int MAX_FILES = 300;
    private static final int MAX_LICENCE_BYTES = 16_384;

    private UsbMedia() {}

    /** One playable file found on the stick. */
    private static final class Item {
        final long id;
        final String name;
        final String mime;
        final long bytes;
        final boolean video;

        Item(long id, String name, String mime, long bytes, boolean video) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
            this.video = video;
        }
    }

    /** The mounted removable volume, or null when there is none (or this Android is older). */
    private static StorageVolume removableVolume(Context context) {
        // getMediaStoreVolumeName needs API 30, so older systems report no stick at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        final StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storage == null) return null;
        for (final StorageVolume volume : storage.getStorageVolumes()) {
            // The first volume that is removable, mounted and named by MediaStore wins; with two
            // sticks attached, only that one is ever listed or opened.
            if (volume.isRemovable()
                    && Environment.MEDIA_MOUNTED.equals(volume.getState())
                    && volume.getMediaStoreVolumeName() != null) {
                return volume;
            }
        }
        return null;
    }

    /** Whether a stick is mounted and its contents, as JSON. */
    static String state(Context context) {
        final JSONObject out = new JSONObject();
        try {
            final StorageVolume volume = removableVolume(context);
            if (volume == null) {
                out.put("present", false);
                return out.toString();
            }
            final String volumeName = volume.getMediaStoreVolumeName();
            out.put("present", true);
            out.put("volume", volumeName);
            String description = volume.getDescription(context);
            out.put("label", description != null ? description : "USB");

            final List<Item> items = new ArrayList<>();
            // Images come before videos, each group sorted by name, and the video flag recorded
            // here is what open later needs to pick the matching collection.
            collect(context, MediaStore.Images.Media.getContentUri(volumeName), false, items);
            collect(context, MediaStore.Video.Media.getContentUri(volumeName), true, items);

            final JSONArray files = new JSONArray();
            for (final Item item : items) {
                final JSONObject f = new JSONObject();
                f.put("id", item.id);
                f.put("name", item.name);
                f.put("mime", item.mime);
                f.put("bytes", item.bytes);
                f.put("video", item.video);
                files.put(f);
            }
            out.put("files", files);

            final String licence = licenceText(context, volumeName);
            if (licence != null) out.put("licence", licence);
            Log.i(TAG, "usb: " + volumeName + " mounted, " + items.size() + " playable file(s)");
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "usb: could not read the stick: " + e);
            try {
                out.put("present", false);
                // String.valueOf turns a null message into the text "null" rather than dropping
                // the key.
                out.put("error", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
                // present/error are plain; a malformed JSONObject here is not reachable
            }
        }
        return out.toString();
    }

    /** Appends one MediaStore query of the volume, sorted by display name. */
    private static void collect(Context context, Uri contentUri, boolean video, List<Item> into) {
        final String[] columns = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
        };
        try (Cursor cursor = context.getContentResolver().query(
                contentUri, columns, null, null, MediaStore.MediaColumns.DISPLAY_NAME + " ASC")) {
            // ContentResolver.query may return null, which simply adds nothing.
            if (cursor == null) return;
            // The shared list is checked on every row, so a query stops mid-cursor once MAX_FILES
            // entries exist; try-with-resources still closes the cursor.
            while (cursor.moveToNext() && into.size() < MAX_FILES) {
                final String mime = cursor.getString(2);
                // Rows without a MIME type are skipped and do not count toward the cap.
                if (mime == null) continue;
                // Indexes follow the columns array: 0 id, 1 name, 2 mime, 3 size; a missing name
                // becomes an empty string.
                into.add(new Item(cursor.getLong(0),
                        cursor.getString(1) != null ? cursor.getString(1) : "",
                        mime, cursor.getLong(3), video));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "usb: " + contentUri + " unreadable: " + e);
        }
    }

    /** The stick's licence document, read as text; null when it carries none. */
    private static String licenceText(Context context, String volumeName) {
        final Uri files = MediaStore.Files.getContentUri(volumeName);
        try (Cursor cursor = context.getContentResolver().query(
                files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{LICENCE_NAME}, null)) {
            // Only the first row with that exact display name is read, and the selection has no
            // folder filter.
            if (cursor == null || !cursor.moveToFirst()) return null;
            final Uri uri = ContentUris.withAppendedId(files, cursor.getLong(0));
            try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                final byte[] buf = new byte[4096];
                int n;
                // A read of 0 or -1 ends the loop; because the size check comes before each write,
                // the last chunk is kept whole, so 16,383 bytes held plus a full 4,096-byte read
                // gives 20,479.
                while ((n = in.read(buf)) > 0 && bytes.size() < MAX_LICENCE_BYTES) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "usb: licence unreadable: " + e);
            return null;
        }
    }

    /** Streams a stick file, or null when the id is not on the mounted stick. */
    static InputStream open(Context context, long id, boolean video) {
        final StorageVolume volume = removableVolume(context);
        if (volume == null) return null;
        final String volumeName = volume.getMediaStoreVolumeName();
        if (volumeName == null) return null;
        // The flag must match the one state reported, since the id is looked up only in that
        // collection; the caller owns and must close the returned stream.
        final Uri base = video ? MediaStore.Video.Media.getContentUri(volumeName)
                : MediaStore.Images.Media.getContentUri(volumeName);
        try {
            return context.getContentResolver().openInputStream(ContentUris.withAppendedId(base, id));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "usb: could not open item " + id + ": " + e);
            return null;
        }
    }
}
