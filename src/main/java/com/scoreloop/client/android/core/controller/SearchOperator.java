package com.scoreloop.client.android.core.controller;

/**
 * The operator of a search condition, with the name the server knows it by.
 */
enum SearchOperator {

    /**
     * The field matches the value exactly; for a list value, all of its elements.
     */
    EXACT("exact"),

    /**
     * The field matches any one or more of the value's elements.
     */
    EQUALS_ANY("equals_any");

    /**
     * Sent as the condition's "operator" value.
     */
    private final String jsonName;

    SearchOperator(final String jsonName) {
        this.jsonName = jsonName;
    }

    String getJSONName() {
        return jsonName;
    }
}
