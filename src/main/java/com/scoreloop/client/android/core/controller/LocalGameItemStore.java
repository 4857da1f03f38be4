/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.scoreloop.client.android.core.controller;

public class LocalGameItemStore {
}
