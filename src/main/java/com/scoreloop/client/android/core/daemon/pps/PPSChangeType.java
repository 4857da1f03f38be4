package com.scoreloop.client.android.core.daemon.pps;

/**
 * Contains the various change types of a PPS message.
 */
public enum PPSChangeType {
  /**
   * NONE has an empty descriptor, so fromDescriptor("") returns it. Messages without a change
   * prefix rely on this.
   */
  NONE(""),
  CREATED("+"),
  DELETED("-"),
  TRUNCATED("#"),
  PURGED("*");

  private String descriptor;

  /**
   * Private constructor to initialize change type with a unique text code.
   * 
   * @param code
   *          Represent unique change type code.
   */
  private PPSChangeType(String code) {
    this.descriptor = code;

  }

  /**
   * Gets the change type code.
   * 
   * @return The change type code.
   */
  public final String getDescriptor() {
    return descriptor;
  }

  /**
   * Gets change type with requested code.
   * 
   * @param descriptor
   *          Represent change type code that should be returned.
   * @return The change type with particular code, or null if there is none.
   */

  public static final PPSChangeType fromDescriptor(String descriptor) {
    // This is a linear scan over the five constants. Unknown codes return null instead of
    // throwing.
    for (PPSChangeType changeType : values()) {
      if (changeType.getDescriptor().equals(descriptor)) {
        return changeType;
      }
    }
    return null;
  }
}
