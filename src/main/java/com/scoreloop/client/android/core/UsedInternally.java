package com.scoreloop.client.android.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that is public only for the library's own use.
 */
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD })
public @interface UsedInternally {
}
