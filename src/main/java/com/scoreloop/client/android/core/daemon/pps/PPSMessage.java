package com.scoreloop.client.android.core.daemon.pps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

/**
 * Message exchanging entity that is used for passing the notifications and communicating with PpsObject.
 */
public class PPSMessage {
  private String target = null;
  private PPSChangeType changeType = null;
  /**
   * The map is keyed by attribute name, so a later attribute with the same name replaces an
   * earlier one. HashMap gives no ordering, so serialized attribute lines come out in an
   * unspecified order.
   */
  private HashMap<String, PPSAttribute> attributes = new HashMap<String, PPSAttribute>();

  /**
   * Create a PpsMessage with a particular change type and target.
   *
   * @param changeType Represent change type.
   * @param target Represent target notification.
   */
  private PPSMessage(PPSChangeType changeType, String target) {
    if (changeType == null) {
      throw new IllegalArgumentException ("ChangeNotification can't be null");
    }
    this.changeType = changeType;
    this.target = target;
  }

  /**
   * Create a PpsMessage with the given target and the NONE change type.
   *
   * @param target Represent target notification.
   */
  public PPSMessage(String target) {
    this(PPSChangeType.NONE, target);
  }

  /**
   * Returns the change type for this message.
   *
   * @return This method returns change type of this message.
   */
  public final PPSChangeType getChangeType() {
    return this.changeType;
  }

  /**
   * Add the given attribute to this message.
   *
   * @param attribute The attribute to add. May not be null.
   */
  private void addAttribute(PPSAttribute attribute) {
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute can't be null");
    }
    this.attributes.put(attribute.getName(), attribute);
  }

  /**
   * Set the attribute with the given name to the given encoding and value.
   * Previously set values with the same name will be overwritten.
   *
   * @param name The name of the attribute. May not be null.
   * @param encoding The encoding of the attribute. May not be null.
   * @param value The value of the attribute. May not be null.
   */
  public final void setAttribute(String name, String encoding, String value) {
    if (name == null) {
      throw new IllegalArgumentException("Name can't be null");
    }
    if (encoding == null) {
      throw new IllegalArgumentException("Encoding can't be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Value can't be null");
    }

    addAttribute(new PPSAttribute(name, encoding, value));
  }

  /**
   * Returns the attribute with the given name or null if no such attribute
   * exists in this message.
   *
   * @param name The name of the attribute.
   * @return The attribute with the given name is returned or null if this attribute
   *         do not exists.
   */
  public final PPSAttribute getAttribute(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Name can't be null");
    }
    return attributes.get(name);
  }

  /**
   * Returns the value of the attribute with the given name or null if no such
   * attribute exists.
   *
   * @param name The name of the attribute.
   * @return The attribute value with the given name is returned or null if the
   * attribute does not exist.
   */
  public final String getAttributeValue(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Name can't be null");
    }
    PPSAttribute attribute = getAttribute(name);
    if (attribute != null) {
      return attribute.getValue();
    }
    return null;
  }

  /**
   * Generates a String containing the PpsMessages information.
   *
   * @return The PpsMessage is returned as a String containing the PpsMessage
   *         information.
   */
  public final String serialize() {
    StringBuffer pps = new StringBuffer();

    // The header line is written only when there is a target. A message without one serializes as
    // bare attribute lines, which parse rejects because it expects '@' first.
    if (this.target != null) {
      pps.append(this.changeType.getDescriptor());
      pps.append("@");
      pps.append(this.target);
      pps.append("\n");
    }
    for (PPSAttribute attribute : this.attributes.values()) {
      pps.append(attribute.serialize());
      pps.append("\n");
    }

    return pps.toString();
  }

  /**
   * This method parses for the PpsMessage contents written in a single String.
   *
   * @param text A PpsMassage information parsed as text contains a string of characters.
   * @return Returns the PpsMessage instance whose attributes and information
   *         contains records parsed into a String, referred to as single text.
   * @exception PPSException
   *              Exception is triggered if the format of PpsMessage information
   *              is invalid.
   */
  public static PPSMessage parse(String text) throws PPSException {
    PPSMessage message;
    String line;
    int pos;

    if (text == null) {
      throw new IllegalArgumentException("Text can't be null");
    }

    BufferedReader reader = new BufferedReader(new StringReader(text));
    try {
      line = reader.readLine();

      if (line != null) {
        // '@' at index 1 means a one-character change prefix such as "+@x". At index 0 it means no
        // prefix and the NONE type.
        if ((pos = line.indexOf('@')) == 1) {
          PPSChangeType changeType = PPSChangeType.fromDescriptor(line
              .substring(0, 1));
          if (changeType != null) {
            // The target is the object name after the '@'; serialize writes the '@' again.
            message = new PPSMessage(changeType, line.substring(pos + 1));
          } else {
            throw new PPSException("Unknown descriptor: " + line);
          }
        } else if (pos == 0) {
          message = new PPSMessage(line.substring(pos + 1));
        } else {
          throw new PPSException("Invalid format: " + line);
        }
      } else {
        throw new PPSException("Unexpected end of message");
      }

      // Every remaining line must be a valid attribute. An empty line makes PPSAttribute.parse
      // throw, because no colon is found.
      do {
        line = reader.readLine();
        if (line != null) {
          message.addAttribute(PPSAttribute.parse(line));
        }
      } while (line != null);

      reader.close();

      return message;
    } catch (IOException e) {
      throw new PPSException("Unexpected IOException: " + e.getMessage());
    }
  }

} // PpsMessage
