/*
 * Serializable holder for a single warning text, returned unchanged by both getMessage and
 * toString.
 */
package lorratec.net;

import java.io.Serializable;

public class WarningMessage implements Serializable {

  public WarningMessage(String msg) {
    this.msg = msg;
  }
  public String getMessage() {
    return msg;
  }
  public String toString() {
    return msg;
  }
  private String msg;
  private static final long serialVersionUID = 6444336990422045808L;
}
