/*
 * Sends mail through ActiveSupport for four emergency error types, and only when mail is enabled.
 * Other types, and all types while mail is disabled, do nothing.
 */
package lorratec.util;

import lorratec.util.log.ErrorType;
import lorratec.util.log.System_Out_Display_Logger;
import lorratec.util.mail.MailProperties;

@Deprecated
public class System_Out_Display_EmailLogger implements
		System_Out_Display_Logger {

	@Override
	public void log(ErrorType type,
			String text, Throwable exception, String id, String completeMsgText) {
		int mailType = -1;
		boolean sendMail = false;
		if (MailProperties.isMailEnabled()) {

			// Each emergency type maps to its own code for ActiveSupport.sendMail: 1, 6, 2 and 4
			// in case order.
			switch (type) {
			case TYPE_EMERGENCY:
				mailType = 1;
				sendMail = true;
				break;
			
			case TYPE_EMERGENCY_TOP_PRIORITY:
				mailType = 6;
				sendMail = true;
				break;
			case TYPE_EMERGENCY_CLEAR:
				mailType = 2;
				sendMail = true;
				break;
			case TYPE_EMERGENCY_LOW_PRIORITY:
				sendMail = true;
				mailType = 4;
				break;
			default:
				sendMail = false;
				
			}
			
			if(sendMail){
				ActiveSupport.sendMail(mailType, text, id, null);
			}

		}

	}

	@Override
	public String getLoggerName() {
		return "Email logger";
	}

}
