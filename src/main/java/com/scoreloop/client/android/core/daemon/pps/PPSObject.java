package com.scoreloop.client.android.core.daemon.pps;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Sending messages and receiving responses from the messages are being done 
 *  through this object.
 *  Through PPS object, a message can be send to the PPS and response can be 
 *  read from the PPS.  
 */

public class PPSObject {
  private RandomAccessFile file = null;
  private int bufferSize = 0;

  /**
   * Creates object representation of PPS and opens the file at the particular path. 
   * Also this method sets buffer size for the object.
   *
   * @param path The path of the object. May not be null.
   * @exception FileNotFoundException
   */
  public PPSObject(String path) throws FileNotFoundException {
    if (path == null) {
      throw new IllegalArgumentException("Path can't be null");
    }

    // The "rwd" mode makes each write flush the file content synchronously to the device.
    file = new RandomAccessFile(path, "rwd");
    bufferSize = 4048;
  }

  /**
   * By using this method message can be read.
   * 
   * @return The message that was read from the PPS is returned.
   * @exception IOException
   */
  public final PPSMessage read() throws IOException {
    StringBuffer text = new StringBuffer();
    // A message is taken from a single read call of at most bufferSize (4048) bytes. A longer
    // message is truncated, and a multibyte UTF-8 character cut at the end is decoded as a
    // replacement character.
    byte[] buffer = new byte[bufferSize];
    int len = 0;
    len = file.read(buffer);
    if (len > 0) {
      text.append(new String(buffer, 0, len, "UTF-8"));
    } else {
      // A read of zero or -1 bytes is reported as end of file.
      throw new EOFException();
    }

    return PPSMessage.parse(text.toString());
  }

  /**
   * Closes the file of the object.
   *
   * @exception IOException
   */
  public final void close() throws IOException {
    file.close();
  }

  /**
   * Writes the specified message.
   * 
   * @param message The message to write. May not be null.
   * @exception IOException
   */
  public final void write(PPSMessage message) throws IOException {
    if (message == null) {
      throw new IllegalArgumentException("PpsMessage can't be null");
    }

    String text = message.serialize();
    file.write(text.getBytes("UTF-8"));
  }

} // PpsObject
