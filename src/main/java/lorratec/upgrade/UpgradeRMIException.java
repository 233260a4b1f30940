/*
 * ServiceException subtype for upgrade remote-call errors, with an optional message.
 */
package lorratec.upgrade;

import lorratec.service.ServiceException;

public class UpgradeRMIException extends ServiceException {

	public UpgradeRMIException() {
		super();
	}

	public UpgradeRMIException(String theMessage) {
		super(theMessage);
	}
}
