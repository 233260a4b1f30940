/*
 * Menu action that shows an information dialog for the mobile device the manager resolves for the
 * given frame. It does nothing when no device is found and is offered only when the manager allows
 * mobile devices.
 */
package lorratec.entity.tmr.actions.mobile;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.mobile.MobileDevice;
import lorratec.entity.tmr.mobile.MobileDeviceInformationDialog;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.util.Language;

public class MobileDeviceInformationAction extends Action
{
	private final Frame frame;

	public MobileDeviceInformationAction(Frame frame)
	{
		super("MobileDeviceInfo", Language.translate("View mobile device information") + "...");

		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		MobileDevice device = MobileDeviceManager.getInstance().getMobileDevice(frame);
		if (device == null)
		{
			// Unlike the export action, a missing device here produces no error dialog.
			return;
		}

		MobileDeviceInformationDialog.showDialog(frame, device);
	}

	@Override
	public boolean isValid()
	{
		return MobileDeviceManager.getInstance().areMobileDevicesAllowed();
	}
}
