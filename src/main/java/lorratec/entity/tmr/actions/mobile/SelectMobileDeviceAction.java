/*
 * Asks the user to pick a mobile device and stores the choice as the manager's default. A null
 * answer leaves the previous default in place, and the action is offered only when mobile devices
 * are allowed.
 */
package lorratec.entity.tmr.actions.mobile;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.mobile.MobileDevice;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.util.Language;

public class SelectMobileDeviceAction extends BorneGUIAction
{
	public SelectMobileDeviceAction(BorneGUI browser)
	{
		super(browser, "SelectMobileDevice", Language.translate("Select mobile device"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		MobileDeviceManager manager = MobileDeviceManager.getInstance();
		MobileDevice device = manager.askMobileDevice(getBrowser(), true);

		if (device != null)
		{
			manager.setDefaultMobileDevice(device);
		}
	}

	@Override
	public boolean isValid()
	{
		return MobileDeviceManager.getInstance().areMobileDevicesAllowed();
	}
}
