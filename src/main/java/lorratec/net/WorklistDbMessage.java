/*
 * A Vector subclass that adds nothing but an explicit serial version.
 */
package lorratec.net;

import java.util.Vector;

public class WorklistDbMessage extends Vector {
  public WorklistDbMessage() {
    super();
  }
  private static final long serialVersionUID = -1506570237777912126L;
}
