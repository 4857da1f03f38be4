/*
 * Base for payment provider kinds, where the kind string maps to a class name in
 * Settings.paymentProviders and is created by reflection. register(), which subclasses can call,
 * adds the kind to a shared set and notifies registrationContinuation. fromJSON returns a
 * filled-in provider only for kinds in that set. The check helpers read the app's declared
 * permissions, services, receivers or activities from PackageManager and throw
 * IllegalStateException when a needed entry is missing. Permissions, services and activities are
 * cached in static fields after the first lookup.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.util.JSONUtils;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentProvider {

	/**
	 * The new instance is discarded after initialize, so only effects initialize leaves elsewhere,
	 * such as a kind added by register(), remain.
	 */
	static void initializeKind(String kind, Context context) {
		PaymentProvider provider = createProvider(kind);
		if (provider != null) {
			provider.initialize(context);
		}
	}

	/**
	 * Every failure gives null: an identifier with no mapping (Class.forName on null), an unknown
	 * class, a class that is not a PaymentProvider, or one without an accessible no-argument
	 * constructor.
	 */
	public static PaymentProvider createProvider(String identifier) {
		PaymentProvider provider = null;
		try {
			Class<?> clazz = Class.forName(Settings.paymentProviders.get(identifier));
			provider = (PaymentProvider) clazz.newInstance();
			provider.kind = identifier;
		} catch (Exception e) {
			provider = null;
		}
		return provider;
	}

	static PaymentProvider fromJSON(JSONObject json) throws JSONException {
		PaymentProvider provider;
		SetterIntent intent = new SetterIntent();
		// "kind" is mandatory. A kind that cannot be created or has not registered gives null,
		// which PaymentMethod.fromJSON in turn returns as a null payment method.
		String kind = intent.getString(json, "kind", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY, SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
		provider = createProvider(kind);
		if (provider != null && provider.isRegistered()) {
			if (intent.hasString(json, "id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
				provider.identifier = (String) intent.getValue();
			}
			// "kind" was already required above, so this re-sets the same value createProvider
			// stored.
			if (intent.hasString(json, "kind", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
				provider.kind = (String) intent.getValue();
			}
			if (intent.hasString(json, "name", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
				provider.name = (String) intent.getValue();
			}
			if (intent.hasString(json, "image", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
				provider.imageUrl = (String) intent.getValue();
			}
			if (intent.hasJSONObject(json, "attached_data", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
				provider.attachedData = JSONUtils.toMap((JSONObject) intent.getValue());
			}
		} else {
			provider = null;
		}
		return provider;
	}

	/**
	 * A concurrent set, so kinds can register while other threads read them; getRegisteredKinds
	 * returns a read-only view that also shows later registrations.
	 */
	private static final Set<String>	registeredKinds	= new CopyOnWriteArraySet<String>();

	public static Set<String> getRegisteredKinds() {
		return Collections.unmodifiableSet(registeredKinds);
	}

	private static Set<String>	requestedPermissions	= null;

	protected final void checkPermission(Context context, String permission) {
		// Lazily filled once for all providers from the first caller's context. With no requested
		// permissions the set is empty, so every later check throws.
		if (requestedPermissions == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
				if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
					requestedPermissions = new HashSet<String>(Arrays.asList(packageInfo.requestedPermissions));
				} else {
					requestedPermissions = Collections.emptySet();
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		if (!requestedPermissions.contains(permission)) {
			throw new IllegalStateException(getKind() + " payment requires the " + permission + " permission. " + "Add this permission or disable " + getKind() + " payments.");
		}
	}

	private static Set<String>	registeredServices	= null;

	protected final void checkService(Context context, String serviceName) {
		// Matches serviceName against the ServiceInfo.name of each service the package declares,
		// cached once like the permissions.
		if (registeredServices == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
				if (packageInfo.services != null && packageInfo.services.length > 0) {
					registeredServices = new HashSet<String>();
					for (ServiceInfo info : packageInfo.services) {
						registeredServices.add(info.name);
					}
				} else {
					registeredServices = Collections.emptySet();
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		if (!registeredServices.contains(serviceName)) {
			throw new IllegalStateException(getKind() + " payment requires the " + serviceName + " service. " + "Add this service or disable " + getKind() + " payments.");
		}
	}


    private static Set<String>  registeredReceivers = null;

    // Unlike the other checks, the receiver list is read anew on every call.
    protected final void checkReceiver(Context context, String receiverName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo.receivers != null && packageInfo.receivers.length > 0) {
                // The static field is replaced on each call and read only right below.
                registeredReceivers = new HashSet<String>();
                for (ActivityInfo info : packageInfo.receivers) {
                    registeredReceivers.add(info.name);
                }
            } else {
                registeredReceivers = Collections.emptySet();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        if (!registeredReceivers.contains(receiverName)) {
            throw new IllegalStateException(getKind() + " payment requires the " + receiverName + " receiver. " + "Add this receiver or disable " + getKind() + " payments.");
        }
    }

	private static Set<String>	registeredActivities	= null;

	protected final void checkActivity(Context context, String activityName) {
		// The set is stored before the package lookup, so after a failed lookup later calls find
		// it empty and throw the missing-activity error instead of looking again.
		if (registeredActivities == null) {
			registeredActivities = new HashSet<String>();
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (packageInfo.activities != null) {
					for (ActivityInfo info : packageInfo.activities) {
						registeredActivities.add(info.name);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		if (!registeredActivities.contains(activityName)) {
			throw new IllegalStateException(getKind() + " Payment requires the " + activityName + " activity. " + "Add this permission or disable " + getKind() + " payments.");
		}
	}

	/**
	 * Public static hook that register() calls with the newly registered provider and a null
	 * second argument; when it is null, registration notifies no one.
	 */
	public static Continuation<PaymentProvider>	registrationContinuation	= null;
	private Map<String, Object>					attachedData;
	private String								identifier;
	private String								imageUrl;
	private String								kind;
	private String								name;

	protected abstract void initialize(Context context);

	/**
	 * Determines, if the controller supports the prepare() method.
	 * 
	 * @return <code>true</code>, if the controller supports prepare(), <code>false</code> otherwise.
	 */
	@PublishedFor__3_0_0
	public boolean controllerSupportsPrepare() {
		// Defaults to false; a subclass returns true to advertise prepare() support.
		return false;
	}

	public final Map<String, Object> getAttachedData() {
		return this.attachedData;
	}

	public abstract String getControllerClassName();

	/**
	 * Returns an image URL associated with the payment provider, or <code>null</code>.
	 * 
	 * @return The URL of an image associated with the payment provider, or <code>null</code>.
	 */
	@PublishedFor__3_0_0
	public String getImageUrl() {
		return this.imageUrl;
	}

	/**
	 * Returns an identifier denoting the type of this payment provider.
	 * 
	 * @return The identifier denoting the type of this payment provider.
	 */
	@PublishedFor__3_0_0
	public String getKind() {
		return this.kind;
	}

	public final String getIdentifier() {
		return this.identifier;
	}

	/**
	 * Returns the name of this payment provider.
	 * 
	 * @return The name of this payment provider.
	 */
	@PublishedFor__3_0_0
	public String getName() {
		return this.name;
	}

	public abstract String getProviderKey();

	/**
	 * Registration is tracked per kind, not per instance, so any instance of a registered kind
	 * counts.
	 */
	private boolean isRegistered() {
		return registeredKinds.contains(getKind());
	}

	/**
	 * Only the first call for a kind adds it and fires the continuation; later calls from any
	 * instance of that kind do nothing.
	 */
	protected final void register() {
		if (!this.isRegistered()) {
			registeredKinds.add(getKind());
			if (registrationContinuation != null) {
				registrationContinuation.withValue(this, null);
			}
		}
	}

}
