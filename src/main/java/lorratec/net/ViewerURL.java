package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.dm;
import lorratec.om.image.viewer.ViewerType;

public class ViewerURL implements Serializable {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * method ViewerURL: parametrized constructor, name is simply composed
   * @param userName String
   * @param dmId String
   * @param emId String
   * @param viewer String
   */
  public ViewerURL(String userName, String dmId, String emId, String viewer) {
    // Default name is dmId, emId and viewer joined by spaces, e.g. "d1 e2 v3".
    this(userName, dmId, emId, viewer, dmId + " " + emId + " " + viewer);
  }

  /**
   * method ViewerURL: parametrized constructor
   * @param userName String
   * @param dmId String
   * @param emId String
   * @param viewer String
   * @param name String
   */
  public ViewerURL(String userName, String dmId, String emId, String viewer,
                   String name) {
    setUserName(userName);
    setDmId(dmId);
    setEmId(emId);
    setViewer(viewer);
    setName(name);
  }

  /**
   * method dump: dump url
   */
  public void dump() {
    LOGGER.info("ViewerURL:dump: ViewerURL " + userName + " " + dmId + " " +
                emId + " " + viewer + " " + name);
  }

  /**
   * method toString: override toString
   * @return String
   */
  public String toString() {
    return "ViewerURL/" + userName + "/" + dmId + "/" + emId +
        "/" + viewer + "/" + name + "/";
  }

  String userName = null;
  String dmId = null;
  String emId = null;
  String viewer = null;
  String name = null;

  /**
   * getters
   * @return String
   */
  public String getUserName() {
    return userName;
  }
  public String getDmId() {
    return dmId;
  }
  public String getDmName() {
    // Looked up on each call, not stored, so the result reflects the current state of
    // ViewerManager.
    dm d = ViewerManager.retrieveDm(dmId, ViewerType.VIEWER_UNKNOWN);

    if (d != null) {
      return d.getName();
    }
    return null;
  }
  public String getEmId() {
    return emId;
  }
  public String getViewer() {
    return viewer;
  }

  /**
   * setters
   * @param name String
   */
  public void setUserName(String name) {
    userName = name;
  }
  public void setDmId(String name) {
    dmId = name;
  }
  public void setEmId(String name) {
    emId = name;
  }
  public void setViewer(String name) {
    viewer = name;
  }
  public void setName(String nam) {
    name = nam;
  }
  public String getName() {
    return name;
  }

  /**
   * method clone: override clone (return a copy of *this* )
   * @return Object
   */
  public Object clone() {
    // Built through the constructor, not super.clone(); the String fields are shared between
    // original and copy.
    ViewerURL v = null;

    v = new ViewerURL(getUserName(), getDmId(), getEmId(),
                      getViewer(), getName());
    return v;
  }

  /**
   * method hashCode: overrride hashCode using all attributes
   * @return int
   */
  public int hashCode() {
    return new HashCodeBuilder(17, 37).
        append(userName).append(dmId).append(emId).append(viewer).append(name).
        toHashCode();
  }

  /**
   * method equals: override equals
   * @param o Object
   * @return boolean
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (!(o instanceof ViewerURL)) {
      return false;
    }

    ViewerURL v = (ViewerURL)o;
    // Fields are compared one by one; a null field equals only a null field.
    return Objects.equals(userName, v.getUserName()) && Objects.equals(dmId, v.getDmId())
        && Objects.equals(emId, v.getEmId()) && Objects.equals(viewer, v.getViewer())
        && Objects.equals(name, v.getName());
  }
}
