/*
 * ServiceException subtype that can be built with no details, with a message, or with a message
 * and its underlying cause.
 */
package lorratec.momo;

import lorratec.service.ServiceException;

public class MomoRMIException extends ServiceException
{

   /**
    * Constructor
    */
   public MomoRMIException() {
   }
   
   public MomoRMIException(String msg, Throwable e) {
      super(msg, e);
   }
   
   public MomoRMIException(String msg) {
      super(msg);
   }
   
}
