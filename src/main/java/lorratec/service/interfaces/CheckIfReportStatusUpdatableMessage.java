/*
 * Session-scoped message carrying one UpdateReportStatusInfo at field 0, which getInfo reads back;
 * the constructor also sets security level 4.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.UpdateReportStatusInfo;

public class CheckIfReportStatusUpdatableMessage extends Message {
  
  static final long serialVersionUID = 123456L;
  
  public CheckIfReportStatusUpdatableMessage(String ident, UpdateReportStatusInfo info) {
    super(ident);
    put(info);
    setSecurityLevel(4);
  } // end of CheckIfReportStatusUpdatableMessage

  public UpdateReportStatusInfo getInfo() {
   
  	return (UpdateReportStatusInfo)get(0);
  } // end of getInfo    
  
} // end of class CheckIfReportStatusUpdatableMessage
