/*
 * Describes the device as an entity of type "device", combining a stored identifier, a UUID made
 * in the background, and SIM, network and cell data for its JSON form. init must run first: it
 * starts a disk task that loads any stored id from DeviceIdStore into identifier and builds the
 * DeviceUuid, and it reads SIM data right away. Methods that need the uuid block on that task
 * through awaitUuid. setIdentifier stores a new id in the background.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.scoreloop.client.android.core.util.DiskAsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends BaseEntity {
	
	public static enum State {
		CREATED(201), FREED(1), UNKNOWN(0), VERIFIED(200);
		
		private final int value;
		
		State(int value) {
			this.value = value;
		}
		
		public final int intValue() {
			return this.value;
		}
	};
	
	public static String TYPE = "device"; //$NON-NLS-1$

	public static String getModel() {
		return Build.MODEL;
	}
	
	/**
	 * Any error, such as a missing service or permission, yields null.
	 */
	private static JSONObject getSimInfo(Context context) {
		// fail with dignity
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = telephonyManager.getSimCountryIso();
			String operatorCode = telephonyManager.getSimOperator();
			
			return buildOperatorJson(countryCode, operatorCode);
		}
		catch(Throwable t) {
			return null;
		}
	}

	/**
	 * Example: operator code "310260" gives mcc "310" and mnc "260"; country codes shorter than
	 * two characters and operator codes shorter than five are dropped, and null is returned when
	 * neither is kept.
	 */
	private static JSONObject buildOperatorJson(String countryCode, String operatorCode) throws JSONException {
		JSONObject result = new JSONObject();
		if(countryCode != null && countryCode.length() >= 2)
			result.put("country_code", countryCode);
		if(operatorCode != null && operatorCode.length() >= 5) {
			result.put("mcc", operatorCode.substring(0, 3));
			result.put("mnc", operatorCode.substring(3));
		}
		if(result.length() > 0)
			return result;
		return null;
	}
	
	DeviceIdStore idStore;
	DeviceUuid uuid;
	private Context context;
	private DiskAsyncTask<Context, Void, String> uuidTask;
	private JSONObject simInfo;
	
	public final String getType() {
		return TYPE;
	}
	
	/**
	 * Returns an empty string when no uuid has been set by the time the wait ends.
	 */
	public final String getUuid() {
		awaitUuid();
		if(uuid != null)
			return uuid.uuid;
		else
			return "";
	}
	
	/**
	 * Must be called before getUuid, hasIdentifierAndUuid, setIdentifier or toJSON, which use
	 * uuidTask, idStore and context. The task sets identifier and uuid from a background thread.
	 */
	final void init(final Context context) {
		this.context = context;
		this.idStore = new DeviceIdStore(context);
		this.uuidTask = new DiskAsyncTask<Context, Void, String>() {
			@Override
			protected String doInBackground(Context... params) {
				String deviceId = idStore.getDeviceId();
				if (deviceId != null) {
					identifier = deviceId;
				}

				DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
				uuid = uuidFactory.createDeviceUuid();

				return deviceId;
			}
		}.execute(context);
		
		this.simInfo = getSimInfo(context);
	}
	
	/**
	 * Interruption, task failure and timeout are all swallowed; callers then read whatever fields
	 * the task has set so far.
	 */
	private String awaitUuid() {
		// wait for task to finish
		try {
			return uuidTask.get(TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		} catch (TimeoutException e) {
		}
		return null;
	}
	
	public final boolean hasIdentifierAndUuid() {
		// device needs uuid and identifier
		awaitUuid();
		if(uuid == null || identifier == null)
			return false;
		else
			return true;
	}
	
	/**
	 * The field changes at once, but the id is saved through DeviceIdStore in the background, so a
	 * read made right away may not see it yet.
	 */
	@Override
	public final void setIdentifier(final String identifier) {
		this.identifier = identifier;
		// save in store
		new DiskAsyncTask<String,Void,Void>() {
			@Override
			protected Void doInBackground(String... params) {
				idStore.setDeviceId(params[0]);
				return null;
			}
		}.execute(identifier);
	}

	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject obj = super.toJSON();
		if(!hasIdentifierAndUuid())
			obj.put("uuid", getUuid());
		obj.put("system_name", "Android"); //$NON-NLS-1$
		obj.put("system_version", android.os.Build.VERSION.RELEASE);
		obj.put("model", android.os.Build.MODEL);
		
		// attached_data
		JSONObject attachedData = new JSONObject();
		// JSONObject.put with a null value leaves the key out, so an unavailable part is simply
		// absent, and attached_data is dropped when all three are null.
		attachedData.put("home_network", simInfo);
		attachedData.put("current_network", getNetworkInfo());
		attachedData.put("cell_location", getCellLocationInfo());
		obj.put("attached_data", attachedData.length() > 0 ? attachedData : null);
		
		return obj;
	}

	private JSONObject getCellLocationInfo() {
		// fail with dignity
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = telephonyManager.getCellLocation();
			if(cellLocation == null)
				return null;
			
			// Only GSM locations are reported; for other kinds this returns null.
			if (!(cellLocation instanceof GsmCellLocation)) {
				return null;
			}
			
			final GsmCellLocation gsmLoc = (GsmCellLocation) cellLocation;
			JSONObject result = new JSONObject();
			
			int lac = gsmLoc.getLac();
			// -1 marks an unknown value, so it is left out.
			if(lac != -1)
				result.put("lac", lac);
			
			int cid = gsmLoc.getCid();
			if(cid != -1)
				result.put("cid", cid);
			
			if(result.length() > 0)
				return result;
			else
				return null;
		}
		catch(Throwable t) {
			return null;
		}
	}

	/**
	 * Same format as getSimInfo, but for the network currently in use rather than the SIM's home
	 * network.
	 */
	private JSONObject getNetworkInfo() {
		// fail with dignity
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = telephonyManager.getNetworkCountryIso();
			String operatorCode = telephonyManager.getNetworkOperator();
			
			return buildOperatorJson(countryCode, operatorCode);
		}
		catch(Throwable t) {
			return null;
		}
	}
	
	@Override
	public final void fromJSON(final JSONObject jsonObject) throws JSONException {
		super.fromJSON(jsonObject);
	}

}
