package lorratec.is;

import java.lang.reflect.Constructor;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.System_Out_Display;

/**
 * Implementation to add the actions for the windows extensions (browser and
 * viewer).<br>
 * The interaction is based on the {@link FeatureExtensionPoint} class.
 */
public final class ImagingServerUtilities {

    /**
     * Loaded by reflection so the extension stays optional at runtime.
     */
    private static String IS_EXTENSIONPOINT_CLASSNAME = "lorratec.mpr.imagingserver.actions.ImagingServerClientExtensionPoint";

    private static FeatureExtensionPoint fep = null;

    /**
     * Set in finally, so loading is attempted at most once even if it throws.
     */
    private static boolean extensionLoadingTried = false;

    /**
     * Obtain the list of actions to include in the browser (in the menu).
     */
    public static List<Action> getBrowserActions(BorneGUI bg) {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null)
            return fep.getBrowserActions(bg);
        else
            return null;
    }

    /**
     * Obtain the list of actions to include in the browser context menu.
     */
    public static List<Action> getBrowserContextMenuActions(BorneGUI bg) {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null)
            return fep.getBrowserContextMenuActions(bg);
        else
            return null;
    }

    /**
     * Obtain the list of actions to include in the viewer menu or toolbar
     * depending on the implementation of
     * {@link FeatureExtensionPoint#getViewerActions(ImageSliceViewer)}.
     */
    public static List<Action> getViewerActions(ImageSliceViewer isv) {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null)
            return fep.getViewerActions(isv);
        else
            return null;
    }

    /**
     * Not synchronized; concurrent first calls may each try to load the class.
     */
    private static FeatureExtensionPoint getExtensionPoint() {

        // we try only one time to obtain the extension point
        if (!extensionLoadingTried) {
            try {
                // Only loaded on HE installations; elsewhere fep stays null and the attempt is
                // still marked as done.
                if (tmr.isTmrHE() && fep == null) {
                    Class clazz = Class.forName(IS_EXTENSIONPOINT_CLASSNAME);
                    Constructor constructor = clazz.getConstructor();
                    fep = (FeatureExtensionPoint) constructor.newInstance();
                }
            } catch (Throwable e) {
                System_Out_Display.addSaveMsg("WARNING - ImagingServerClientExtensionPoint extension point not present or could not be loaded!");
            } finally {
                extensionLoadingTried = true;
            }
        }

        return fep;

    }
}
