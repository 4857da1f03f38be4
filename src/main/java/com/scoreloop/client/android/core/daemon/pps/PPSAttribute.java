package com.scoreloop.client.android.core.daemon.pps;

/**
 * Represents a PPS attribute
 *
 */
public class PPSAttribute {
	private String name = null;
	private String encoding = null;
	private String value = null;

	private PPSQualifierState nameQualifier = PPSQualifierState.NOT_USED;
	private PPSQualifierState indexQualifier = PPSQualifierState.NOT_USED;

  /**
   * Create an attribute by passing a name, encoding and value.
   *
   * @param name
   * @param encoding
   * @param value
   */
  public PPSAttribute(String name, String encoding, String value) {
    if (name == null) {
      throw new IllegalArgumentException("Name can't be null");
    }
    if (encoding == null) {
      throw new IllegalArgumentException("Encoding can't be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Value can't be null");
    }

    // A newline would split the attribute across lines when serialized, and parsing reads one
    // attribute per line; a NUL is likewise rejected here.
    if (value.indexOf("\n") >= 0 || value.indexOf("\0") >= 0) {
      throw new IllegalArgumentException("Value can't contain \\n or \\0");
    }

    this.name = name;
    this.encoding = encoding;
    this.value = value;
  }

  /**
   * Gets the name of the PpsAttribute.
   *
   * @return The name of the PpsAttribute is returned.
   */
  public final String getName() {
    return this.name;
  }

  /**
   * Returns encoding of the attribute.
   *
   * @return This method returns the encoding of this attribute.
   */
  public final String getEncoding() {
    return this.encoding;
  }

  /**
   * Returns value of the attribute.
   *
   * @return This method returns the value of this attribute.
   */
  public final String getValue() {
    return this.value;
  }

  /**
   * Compares the name of the attribute to another one.
   *
   * @param obj
   *          Another PpsAttribute whose name will be compared to this one.
   * @return If both names are the same, the result will be true, false if not.
   */
  @Override
  public final boolean equals(Object obj) {
    // Equality and hashing use only the name, so two attributes with different encodings or values
    // compare equal and one replaces the other in a map keyed by name.
    if ((obj == null) || !(obj instanceof PPSAttribute)) {
      return false;
    }
    return ((PPSAttribute) obj).name.equals(name);
  }

  /**
   * Returns the hashCode of the name of the attribute.
   *
   * @return Returns the hash code of the attributes name.
   */
  @Override
  public final int hashCode() {
    return this.name.hashCode();
  }

  /**
   * Parses a string for the contents and creates an instance of the
   * PpsAttribute class.
   *
   * @param text
   *          Text Should contain a string to parse for the PPS attributes.
   * @return Returns an instance of the PpsAttribute with the contents of the
   *         parsed text.
   * @exception PPSException
   *              Exception is triggered if the format of attribute information
   *              is invalid.
   */
  public static PPSAttribute parse(String text) throws PPSException {
    // The line has the form name:encoding:value, with an optional qualifier prefix in brackets
    // before the name. A colon at position 0 or no colon at all is rejected below.
    int pos = text.indexOf(":");

    PPSQualifierState nameQualifier = PPSQualifierState.NOT_USED;
    PPSQualifierState indexQualifier = PPSQualifierState.NOT_USED;

    if (pos > 0) {
      String keyString;
      keyString = text.substring(0, pos);
      // Each qualifier letter takes the state that was pending: SET by default, or UNSET after a
      // '-'. Afterwards the pending state drops to NOT_USED, so "[n-i]" gives name SET and index
      // UNSET.
      if (keyString.startsWith("[")) {
        PPSQualifierState state = PPSQualifierState.SET;
        int i;
        for (i = 0; (i + 1) < keyString.length(); i += 1) {
          if (keyString.charAt(i + 1) == ']') {
            break;
          } else if (keyString.charAt(i + 1) == '-') {
            state = PPSQualifierState.UNSET;
          } else if (keyString.charAt(i + 1) == 'n') {
            nameQualifier = state;
            state = PPSQualifierState.NOT_USED;
         } else if (keyString.charAt(i + 1) == 'i') {
            indexQualifier = state;
            state = PPSQualifierState.NOT_USED;
          } else {
            throw new PPSException("Unknown qualifier: " + keyString.charAt(i + 1));
          }
        }

        // This is reached when the loop ran off the end of the key without finding ']'.
        if ((i + 1) >= keyString.length()) {
          throw new PPSException("Invalid format: " + text);
        }
        // This skips the '[' at 0 and the ']' at i + 1, so the key "[n]foo" becomes "foo".
        keyString = keyString.substring(i + 2);
      }

      // The second colon is searched for after the first one, so the value may itself contain
      // colons. For "a:json:x:y" the value is "x:y".
      int end = text.indexOf(":", pos + 1);
      if (end < 0) {
        throw new PPSException("Invalid format: " + text);
      }

      // the encoding lies between the first and the second colon
      String encoding = text.substring(pos + 1, end);
      String value;
      // A line ending at the second colon yields an empty value instead of failing.
      if (text.length() > (end + 1)) {
        value = text.substring(end + 1);
      } else {
        value = "";
      }

      PPSAttribute attribute = new PPSAttribute(keyString, encoding, value);
      attribute.indexQualifier = indexQualifier;
      attribute.nameQualifier = nameQualifier;
      return attribute;
    } else {
      throw new PPSException("Invalid format: " + text);
    }
  }

  /**
   * Generates a String containing the attributes information.
   *
   * @return The PpsAttribute is returned as a String containing the attributes
   *         information.
   */
  public final String serialize() {
    StringBuilder s = new StringBuilder();

    // Only one qualifier is written, and the name qualifier wins. An attribute with both
    // qualifiers set loses the index qualifier when serialized.
    if ((this.nameQualifier != PPSQualifierState.NOT_USED)
        || (this.indexQualifier != PPSQualifierState.NOT_USED)) {
      s.append("[");
      if (this.nameQualifier == PPSQualifierState.UNSET) {
        s.append("-n");
      } else if (this.nameQualifier == PPSQualifierState.SET) {
        s.append("n");
      } else if (this.indexQualifier == PPSQualifierState.UNSET) {
        s.append("-i");
      } else if (this.indexQualifier == PPSQualifierState.SET) {
        s.append("i");
      }
      s.append("]");
    }

    s.append(this.name);
    s.append(":");
    s.append(this.encoding);
    s.append(":");
    s.append(this.value);

    return s.toString();
  }

} // PpsAttribute
