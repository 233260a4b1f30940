package lorratec.entity.tmr.mobile;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

/**
 * Allows to view information on the connected mobile device as well as to remove data from it.
 */
public class MobileDeviceInformationAction extends Action
{
    /** Parent */
    private final Frame frame;
    /**
     * Constructor
     *
     * @param frame
     */
    public MobileDeviceInformationAction(Frame frame)
    {
        // "MobileDeviceInfo" is the id the browser component's popup menu uses to find this
        // action.
        super("MobileDeviceInfo", Language.translate("View mobile device information") + "...");
        this.frame = frame;
    }

    /*
     * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The manager may prompt the user for a device; a null result means nothing was chosen,
        // and the action then does nothing.
        final MobileDevice mobileDevice = MobileDeviceManager.getInstance().getMobileDevice(frame);
        if(mobileDevice == null)
            return;
        MobileDeviceInformationDialog.showDialog(frame, mobileDevice);
    }

    /*
     * @see lorratec.awt.actions.Action#isValid()
     */
    @Override
    public boolean isValid()
    {
        // The action exists only when the manager allows mobile devices.
        return MobileDeviceManager.getInstance().areMobileDevicesAllowed();
    }
}
