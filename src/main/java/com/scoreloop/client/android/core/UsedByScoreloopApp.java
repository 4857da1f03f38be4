package com.scoreloop.client.android.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that the game service's own app uses, beside the games that embed this library.
 */
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD })
public @interface UsedByScoreloopApp {
}
