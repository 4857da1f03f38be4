package com.scoreloop.client.android.core.daemon.pps;

/**
 * State of a qualifier of a PPS attribute.
 */
public enum PPSQualifierState {
  /**
   * NOT_USED means the qualifier is absent from the serialized attribute. SET and UNSET are
   * written as "n"/"i" and "-n"/"-i".
   */
  NOT_USED, SET, UNSET
};
