package com.scoreloop.client.android.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that the Scoreloop app itself uses.
 */
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD })
public @interface UsedByScoreloopApp {
}
