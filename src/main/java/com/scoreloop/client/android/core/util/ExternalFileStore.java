package com.scoreloop.client.android.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Keeps one JSONSerializable as JSON text in a file at the top of the shared external storage, so
 * that it outlives the application's own data. Same hooks and load()/save() as
 * {@link InternalFileStore}; callers check isAvailable() first.
 */
public abstract class ExternalFileStore {

    public ExternalFileStore(final Context context) {
        // the location is the device's external storage, the same for every context
    }

    protected abstract String getFileName();

    protected abstract JSONSerializable createDefault();

    /**
     * Whether the external storage is mounted, so that its bytes can be read and written.
     */
    public boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public JSONSerializable load() {
        // A missing or unreadable file gives null, as in InternalFileStore.read.
        return InternalFileStore.read(getFile(), createDefault());
    }

    public void save(final JSONSerializable object) {
        InternalFileStore.write(getFile(), object);
    }

    private File getFile() {
        // The name is taken relative to the storage root; write creates no directories, so a name
        // with missing parent directories keeps nothing.
        return new File(Environment.getExternalStorageDirectory(), getFileName());
    }
}
