/*
 * Holds a device identifier and its creation time, either generated fresh or rebuilt from JSON;
 * toJson writes the same "uuid" and "date" keys the JSON constructor reads, so the two round-trip.
 */
package com.scoreloop.client.android.core.model;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceUuid 
{
    private final String uuid;
    
    private final Date date;
    
    public SharedDeviceUuid()
    {
        // The suffix marks identifiers made locally rather than loaded from JSON.
        uuid = UUID.randomUUID().toString() + "-generated";
        date = new Date();
    }
    
    public SharedDeviceUuid(JSONObject json) throws JSONException 
    {
        uuid = json.getString("uuid");
        date = new Date(json.getLong("date"));
    }

    public String getUuid()
    {
        return uuid;
    }
    

    public JSONObject toJson() throws JSONException 
    {
        JSONObject json = new JSONObject();
        
        json.put("uuid", uuid);
        json.put("date", date.getTime());
        
        return json;
    }
}
