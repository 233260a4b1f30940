/*
 * Server-side gateway that loads an optional annotation-document extension point by reflection and
 * hands back its message handlers. Unlike the client gateways, it does not check the annotation
 * template property first, so it attempts to load the class on every call. A new instance is built
 * each time.
 */
package lorratec.annotation;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.extention.MessageHandlerExtensionPoint;
import lorratec.net.Message;
import lorratec.service.messageHandlers.MessageHandler;

@Deprecated
public final class AnnotationDocServerUtilities {
    private static final Logger LOGGER = LoggerFactory
            .getInstance().getLogger(LoggerCategory.TM_ANNOTATION_DOC);
    private static String ANNOTATION_EXTENSIONPOINT_CLASSNAME = "com.lorratec.server.AnnotationDocServerExtensionPoint";

    /**
     * Returns null, not an empty map, when the extension class cannot be loaded or instantiated.
     */
    public static Map<Class, MessageHandler<? extends Message>> getMessageHandlers() {
        MessageHandlerExtensionPoint mhep = getExtensionPoint();
        if (mhep != null) {
            return mhep.getMessageHandlers();
        }

        return null;
    }

    /**
     * Gets, as lazily as possible, an instance of the extension point
     *
     * @return an instance of MessageHandlerExtensionPoint or null
     */
    private static MessageHandlerExtensionPoint getExtensionPoint() {
        MessageHandlerExtensionPoint fep = null;

        // Any Throwable raised while loading the class, finding its no-argument constructor or
        // calling it is logged. The result is then null, so a missing server extension never
        // propagates an error.
        try {
            Class clazz = Class.forName(ANNOTATION_EXTENSIONPOINT_CLASSNAME);
            Constructor constructor = clazz.getConstructor();
            fep = (MessageHandlerExtensionPoint) constructor.newInstance();
        } catch (Throwable e) {
            LOGGER.error("A problem occurs during the instantiation of the AnnotationDocServer extension point", e);
        }

        return fep;
    }

}
