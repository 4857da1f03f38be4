/*
 * Plugs SharedDeviceUuid into the generic FileStore base by supplying a file name and both JSON
 * conversions, each handing off to SharedDeviceUuid's own constructor or toJson.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;

import com.scoreloop.client.android.core.util.FileStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceUuidStore extends FileStore<SharedDeviceUuid>
{
    
    public SharedDeviceUuidStore(Context context)
    {
        super(context);
    }

    public SharedDeviceUuidStore()
    {
        super();
    }

    @Override
    protected String getFileName() 
    {
        return "edce0eda-3cc1-4144-b11f-c4bbe62da4a6";
    }

    @Override
    protected SharedDeviceUuid fromJson(JSONObject json) throws JSONException 
    {
        // A missing "uuid" or "date" key throws JSONException, which this method passes on.
        return new SharedDeviceUuid(json);
    }

    @Override
    protected JSONObject toJson(SharedDeviceUuid object) throws JSONException 
    {
        return object.toJson();
    }
}
