package com.scoreloop.client.android.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member as part of the public API since version 2.4.0.
 */
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD })
public @interface PublishedFor__2_4_0 {
}
