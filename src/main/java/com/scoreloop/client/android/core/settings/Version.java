/*
 * Declares an empty public Version class with no fields or methods.
 */
package com.scoreloop.client.android.core.settings;

public class Version {
}
