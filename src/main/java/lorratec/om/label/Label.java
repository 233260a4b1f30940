/*
 * A label that can be stored and sent across streams. Two labels are equal when their ids are
 * equal, and nothing else is compared. A label is private when it has an owning user, a role label
 * when it has a role name, and public when it is neither. Serialization writes a tagged block of
 * fields through TMSerialiser, and fillFromOIS reads the fields back in the same order. Static
 * helpers split "user:name" display strings, and getForegroundColor picks black or white text to
 * contrast with the label color.
 */
package lorratec.om.label;

import java.awt.Color;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserRole;
import lorratec.util.StringUtilities;
import lorratec.util.properties.IFunctionProperties;

public class Label implements IFunctionProperties, Serializable {
  /**
   * isCritical is true at or above this priority, so a label at the default priority of 50 is not
   * critical.
   */
  public static final int CRITICAL_PRIORITY = 101;
  static final long serialVersionUID = 123456L;
  static final String serialTagName = Label.class.getName();
  private String name;
  /**
   * -1 means no color is set: getForegroundColor returns white and DisplayedTextRegularLabel
   * paints a black background.
   */
  private int color = -1;
  private String description = "";
  private boolean isPrivate = false;
  private boolean isRole = false;
  private boolean isVisible = false;
  private boolean isFavorite = false;
  private int priority = 50;
  private LabelUser user = null;
  private String role = null;
  private String id = "";
  private String labelCategory = "";

  /**
   * Label factory which create a default private label.
   * @param users list of users of the current instance
   * @return The created label.
   */
  public static Label createDefaultPrivateLabel(List<LabelUser> users) {
    // The first user in the list becomes the owner, so an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    return new Label("", "", "", "", true, false, -1, users.get(0));
  }

  /**
   * Create a new public label with default values.
   * @return the newly created label.
   */
  public static Label createDefaultPublicLabel() {
    // Public labels are created visible and with no user.
    return new Label("", "", "", "", false, true, -1, null);
  }

  /**
   *  Default constructor for a label.
   */
  public Label() { }

