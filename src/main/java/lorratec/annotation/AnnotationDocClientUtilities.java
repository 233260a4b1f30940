/*
 * Client-side gateway to an optional annotation-document feature. The feature is loaded by
 * reflection from a fixed class name and used only through the FeatureExtensionPoint interface. It
 * is enabled only when the annotation template name property is set. Every public call builds a
 * fresh extension point and falls back to false or null when none is available.
 */
package lorratec.annotation;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.reflect.Constructor;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;

public final class AnnotationDocClientUtilities {
    private static final Logger LOGGER = LoggerFactory
            .getInstance().getLogger(LoggerCategory.TM_ANNOTATION_DOC);
    /**
     * Public because AnnotationQueryClientUtilities reads the same property to decide whether its
     * feature is enabled.
     */
    public final static String ANNOTATION_TEMPLATE_NAME_PROPERTY = "annotation.template.name";
    private static String ANNOTATION_EXTENSIONPOINT_CLASSNAME = "com.lorratec.client.AnnotationDocClientExtensionPoint";

    public static boolean isAvailable() {
        return getExtensionPoint() != null;
    }

    /**
     * Gets, as lazily as possible, an instance of the extension point
     *
     * @return an instance of FeatureExtensionPoint or null
     */
    private static FeatureExtensionPoint getExtensionPoint() {

        // The "" default treats an unset property the same as an empty one. In both cases the
        // feature counts as unavailable and no class loading is attempted.
        String annotationTemplateName = thisLorratecApplication
                .getProperties(ANNOTATION_TEMPLATE_NAME_PROPERTY, "");
        if (annotationTemplateName == null || annotationTemplateName.isEmpty()) {
            return null;
        }

        FeatureExtensionPoint fep = null;

        // Each call loads the class and builds a new instance through its public no-argument
        // constructor; nothing is cached. Any Throwable, including a missing class or a linkage
        // error, is logged and turns into a null result.
        try {
            Class clazz = Class.forName(ANNOTATION_EXTENSIONPOINT_CLASSNAME);
            Constructor constructor = clazz.getConstructor();
            fep = (FeatureExtensionPoint) constructor.newInstance();
        } catch (Throwable e) {
            LOGGER.error("A problem occurs during the instantiation of the AnnotationDocClient extension point", e);
        }

        return fep;
    }

    /**
     * Returns null, not an empty list, when the feature is unavailable, so callers must check for
     * null.
     */
    public static List<Action> getViewerContextMenuActions(ImageSliceViewer isv) {
        FeatureExtensionPoint fep = getExtensionPoint();
        if (fep != null) {
            return fep.getViewerContextMenuActions(isv);
        }

        return null;
    }

}
