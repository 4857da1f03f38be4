/*
 * Pairs a receiver kind with the user ids it addresses and writes them as JSON for a message.
 * Equality and hashing use only the receiver interface, so Message treats all receivers of one
 * kind as a single entry.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.JSONSerializable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver implements JSONSerializable {

   private final MessageReceiverInterface receiverInterface;
   private final String[] userIds;

   public MessageReceiver(final MessageReceiverInterface receiver, final String[] userIds) {
      this.receiverInterface = receiver;
      this.userIds = userIds;
   }

   /**
    * Any object that is not a MessageReceiver falls back to Object.equals, which gives false here.
    * The user ids are ignored, matching hashCode.
    */
   @Override
   public final boolean equals(Object o) {
      if (o == null) {
         return false;
      }
      if (!(o instanceof MessageReceiver)) {
         return super.equals(o);
      }
      MessageReceiver other = (MessageReceiver) o;
      if (other == this) {
         return true;
      }
      return receiverInterface.equals(other.receiverInterface);
   }

   public final MessageReceiverInterface getReceiver() {
      return receiverInterface;
   }

   @Override
   public final int hashCode() {
      return receiverInterface.hashCode();
   }

   @Override
   public final void fromJSON(JSONObject json) throws JSONException {
      // nothing is read back from JSON
   }

   @Override
   public final JSONObject toJSON() throws JSONException {
      final JSONObject json = new JSONObject();
      json.put("receiver_type", receiverInterface.getReceiverType());

      // With an empty id array the users key is omitted, so the JSON carries only receiver_type.
      if (userIds.length > 0) {
         json.put("users", new JSONArray(Arrays.asList(userIds)));
      }
      return json;
   }
}