  /**
   * Constructor.
   */
  protected Label(String id, String name, String description, String category, boolean isPrivate, boolean isVisible, int color, LabelUser user) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.isPrivate = isPrivate;
    this.isVisible = isVisible;
    this.color = color;
    this.user = user;
    this.labelCategory = category;
  }

  /**
   * Constructor.
   */
  public Label(String id, String name, String description, String category, boolean isPrivate, boolean isVisible, Color color, LabelUser userName) {
    // getRGB keeps the alpha byte, so an opaque color gives an int with its top byte set.
    this(id, name, description, category, isPrivate, isVisible, color.getRGB(), userName);
  }

  public int getColor() {
    return this.color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isPrivate() {
    return this.isPrivate;
  }

  public boolean isRole() {
    return this.isRole;
  }

  public boolean isPublic() {
    // Either flag makes a label non-public; toString checks isPrivate before isRole.
    return !isPrivate && !isRole;
  }

  public void setPrivate(boolean isPrivate) {
    this.isPrivate = isPrivate;
  }

  public void setRole(boolean isRole) {
    this.isRole = isRole;
  }

  public boolean isVisible() {
    return this.isVisible;
  }

  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LabelUser getUser() {
    return this.user;
  }

  public void setUser(LabelUser user) {
    this.user = user;
  }

  public String getRoleName() {
    return this.role;
  }

  public void setRoleName(String role) {
    this.role = role;
  }

  @Override
  public String getCategory() {
    return "label";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Label label = (Label)o;

    // Two labels with the same id are equal even if their names or colors differ, and two null ids
    // also count as equal.
    if (id != null ? !id.equals(label.id) : label.id != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the id alone, which matches equals.
    return (id != null ? id.hashCode() : 0);
  }

  @Override
  public String toString() {
    String result = "#<Label " + getName() + " " + getId() + " ";
    if (isPrivate()) {
      result += "Private ";
      if (this.isVisible) {
        result += "visible";
      } else {
        result += "hidden";
      }
      // The private branch calls getUser directly, so a private label is expected to carry a user.
      result += " user:" + getUser().getLogin();
    } else if (isRole()) {
      result += "Role ";
      if (this.isVisible) {
        result += "visible";
      } else {
        result += "hidden";
      }
    } else {
      result += "Public";
    }

    result += ">";
    return result;
  }

  public String getId() {
    return id;
  }

  private void writeObject(ObjectOutputStream oos) throws Exception {
    // Java serialization goes through the tagged format with a streaming method of -1; readObject
    // passes an empty version and header path.
    writeToOOS(oos, -1);
  }

  private void readObject(ObjectInputStream ois) throws Exception {
    fillFromOIS(ois, "", "", -1);
  }

  public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
    // The fields are written between a start tag and an end tag. fillFromOIS casts them back in
    // exactly this order, so any field added or moved here must be changed in both methods.
    // Primitives are boxed to Integer and Boolean, which match those casts.
    oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
    oos.writeObject(getId());
    oos.writeObject(name);
    oos.writeObject(color);
    oos.writeObject(description);
    oos.writeObject(isPrivate);
    oos.writeObject(isVisible);
    // A Boolean flag comes before the optional user, so the reader knows whether a LabelUser block
    // follows.
    if (user != null) {
      oos.writeObject(true);
      user.writeToOOS(oos, streamingMethod);
    } else {
      oos.writeObject(false);
    }
    oos.writeObject(priority);
    oos.writeObject(isFavorite);
    oos.writeObject(labelCategory);
    oos.writeObject(isRole);
    oos.writeObject(role);
    oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
  }

  public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws Exception {
    try {
      // The category is reset first, so it does not keep an old value if reading stops before that
      // field.
      labelCategory = "";

      // Skips ahead to this label's start tag before reading any field.
      TMSerialiser.seek(ois, "s" + serialTagName);
      String serialTag = "e" + serialTagName;

      this.id = (String)TMSerialiser.getNextObject(ois, serialTag);
      this.name = (String)TMSerialiser.getNextObject(ois, serialTag);
      this.color = (Integer)TMSerialiser.getNextObject(ois, serialTag);
      this.description = (String)TMSerialiser.getNextObject(ois, serialTag);
      this.isPrivate = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
      this.isVisible = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
      boolean hasUser = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
      if (hasUser) {
        this.user = new LabelUser();
        this.user.fillFromOIS(ois, version, headerPath, streamingMethod);
      }
      this.priority = (Integer)TMSerialiser.getNextObject(ois, serialTag);
      this.isFavorite = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
      this.labelCategory = (String)TMSerialiser.getNextObject(ois, serialTag);
      this.isRole = (Boolean)TMSerialiser.getNextObject(ois, serialTag);
      // An EndTAGException is caught and ignored below, so any fields not yet read when it is
      // thrown keep their current values.
      this.role = (String)TMSerialiser.getNextObject(ois, serialTag);

      // Moves the stream past this label's end tag, skipping any objects left after the known
      // fields.
      TMSerialiser.seek(ois, serialTag);
    } catch (EOFException|OptionalDataException eof) {
      // Running out of data or hitting primitive data is reported as ClassNotFoundException naming
      // the tag.
      throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
    } catch (TMSerialiser.EndTAGException endTAG) {
    }
  }

  public String getDisplayName() {
    if (isPrivate()) {
      // A private label owned by the session user shows its bare name; labels owned by other users
      // show "login:name".
      if (getUser().equals(LabelUser.createFromSession())) {
        return getName();
      } else {
        return getUser().getLogin() + ":" + getName();
      }
    } else {
      return getName();
    }
  }

  public Color getForegroundColor() {
    // Counts the channels above 200, and two or more give black text. For example, 0xFFFF00 has
    // red and green at 255, so the count is 2 and the text is black; 0x0000FF counts 1, so the
    // text is white.
    int brightColourCount = 0;
    int color = getColor();
    if (color == -1) {
      return Color.white;
    }
    Color labelColor = new Color(color);
    if (labelColor.getBlue() > 200) {
      brightColourCount++;
    }
    if (labelColor.getRed() > 200) {
      brightColourCount++;
    }
    if (labelColor.getGreen() > 200) {
      brightColourCount++;
    }
    if (brightColourCount >= 2) {
      return Color.black;
    } else {
      return Color.white;
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Extract the user name part from a label full name.
   * @return the user name
   */
  public static String getUserNameFromLabelName(String displayName) {
    if (displayName == null) {
      return null;
    }

    // A trailing ':' means the text is all user name, so "abc:" gives "abc". A leading ':' means
    // there is no user, so the result is "".
    if (displayName.endsWith(":")) {
      return displayName.substring(0, displayName.length() - 1);
    } else if (displayName.startsWith(":")) {
      return "";
    } else {
      String[] tokens = StringUtilities.getTokens(displayName, ":", false);

      // A user name is returned only when the ':' split gives exactly two tokens and the first is
      // not empty; otherwise the result is null.
      if (tokens.length != 2) {
        return null;
      } else if (!tokens[0].isEmpty()) {
        return tokens[0];
      } else {
        return null;
      }
    }
  }

  /**
   * Extract the label name part from a label full name.
   * @return the label name
   */
  public static String getLabelNameFromLabelName(String displayName) {
    if (displayName == null) {
      return null;
    }

    if (displayName.endsWith(":")) {
      return "";
    } else if (displayName.startsWith(":")) {
      return displayName.substring(1);
    } else {
      // Outside the ':' edge cases, one leading and one trailing '%' or '*' are removed before
      // splitting, so "*urgent*" becomes "urgent".
      if (displayName.startsWith("%") || displayName.startsWith("*")) {
        displayName = displayName.substring(1);
      }

      if (displayName.endsWith("%") || displayName.endsWith("*")) {
        displayName = displayName.substring(0, displayName.length() - 1);
      }

      String[] tokens = StringUtilities.getTokens(displayName, ":", false);

      // If the split gives anything other than two tokens with a non-empty first token, the whole
      // stripped string is taken as the label name.
      if (tokens.length != 2) {
        return displayName;
      } else if (!tokens[0].isEmpty()) {
        return tokens[1];
      } else {
        return displayName;
      }
    }

  }

  public boolean isFavorite() {
    return isFavorite;
  }

  public void setFavorite(boolean isFavorite) {
    this.isFavorite = isFavorite;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(final int priority) {
    this.priority = priority;
  }

  public String getLabelCategory() {
    return labelCategory;
  }

  public void setLabelCategory(String labelCategory) {
    this.labelCategory = labelCategory;
  }

  /**
   * Checks whether the label appartains to given roles.
   * @param roles the roles of the user
   * @return true if the user has at least one role of this label
   */
  public boolean checkRoles(List<UserRole> roles) {
    // Role names are compared ignoring case. Labels that are not role labels, or that have no role
    // name, never match.
    if (isRole() && getRoleName() != null) {
      for (final UserRole role : roles) {
        if (role.getName().equalsIgnoreCase(getRoleName())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks whether the label belongs to one of the given users.
   * @param users instances of user
   * @return true if the label is from one of the users
   */
  public boolean checkUsers(List<LabelUser> users) {
    // Only private labels with a user can match, and the comparison uses LabelUser.equals.
    if (isPrivate() && getUser() != null) {
      for (final LabelUser user : users) {
        if (user.equals(getUser())) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isCritical() {
    return priority >= CRITICAL_PRIORITY;
  }
}
