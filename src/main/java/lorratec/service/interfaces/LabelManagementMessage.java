package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.label.Label;
import lorratec.om.label.LabelManagementCommand;

/**
 * LabelManagementMessage
 *
 *   lorratec.net.Message
 *   lorratec.service.interfaces.labelManagementMessage
 */
public class LabelManagementMessage extends Message
{
  static final long serialVersionUID = 123456L;

  /**
  * Create a LabelManagementMessage
  * @param sessionIdentifier: the session identifier
  * @param commandType: indicates if it is a label creation, deletion or modification
  * @param label: the label that is to be used
  * @param isFromTmr: indicates if the request comes from a TMR
  */
  public LabelManagementMessage(String sessionIdentifier, LabelManagementCommand.LabelManagementCommandType commandType,
      Label label, boolean isFromTmr)
  {
    super(sessionIdentifier);
    // An unlisted command type puts no type string, so the label shifts to index 0 and every
    // getter reads the wrong slot.
    switch(commandType)
    {
    case LABEL_CREATE:
      put("create");
      break;
    case LABEL_DELETE:
      put("delete");
      break;
    case LABEL_MODIFY:
      put("modify");
      break;
    default:
      break;
    }
    put(label);
    put(isFromTmr);
    setSecurityLevel(4);
  }

  public String getType()
  {
    return (String) get(0);
  }

  public Label getLabel()
  {
    return (Label) get(1);
  }

  public boolean isFromTmr()
  {
    // Unboxing throws if slot 2 holds null or is absent.
    return (Boolean) get(2);
  }
}
