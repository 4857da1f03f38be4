package com.scoreloop.client.android.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one JSONSerializable as JSON text in a file of the context's private files directory.
 * Hooks: getFileName(), and createDefault(), the new object that the stored JSON is read into.
 * load() gives null when nothing readable is stored; save() that cannot write keeps nothing.
 */
public abstract class InternalFileStore {

    private final Context context;

    public InternalFileStore(final Context context) {
        this.context = context;
    }

    protected abstract String getFileName();

    protected abstract JSONSerializable createDefault();

    public JSONSerializable load() {
        // createDefault is called on every load, so each load fills a fresh object.
        return read(new File(context.getFilesDir(), getFileName()), createDefault());
    }

    public void save(final JSONSerializable object) {
        write(new File(context.getFilesDir(), getFileName()), object);
    }

    /** Reads the file's JSON into object; null when the file is missing or unreadable. */
    static JSONSerializable read(final File file, final JSONSerializable object) {
        // A missing path, or a directory, gives null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        try {
            final InputStream in = new FileInputStream(file);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file must hold one JSON object. If fromJSON throws partway, the result
                // is still null, though the object may be partly filled.
                object.fromJSON(new JSONObject(bytes.toString("UTF-8")));
                return object;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Writes the object's JSON to the file; an IOException is ignored. */
    static void write(final File file, final JSONSerializable object) {
        // The bytes are built before the file is opened, so a failing toJSON leaves the old file
        // untouched.
        final byte[] bytes;
        try {
            bytes = object.toJSON().toString().getBytes("UTF-8");
        } catch (JSONException e) {
            // UnsupportedEncodingException from getBytes is the IOException caught below; both
            // failures are thrown unchecked.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Opening truncates the file, so an IOException during the write can leave it shorter
            // than the JSON.
            final OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // storage not writable: nothing is kept
        }
    }
}
