/*
 * Message carrying a UserIdentification at field 0 and a PresetData at field 1; no session
 * identifier is passed, so only the no-argument base constructor runs.
 */
package lorratec.service.interfaces;

import lorratec.db.UserIdentification;
import lorratec.generic.userPreferences.PresetData;
import lorratec.net.Message;

public class DeleteUserPresetDataOnServerMessage extends Message {
  
  static final long serialVersionUID = 123456L;
  
  public DeleteUserPresetDataOnServerMessage(UserIdentification userIdentification, PresetData preset) {
    put(userIdentification);
    put(preset);
  } // end of DeleteUserPresetDataOnServerMessage

  /**
   * Index 1 follows the constructor's put order, with the preset stored after the user.
   */
  public PresetData getPresetData() {
    return (PresetData)get(1);
  } // end of getPresetData
  
  public UserIdentification getUserIdentification() {
    return (UserIdentification)get(0);
  } // end of getUserIdentification   

  

} // end of class DeleteUserPresetDataOnServerMessage
