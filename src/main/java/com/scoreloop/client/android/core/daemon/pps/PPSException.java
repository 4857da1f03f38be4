package com.scoreloop.client.android.core.daemon.pps;

import java.io.IOException;

/**
 * This class extends the class {@link IOException}. It represents an exception for a PPS.
 */
public class PPSException extends IOException {
  /**
   * This extends IOException, so parse errors can be caught along with file I/O errors from
   * PPSObject.
   */
  private static final long serialVersionUID = 1L;

  public PPSException(String message) {
    super(message);
  }
} // PpsException
