/*
 * A toggle for whether the current user is available for interactivity. Its shown value reads live
 * availability from InteractiveSlave. Setting it asks for contact info, stores the availability
 * and contact in the user parameters, and queues an InteractiveSetAvailablilityCommand. It listens
 * for availability events, which refresh the display, and for connection open and close events. On
 * open, initialSetValue replays the stored default silently. Static fields shared by all instances
 * remember the last requested value, so repeated silent replays send only once. cleanMemory
 * unregisters the listeners.
 */
package lorratec.entity.tmr.actions;

import java.awt.Dimension;

import org.apache.commons.lang3.StringUtils;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.tmr.InteractiveSetAvailablilityCommand;
import lorratec.interactivity.tmr.InteractiveSlave;
import lorratec.interactivity.tmr.InteractivityAvailabilityEvent;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class InteractiveSetAvailabilityAction extends BorneGUIToggleAction implements IEventListener {

    public static final String ID = "interactiveSetAvaiability";
    private static final String PROPERTY_NAME_AVAILABLE_BY_DEFAULT = "interactivity.availableByDefault";
    private static final String PROPERTY_NAME_CONTACTINFO = "interactivity.contactInfo";
    /**
     * The same wrapper instance is registered in the constructor and removed in cleanMemory, so
     * each removal matches its registration.
     */
    private final WeakEventListener weakEventListener = new WeakEventListener(this);
    /**
     * Static and overwritten by every initialSetValue call, so all instances see the most recently
     * loaded defaults.
     */
    private static boolean availableByDefault;
    private static String defaultContactInfo;
    /**
     * Marks the next setValue call as the startup replay. setValue clears it as soon as it reads
     * it.
     */
    private boolean initialSetValue = false;
    /**
     * Last requested availability across all instances. It is consulted only to skip duplicate
     * silent requests.
     */
    private static boolean interactiveAvailabilityAsked;
    private static boolean interactiveAvailabilityAskedValue;

    public InteractiveSetAvailabilityAction(BorneGUI browser) {
        super(browser, ID, Language.translate("Available for interactivity"), "interactivity_32.png");
        if (isInteractivityValid()) {
            // Listeners are added only under the same condition that cleanMemory checks before
            // removing them.
            InteractiveSlave.getInstance().getEventProducer().addEventListener(weakEventListener);
            ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
        }
    }

    @Override
    public void cleanMemory() {
        if (isInteractivityValid()) {
            InteractiveSlave.getInstance().getEventProducer().removeEventListener(weakEventListener);
            ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
        }
    }

    private static boolean isInteractivityValid() {
        return (tmr.isTmrHE() 
            && !tmr.isStandAlone());
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Interactivity");
    }

    @Override
    public boolean isValid() {
        // Unlike isActionEnabled, this also requires the HE, non-standalone mode.
        return isInteractivityValid()
            && ClientSessionManager.getCurrentSession() != null
            && thisLorratecApplication.getCurrentUserInstance() != null
            && InteractiveSlave.getInstance().hasCurrentUserInteractivityPermission();
    }

    @Override
    public boolean isActionEnabled() {
        return ClientSessionManager.getCurrentSession() != null
            && thisLorratecApplication.getCurrentUserInstance() != null
            && InteractiveSlave.getInstance().hasCurrentUserInteractivityPermission();
    }

    @Override
    public boolean getValue() {
        return isInteractivityValid()
            && InteractiveSlave.getInstance().isAvailable();
    }

    @Override
    public void setValue(boolean newValue) {
        // The current value is captured first so that only a real change is saved and sent.
        boolean oldValue = getValue();
        if (!isValid()) {
            return;
        }
        String phone = null;
        boolean silent = false;
        // In the startup replay the stored contact is reused, and the user is asked only if it is
        // blank. For example, with a default of true and no stored contact, the dialog appears
        // even at startup, and Cancel there sends nothing.
        if (initialSetValue) {
            // initial value: the command is sent silently
            initialSetValue = false;
            silent = true;
            if (newValue) {
                if (StringUtils.isBlank(defaultContactInfo)) {
                    defaultContactInfo = askContactInfo();
                    phone = defaultContactInfo;
                } else {
                    phone = defaultContactInfo;
                }
            }
        } else {
            if (newValue) {
                phone = askContactInfo();
            }
        }
        // Cancel in the contact dialog leaves the availability as it was
        if (newValue && phone == null) {
            return;
        }

        // An unchanged value saves and sends nothing. Switching off leaves phone null, so the
        // stored contact is kept and the command carries a null phone.
        if (newValue != oldValue) {
            // Save the value in the user parameters
            thisLorratecApplication.setProperty(PROPERTY_NAME_AVAILABLE_BY_DEFAULT, String.valueOf(newValue));
            thisLorratecApplication.saveThisUserParameter(getBrowser(), PROPERTY_NAME_AVAILABLE_BY_DEFAULT);

            if (phone != null) {
                thisLorratecApplication.setProperty(PROPERTY_NAME_CONTACTINFO, phone);
                thisLorratecApplication.saveThisUserParameter(getBrowser(), PROPERTY_NAME_CONTACTINFO);
            }
            setCommandInteractiveSetAvailability(newValue, phone, silent);
        }
    }

    /**
     * Non-silent requests are always sent and update the shared flags. A silent request with the
     * same value as the last request is dropped.
     */
    private synchronized void setCommandInteractiveSetAvailability(boolean newValue, String phone, boolean silent) {
        // For silent operations, if the same value has already been asked
        // there is no need of setting the availability a second time.
        if (silent 
            && interactiveAvailabilityAsked 
            && interactiveAvailabilityAskedValue == newValue) {
            return;
        }
        interactiveAvailabilityAsked = true;
        interactiveAvailabilityAskedValue = newValue;
        getBrowser().getDMManager().setCommand(
            new InteractiveSetAvailablilityCommand(newValue, phone, silent),
            CommandPriority.PRIORITY_NORMAL);       
    }

    private String askContactInfo() {
        LorratecInputDialog inputDialog = new LorratecInputDialog(Language.translate("Set available for interactivity"),
            Language.translate("Fill in contact informations (Phone number, Mobile,...)"),
            thisLorratecApplication.getReferenceFrame(),
            thisLorratecApplication.getProperties(PROPERTY_NAME_CONTACTINFO),
            true);         
        inputDialog.setIcon(LorratecDialog.ICON_QUESTION);
        inputDialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
        inputDialog.setMinimumSize(new Dimension(292, 180));
        inputDialog.setVisible(true);
        // Result 1 is the second button, Cancel, which gives null.
        return (inputDialog.getResult() == 1) ? null : inputDialog.getInputText().trim();
    }

    public void initialSetValue() {
        // Re-reads both defaults from the properties on every call. availableByDefault falls back
        // to false when unset.
        availableByDefault = thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_AVAILABLE_BY_DEFAULT, false);
        defaultContactInfo = thisLorratecApplication.getProperties(PROPERTY_NAME_CONTACTINFO);
        initialSetValue = true;
        setValue(availableByDefault);
    }

    @Override
    public void eventReceived(Event event) {
        // Availability events only refresh the shown value. A connection open first replays the
        // stored defaults, then re-evaluates whether the action is enabled. A close only
        // re-evaluates.
        if (event instanceof InteractivityAvailabilityEvent) {
            onValueChanged();
        } else if (event instanceof momo.MomoCloseEvent
                || event instanceof momo.MomoOpenEvent) {
            if (event instanceof momo.MomoOpenEvent) {
                initialSetValue();
            }
            reevaluateEnabledAction();
        }
    }
}
