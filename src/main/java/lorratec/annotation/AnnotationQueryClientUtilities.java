/*
 * Client-side gateway to an optional annotation-query feature, loaded by reflection and used
 * through FeatureExtensionPoint. It is enabled only by the same template-name property that the
 * annotation-document client checks, so both features switch on and off together. Each public call
 * builds a new extension point instance, and each call is a no-op or returns null or false when
 * the feature is unavailable.
 */
package lorratec.annotation;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.reflect.Constructor;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.generic.thisLorratecApplication;

public final class AnnotationQueryClientUtilities {
    private static final Logger LOGGER = LoggerFactory
            .getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);
    private static String AQ_EXTENSIONPOINT_CLASSNAME = "com.lorratec.client.AnnotationQueryClientExtensionPoint";

    /**
     * Returns null when the feature is unavailable; callers must check for null before using the
     * list.
     */
    public static List<Action> getBrowserActions(BorneGUI bg) {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null) {
            return fep.getBrowserActions(bg);
        }

        return null;
    }

    /**
     * Calls reset on a newly built instance, and does nothing when no instance can be created.
     */
    public static void reset() {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null) {
            fep.reset();
        }
    }

    /**
     * Answers the question by attempting a full instantiation, so each check also loads and builds
     * the class.
     */
    public static boolean isAvailable() {
        return getExtensionPoint() != null;
    }

    /**
     * Gets, as lazily as possible, an instance of the extension point
     *
     * @return an instance of FeatureExtensionPoint or null
     */
    private static FeatureExtensionPoint getExtensionPoint() {

        String annotationTemplateName = thisLorratecApplication
                .getProperties(AnnotationDocClientUtilities.ANNOTATION_TEMPLATE_NAME_PROPERTY, "");
        if (annotationTemplateName == null || annotationTemplateName.isEmpty()) {
            return null;
        }

        FeatureExtensionPoint fep = null;

        // Failures of any kind, including linkage errors, are logged and turned into a null result
        // instead of being thrown.
        try {
            Class clazz = Class.forName(AQ_EXTENSIONPOINT_CLASSNAME);
            Constructor constructor = clazz.getConstructor();
            fep = (FeatureExtensionPoint) constructor.newInstance();
        } catch (Throwable e) {
            LOGGER.error("A problem occurs during the instantiation of the AnnotationQueryClient extension point", e);
        }

        return fep;
    }

}
