/*
 * Gives entities an optional string identifier and derives equality, hashing, JSON output and the
 * string form from it. toString gathers name/value pairs through addIdentifierTo, which subclasses
 * can override to append their own entries. fromJSON reads the identifier back from the "id" key.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntity implements Entity, JSONSerializable {
    /**
     * Holds one label and its already-stringified value for toString.
     */
    static final class NameValuePair {
        String name;
        String value;

        NameValuePair(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        private NameValuePair() {}
    }

    protected String identifier;

    protected BaseEntity() {
        this(null);
    }

    protected BaseEntity(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * The list parameter is typed as Object and cast to a List of NameValuePair, so callers must
     * pass that kind of list. A null value is recorded as the text "null".
     */
    protected static void addEntry(final Object list, final String name, final Object value) {
        final String valueAsString = value != null ? value.toString() : "null";
        ((List<NameValuePair>) list).add(new NameValuePair(name, valueAsString));
    }

    protected void addIdentifierTo(final Object list) {
        addEntry(list, "id", this.identifier);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseEntity other = (BaseEntity) obj;
        // Two entities of the same class that both lack an identifier compare equal.
        if (this.identifier == null) {
            if (other.identifier != null) {
                return false;
            }
        } else if (!this.identifier.equals(other.identifier)) {
            return false;
        }
        return true;
    }

    @PublishedFor__1_0_0
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null identifier contributes 0, so every entity without an identifier hashes to 31.
        result = prime * result + (this.identifier == null ? 0 : this.identifier.hashCode());
        return result;
    }

    public final boolean hasIdentifier() {
        return getIdentifier() != null;
    }

    /**
     * Null is rejected here, although the constructors still accept it.
     */
    protected void setIdentifier(final String identifier) {
        if (identifier == null) {
            throw new IllegalArgumentException("identifier must not be null");
        }
        this.identifier = identifier;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();

        // When the identifier is null, the "id" key is left out rather than written as JSON null.
        if (this.identifier != null) {
            result.put("id", this.identifier);
        }

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        final List<NameValuePair> list = new ArrayList<NameValuePair>();

        builder.append(getClass().getSimpleName());
        builder.append(" [");
        // With only the identifier recorded, the output looks like "Entity [id=abc]", or "Entity
        // [id=null]" when there is no identifier.
        addIdentifierTo(list);

        boolean isInitialEntry = true;
        for (final NameValuePair entry : list) {
            // Entries are separated by a bare comma with no space.
            if (!isInitialEntry) {
                builder.append(",");
            }
            builder.append(entry.name);
            builder.append("=");
            builder.append(entry.value);
            isInitialEntry = false;
        }
        builder.append("]");

        return builder.toString();
    }

    public void fromJSON(JSONObject input) throws JSONException {
        SetterIntent intent = new SetterIntent();

        // The identifier is set only when extractValue reports a non-null "id" value, and the cast
        // assumes that value is a String.
        if (intent.extractValue(input, "id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) { setIdentifier((String) intent.getValue()); }
    }
}
