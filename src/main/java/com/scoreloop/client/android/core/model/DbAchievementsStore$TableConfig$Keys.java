package com.scoreloop.client.android.core.model;

public enum DbAchievementsStore$TableConfig$Keys {
	DID_QUERY_SERVER("did_query_server"), USER_ID("user_id");

	public final String keyName; // value of the key column

	private DbAchievementsStore$TableConfig$Keys(final String keyName) {
		this.keyName = keyName;
	}

	public final String getWhereClause() {
		return "key = '" + keyName + "'";
	}
}
