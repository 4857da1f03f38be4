/*
 * Empty abstract Activity subclass that adds no behaviour of its own.
 */
package com.scoreloop.client.android.core.spi;

import android.app.Activity;

public abstract class BaseAuthActivity extends Activity {
}
