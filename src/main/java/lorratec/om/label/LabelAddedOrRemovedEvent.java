/*
 * Records one request to add and remove labels across a set of documents, together with the
 * requesting user and the fromTmr flag. The event source is always the ServerLabelManager
 * singleton. The added labels, removed labels and login can also be read through string
 * properties. getLogin and the "login" property call the user directly, so both need a non-null
 * user.
 */
package lorratec.om.label;

import java.util.Arrays;
import java.util.List;

import lorratec.db.LorratecSQL;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.event.Event;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Generated when labels are added to or removed from documents.
 */
public class LabelAddedOrRemovedEvent extends Event implements IStringProperties {
  private final List<Label> labelsToAdd;
  private final List<Label> labelsToRemove;
  private final DmIdentificationList documentIds;
  private final LabelUser user;
  private final boolean fromTmr;
  private final LorratecSQL mLorratecSQL;

  public LabelAddedOrRemovedEvent(LorratecSQL lorratecSQL,
                                  List<Label> labelsToAdd,
                                  List<Label> labelsToRemove,
                                  DmIdentificationList documentIds,
                                  LabelUser user,
                                  boolean fromTmr) {
    // The source is the server label manager, not the caller, so listeners cannot use getSource to
    // find out who raised the event.
    super(ServerLabelManager.getInstance());
    this.mLorratecSQL = lorratecSQL;
    this.labelsToAdd = labelsToAdd;
    this.labelsToRemove = labelsToRemove;
    this.documentIds = documentIds;
    this.user = user;
    this.fromTmr = fromTmr;
  }

  public List<Label> getLabelsToAdd() {
    return labelsToAdd;
  }

  public List<Label> getLabelsToRemove() {
    return labelsToRemove;
  }

  public DmIdentificationList getDocumentIds() {
    return documentIds;
  }

  public LabelUser getUser() {
    return this.user;
  }

  public boolean getFromTmr() {
    return this.fromTmr;
  }

  public String getLogin() {
    return this.user.getLogin();
  }

  @Override
  public String getCategory() {
    return "LabelAddedOrRemovedEvent";
  }

  public LorratecSQL getLorratecSQL() {
    return mLorratecSQL;
  }

  @Override
  public Object getPropertyValue(String propertyName) throws PropertiesException {
    // Property names are matched ignoring case, and getAvailablePropertyNames lists the same three
    // names; any other name throws PropertiesException.
    if ("addedLabels".equalsIgnoreCase(propertyName)) {
      return this.labelsToAdd;
    } else if ("removedLabels".equalsIgnoreCase(propertyName)) {
      return this.labelsToRemove;
    } else if ("login".equalsIgnoreCase(propertyName)) {
      return this.user.getLogin();
    } else {
      throw new PropertiesException(this, propertyName);
    }
  }

  @Override
  public List<String> getAvailablePropertyNames() {
    return Arrays.asList("addedLabels", "removedLabels", "login");
  }
}
