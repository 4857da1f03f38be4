/*
 * Keeps a device id in three places: a file in internal storage, shared preferences, and a file on
 * external storage when it is available. getDeviceId tries them in that order, then looks for the
 * same internal file in other installed packages, and writes any id it finds back to internal and
 * external storage. setDeviceId writes to all three places. Each place holds a DeviceIdRecord
 * stored as JSON.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.scoreloop.client.android.core.util.ExternalFileStore;
import com.scoreloop.client.android.core.util.InternalFileStore;
import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.PreferencesStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdStore {
	/**
	 * Packages whose names start with one of these prefixes are skipped by the package scan.
	 */
	private static final List<String> IGNORED_PACKAGE_PREFIXES = Arrays.asList(new String[] { "com.google", "com.android", "com.sec.android" });

	/**
	 * Stored as {"deviceId": ...}; the default record from each store holds an empty id.
	 */
	final class DeviceIdRecord implements JSONSerializable {

		private String deviceId;
		
		public DeviceIdRecord(String id) {
			this.deviceId = id;
		}

		public final JSONObject toJSON() throws JSONException {
			return new JSONObject().put("deviceId", deviceId);
		}

		public final void fromJSON(JSONObject jsonObject) throws JSONException {
			deviceId = jsonObject.getString("deviceId");
		}
		
	}

	/**
	 * Internal and external stores share one fixed file name, which is also the name the scan
	 * opens inside other packages.
	 */
	final class InternalDeviceIdStore extends InternalFileStore {

		public InternalDeviceIdStore(Context context) {
			super(context);
		}

		@Override
		protected final String getFileName() {
			return "fdce0eda-3cc1-4144-b11f-c4bbe62da4a6";
		}

		@Override
		protected final JSONSerializable createDefault() {
			return new DeviceIdRecord("");
		}

	}

	final class ExternalDeviceIdStore extends ExternalFileStore {

		public ExternalDeviceIdStore(Context context) {
			super(context);
		}

		@Override
		protected final String getFileName() {
			return "fdce0eda-3cc1-4144-b11f-c4bbe62da4a6";
		}

		@Override
		protected final JSONSerializable createDefault() {
			return new DeviceIdRecord("");
		}

	}

	/**
	 * Preferences-backed copy, stored under a key and a backup key.
	 */
	final class PreferencesDeviceIdStore extends PreferencesStore {

		public PreferencesDeviceIdStore(Context context) {
			super(context);
		}

		@Override
		protected final String getKey() {
			return "06eae4a4-dd33-473a-be00-8e002f4ca5cc";
		}

		@Override
		protected final String getBackupKey() {
			return "d666187b-357a-41e2-967f-12390d2d2b5b";
		}

		@Override
		protected final JSONSerializable createDefault() {
			return new DeviceIdRecord("");
		}

	}

	private final Context context;
	private final ExternalDeviceIdStore externalStore;
	private final InternalDeviceIdStore internalStore;
	private final PreferencesDeviceIdStore preferencesStore;

	public DeviceIdStore(Context context) {
		this.context = context;
		this.preferencesStore = new PreferencesDeviceIdStore(context);
		this.internalStore = new InternalDeviceIdStore(context);
		this.externalStore = new ExternalDeviceIdStore(context);
	}

	/*
	 * Iterates through all installed packages that have a version name and don't match a list of
	 * package prefixes and looks for one whose internal store contains a device id. Gives up after
	 * 30 seconds.
	 */
	private DeviceIdRecord scanPackagesForDeviceId() {
        long start = System.currentTimeMillis();
        final List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        int packagesScanned = 0;
        for (final PackageInfo packageInfo : installedPackages) {
                // run for a maximum of 30 seconds
                long delta = System.currentTimeMillis() - start;
                if (delta > 30000) {
                        return null;
                }

                try {
                        final String packageName = packageInfo.packageName;
                        // Packages without a versionName are skipped as well.
                        boolean ignored = packageInfo.versionName == null;
                        for (String prefix : IGNORED_PACKAGE_PREFIXES) {
                                if (packageInfo.packageName.startsWith(prefix)) {
                                        ignored = true;
                                }
                        }
                        if (ignored) {
                                continue;
                        }
                        packagesScanned++;

                        // Builds a context for the other package so its internal store file can be
                        // opened; a package that can no longer be found is skipped.
                        final Context packageContext = context.createPackageContext(packageName,
                                        Context.CONTEXT_IGNORE_SECURITY);
                        final InternalDeviceIdStore packageIdStore = new InternalDeviceIdStore(packageContext);
                        final DeviceIdRecord record = (DeviceIdRecord) packageIdStore.load();
                        // The first package with a loadable record wins.
                        if (record != null) {
                                new StringBuilder().append("using device id from: ").append(packageName);
                                return record;
                        }
                } catch (PackageManager.NameNotFoundException e) {
                }
        }
        String.format("scanned %s/%s packages for devices uuid; time=%s", packagesScanned,
                        installedPackages.size(), System.currentTimeMillis() - start);
		return null;
	}

	/**
	 * Internal store first, returned as is. Otherwise the preferences record is used unless it is
	 * missing or empty; then external storage is tried (a hit is copied to internal storage only),
	 * then the package scan. A record from preferences or the scan is saved to external (if
	 * available) and internal storage. Returns null when nothing is found.
	 */
	public final String getDeviceId() {
		DeviceIdRecord deviceIdRecord = (DeviceIdRecord) internalStore.load();
		if (deviceIdRecord != null) {
			return deviceIdRecord.deviceId;
		} else {
			// try preferences store
			deviceIdRecord = (DeviceIdRecord) preferencesStore.load();

			if (deviceIdRecord == null || deviceIdRecord.deviceId.length() == 0) {
				if (externalStore.isAvailable()) {
					// try external store
					deviceIdRecord = (DeviceIdRecord) externalStore.load();
					if (deviceIdRecord != null) {
						internalStore.save(deviceIdRecord);
						return deviceIdRecord.deviceId;
					}
				}
				
				deviceIdRecord = scanPackagesForDeviceId();
			}
		}
		
		// give up
		if(deviceIdRecord == null)
			return null;
		
		if (externalStore.isAvailable()) {
			externalStore.save(deviceIdRecord);
		}
		internalStore.save(deviceIdRecord);
		return deviceIdRecord.deviceId;
	}

	/**
	 * Writes the same record to internal storage, preferences and, when available, external
	 * storage.
	 */
	public final void setDeviceId(String deviceId) {
		DeviceIdRecord deviceIdRecord = new DeviceIdRecord(deviceId);
		internalStore.save(deviceIdRecord);
		preferencesStore.save(deviceIdRecord);
		if (externalStore.isAvailable()) {
			externalStore.save(deviceIdRecord);
		}
	}

}
