/*
 * Shows a small status label whose icon and tooltip tell whether a mobile device is connected. The
 * label listens to MobileDeviceManager for connection events, and a background worker also reads
 * the current device once, six seconds after construction, so the icon is set even before any
 * event arrives. Device scanning runs only while the label is in a displayed hierarchy: addNotify
 * starts it and removeNotify stops it. Mouse input opens a popup of device actions or, on a double
 * click, either prompts for a device or runs the SearchMobileDocs action, and each connection
 * event refreshes the icon and shows a balloon that closes itself after three seconds.
 */
package lorratec.entity.tmr.mobile;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lorratec.awt.ImageIconManager;
import lorratec.awt.SwingWorker;
import lorratec.awt.actions.Action;
import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.styles.BalloonTipStyle;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;
import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class MobileDeviceBrowserComponent extends JLabel implements IEventListener
{
    /** Parent frame */
    private final JFrame frame;
    /** Borne GUI instance */
    private final BorneGUI borneGUI;
    /**
     * Constructor
     *
     * @param borneGUI
     */
    public MobileDeviceBrowserComponent(BorneGUI borneGUI)
    {
        super();
        this.borneGUI = borneGUI;
        // The same BorneGUI is kept twice: as borneGUI for its action registry and as frame, the
        // JFrame owner passed to the device prompt, so BorneGUI must be a JFrame.
        this.frame = borneGUI;
        // listen for insertion or removal of mobile devices
        MobileDeviceManager.getInstance().getEventProducer().addEventListener(this);
        // initialize state in a background worker
        new SwingWorker<MobileDevice>()
        {
            @Override
            public MobileDevice construct()
            {
                // small delay before reading the initial device state
                try
                {
                    // Waits 6000 ms before asking the manager for the current device; an
                    // interruption is logged and the device is still read, only sooner.
                    Thread.sleep(6000);
                }
                catch(InterruptedException ex)
                {
                    System_Out_Display.addSaveError(ex);
                }
                // May return null, which updateForDevice shows as the disconnected icon.
                return MobileDeviceManager.getInstance().getCurrentlyConnectedMobileDevice();
            }

            @Override
            public void finished()
            {
                // getValue hands over the device read in construct, null included.
                updateForDevice(getValue());
            }
        }.start();
    }

    /*
     * @see java.awt.Component#addNotify()
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        final MobileDeviceManager manager = MobileDeviceManager.getInstance();
        // Scanning is tied to the label being in a displayed hierarchy; removeNotify stops it
        // again.
        manager.startScanForDevices();
        // add custom mouse adapter
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // Both press and release check isPopupTrigger because platforms differ on which of
                // the two events opens a context menu.
                if(e.isPopupTrigger())
                    onPopup(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                if(e.isPopupTrigger())
                    onPopup(e);
                else if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                {
                    // double click
                    if(manager.getConnectedMobileDevices() == null)
                        // prompt for a device
                        manager.getMobileDevice(frame);
                    else
                    {
                        // search for mobile documents
                        final Action action = borneGUI.getActions().getAction("SearchMobileDocs");
                        // The action is looked up by name and run only if it is registered and
                        // enabled; it is called with a null event.
                        if(action != null && action.isActionEnabled())
                            action.actionPerformed(null);
                    }
                }
            }
        });
    }

    /*
     * @see java.awt.Component#removeNotify()
     */
    @Override
    public void removeNotify()
    {
        super.removeNotify();
        // Stops the scan started in addNotify, so scanning does not continue once the label leaves
        // the hierarchy.
        MobileDeviceManager.getInstance().stopScanForDevices();
    }

    /**
     * Called when showing popup menu
     */
    private void onPopup(MouseEvent e)
    {
        final MobileDeviceManager manager = MobileDeviceManager.getInstance();
        MobileDevice mobileDevice = manager.getCurrentlyConnectedMobileDevice();
        JPopupMenu menu = new JPopupMenu();
        // Without a current device only the selection action is offered; with one, search and
        // information are offered too, the action names being separated by semicolons.
        if(mobileDevice == null)
            borneGUI.getActions().addActionsToMenu(menu, "SelectMobileDevice");
        else
            borneGUI.getActions().addActionsToMenu(menu, "SearchMobileDocs;SelectMobileDevice;MobileDeviceInfo");
        // addActionsToMenu may add nothing, so the menu is shown at the mouse position only when
        // it holds at least one item.
        if(menu.getComponentCount() != 0)
            menu.show(this, e.getX(), e.getY());
    }

    /**
     * Updates UI to show the status of the specified device
     *
     * @param mobileDevice null indicates no device is selected
     */
    private void updateForDevice(MobileDevice mobileDevice)
    {
        // null gives the usb-ko icon and a translated message; otherwise the usb-ok icon is shown
        // with the device's own description as tooltip.
        if(mobileDevice == null)
        {
            setIcon(ImageIconManager.getInstance().retrieveIconFromName("usb-ko_16.png"));
            setToolTipText(Language.translate("No mobile device connected"));
        }
        else
        {
            setIcon(ImageIconManager.getInstance().retrieveIconFromName("usb-ok_16.png"));
            setToolTipText(mobileDevice.getDescription());
        }
    }

    /*
     * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
     */
    @Override
    public void eventReceived(Event e)
    {
        // Only connection events are handled; any other event is ignored.
        if(e instanceof MobileDeviceManager.MobileDeviceConnectedEvent)
        {
            final MobileDeviceManager.MobileDeviceConnectedEvent ev = (MobileDeviceManager.MobileDeviceConnectedEvent)e;
            // The new device may be null, which both updateForDevice and showBalloon treat as no
            // device.
            final MobileDevice newConnectedDevice = ev.getNewConnectedDevice();
            // update within EDT
            SwingUtilities.invokeLater(new Runnable()
            {
                // Posted with invokeLater so the icon, tooltip and balloon are changed on the
                // event dispatch thread, whatever thread sent the event.
                public void run()
                {
                    updateForDevice(newConnectedDevice);
                    showBalloon(newConnectedDevice);
                }
            });
        }
    }

    /**
     * Informs the user with a balloon that the mobile device changed
     *
     * @param mobileDevice
     */
    protected void showBalloon(MobileDevice mobileDevice)
    {
        String msg;
        // A device puts its path on a second HTML line; null gives the no-device message.
        if(mobileDevice != null)
            msg = "<html>" + Language.translate("Mobile device changed") + " :<br>" + mobileDevice.getPath() + "</html>";
        else
            msg = "<html>" + Language.translate("No mobile device available") + "</html>";
        final BalloonTipStyle style = new RoundedBalloonStyle(7, 7, BalloonTip.BALLOON_BACKGROUND, BalloonTip.BALLOON_BORDER_COLOR);
        final JLabel label = new JLabel(msg);
        label.setForeground(BalloonTip.BALLOON_FOREGROUND);
        final BalloonTip balloonTip = new BalloonTip(this, label, style, true);
        balloonTip.addDefaultMouseListener(true);
        // hide the balloon tooltip after specified time
        final Timer balloonTimer = new Timer(3000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                balloonTip.closeBalloon();
            }
        });
        // One-shot timer: after 3000 ms it closes this balloon once; each call builds its own
        // balloon and timer, so balloons from events close together can overlap.
        balloonTimer.setRepeats(false);
        balloonTimer.start();
    }

    /*
     * @see javax.swing.JComponent#getToolTipLocation(java.awt.event.MouseEvent)
     */
    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
        // Places the tooltip's top-left one label height above the label's top-left, e.g. y = -16
        // for a 16 px high label, so it opens above the label rather than over it.
        return new Point(0, -getHeight());
    }
}
