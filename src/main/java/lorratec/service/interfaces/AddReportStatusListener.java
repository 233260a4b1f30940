package lorratec.service.interfaces;

import java.io.Serializable;

/**
 * This class is used to add a listener on the master client 
 * for getting report status changes
 *
 */
public class AddReportStatusListener implements Serializable {
  
  static final long serialVersionUID = 123456L;
  
  IReportStatusListener listener;
  
  public AddReportStatusListener(IReportStatusListener listener) {
    this.listener = listener;
  }

  public IReportStatusListener getListener() {
    return listener;
  }

  
} // end of AddReportStatusListener
