/*
 * Contract for a message target: type, identifier and validity check.
 */
package com.scoreloop.client.android.core.model;

public interface MessageTargetInterface {

   public String getTargetType();

   public String getIdentifier();

   public boolean isValid();

}
