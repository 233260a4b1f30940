/*
 * Action that moves anatomical comparison from the V2 algorithm to the external one and restarts
 * the comparison. Its tooltip, icon and algorithmHumanName are recomputed from the viewer's
 * comparison mode and RegistrationManager's version in the constructor, after each trigger and on
 * each isActionEnabled call. Triggering forces a restriction by request, notifies anatomical
 * viewers, resets ComparisonManager, and starts a new anatomy comparison with this viewer as
 * originator. It is enabled only in comparison mode 3 while the version is V2.
 */
package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerComparisonStarter;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.DebugTools;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

@SuppressWarnings("unused")
public class PromoteComparisonAlgorithmAction
        extends ImageSliceViewerAction
        implements IEventListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

    private static final String NONE_HUMAN_NAME = "None";

    public static final String V2_HUMAN_NAME = "Fast";
    public static final String V2_HUMAN_NAME_SHORT = "Fs";

    public static final String EXTERNAL_HUMAN_NAME = "Fine";
    public static final String EXTERNAL_HUMAN_NAME_SHORT = "Fn";

    /**
     * Appended to the tooltip only when the current version is V2.
     */
    private static final String TOOLTIP_SUFFIX = ", promote to " + EXTERNAL_HUMAN_NAME;

    public static final String ID = "PromoteComparisonAlgorithmAction";

    private static final String NAME = "Fine comparison";

    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);

    /**
     * Name chosen by the last updateTooltip call and returned by getRefiningMode. In anatomy mode
     * with a version that is neither V2 nor EXTERNAL, neither branch assigns it, so it and the
     * icon keep their previous values.
     */
    private String algorithmHumanName;

    public PromoteComparisonAlgorithmAction(ImageSliceViewer iw) {
        super(iw, ID, Language.translate(NAME), "comparison-algorithm-fine_32.png");

        setDefaultAccelerator(DEFAULT_ACCELERATOR);
        updateTooltip();
    }

    /**
     * Example: anatomy mode with V2 gives the untranslated text "Comparison algorithm: Fast,
     * promote to Fine" and the fast icon. Any mode other than anatomy gives "None" and the compare
     * icon.
     */
    private void updateTooltip() {
        String ttSuffix = "";
        ImageSliceViewer isv = getImageSliceViewer();
        if(isv.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY) {
            RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager.getInstance().getAnatomicalComparisonVersion();
            if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.V2) {
                algorithmHumanName = V2_HUMAN_NAME;
                ttSuffix = TOOLTIP_SUFFIX;
                setIconName("comparison-algorithm-fast_32.png");

            }
            else if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL) {
                algorithmHumanName = EXTERNAL_HUMAN_NAME;
                setIconName("comparison-algorithm-fine_32.png");
            }
        }
        else {
            algorithmHumanName = NONE_HUMAN_NAME;
            setIconName("document-compare_32.png");
        }
        setTooltip(Language.translate("Comparison algorithm") + ": " + algorithmHumanName + Language.translate(ttSuffix));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The guard skips the debug call when debug is off. The message always names Fast to Fine,
        // whatever the prior version was.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Algorithm promoted from {} to {}",
                    V2_HUMAN_NAME, EXTERNAL_HUMAN_NAME);
        }
        // Forced before the tooltip refresh, so updateTooltip reads the version after the
        // restriction is applied.
        RegistrationManager.getInstance().forceComparisonRestriction(RegistrationManager.AnatomicalComparisonRestrictionCause.BY_REQUEST);
        this.updateTooltip();
        ComparisonManager cm = ComparisonManager.getInstance();
        String infoLineMessage = Language.translate("Fine algorithm activated");
        // First notification with the activation message; a second notification follows before the
        // manager is reset.
        cm.notifyAnatomicalViewersFromAlgorithmPromotion(infoLineMessage);

        ImageSliceViewer originViewer = getImageSliceViewer();
        // The starter is built and flagged for anatomy comparison with this viewer as originator
        // before the reset, but compare runs only after cm.reset().
        ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(originViewer);
        imageSliceViewerComparisonStarter.setUseAnatomyComparison(true);
        imageSliceViewerComparisonStarter.setiAmTheOriginator(true);

        // reset the graphics, reset the registration, reset the comparison mode.
        cm.notifyAnatomicalViewersFromAlgorithmPromotion("");
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Algorithm promoted from Viewer #{}, reseting Comparison Manager", originViewer.hashCode());
        }
        cm.reset();

        // log a trace for debug
        String initializeID = "";
        // initializeID gets a value only when trace is on, combining the viewer hash and a
        // timestamp so the compare call can be tied to this request in the log.
        if (LOGGER.isTraceEnabled()) {
            initializeID = "PromoteComparisonAlgorithmAction request from Viewer #" + originViewer.hashCode() + " @" + DebugTools.getTimeStamp(System.currentTimeMillis());
            LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}",
                    initializeID);
        }

        // triggers the new comparison mode with the external algorithm
        imageSliceViewerComparisonStarter.compare(true, initializeID);
        // Asks the singleToolbarManager to refresh the icon
        SingleToolbarManager.getInstance().refreshSingleToolbarActionState();
    }

    @Override
    public boolean isValid() {
        // Offered only while the viewer has a DICOM study loaded.
        dicomStudy dicomStudy = this.getImageSliceViewer().getDicomStudy();
        return dicomStudy != null;
    }

    @Override
    public boolean isActionEnabled() {
        boolean actionEnabled = false;
        // Starts false, so a null viewer or any mode other than 3 disables the action. In mode 3,
        // only V2 enables it; EXTERNAL or any other version leaves it disabled.
        if(getImageSliceViewer() != null) {
            int comparisonMode = getImageSliceViewer().getComparisonMode();
            switch (comparisonMode) {
                case 3:
                    // check the algorithm used
                    RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager.getInstance().getAnatomicalComparisonVersion();
                    if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.V2) {
                        actionEnabled = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // Each enablement check also refreshes the tooltip and icon to match the current mode and
        // version.
        this.updateTooltip();
        return actionEnabled;
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Comparison algorithm");
    }

    @Override
    public void eventReceived(Event<?> event) {
        // nothing tbd
    }

    /**
     * Returns Fast, Fine or None as set by the last updateTooltip call, or null if no call has
     * assigned it.
     */
    public String getRefiningMode() {
        return this.algorithmHumanName;
    }
}
