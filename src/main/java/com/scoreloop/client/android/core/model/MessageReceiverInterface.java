/*
 * Contract for a receiver kind: its type string, session applicability and identifier resolution.
 */
package com.scoreloop.client.android.core.model;

public interface MessageReceiverInterface {

   public boolean appliesTo(Session session);

   public String getReceiverType();

   public String[] resolveIdentifiers(Object... objects);

}
