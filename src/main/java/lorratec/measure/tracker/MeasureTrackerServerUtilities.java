/*
 * Lets server code fetch message handlers from an optional extension, found by class name. Each
 * call builds a new extension instance by reflection and returns its handler map, keyed by Class.
 * If loading fails, the call logs the error and returns null.
 */
package lorratec.measure.tracker;

import java.lang.reflect.Constructor;
import java.util.Map;

import lorratec.extention.MessageHandlerExtensionPoint;
import lorratec.net.Message;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;

public final class MeasureTrackerServerUtilities
{
	private static String MT_EXTENSIONPOINT_CLASSNAME = "com.lorratec.server.MeasureTrackerServerExtensionPoint";
	
	/**
	 * Returns null when the extension cannot be loaded, so callers must check for null before
	 * registering handlers.
	 */
	public static Map<Class, MessageHandler<? extends Message>> getMessageHandlers()
	{
		MessageHandlerExtensionPoint mhep = getExtensionPoint();
		if (mhep != null)
		{
			return mhep.getMessageHandlers();
		}
		return null;
	}
	
	/**
	 * Any Throwable from loading, constructor lookup, casting or construction is logged and yields
	 * null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static MessageHandlerExtensionPoint getExtensionPoint()
	{
		MessageHandlerExtensionPoint fep = null;
		try
		{
			Class clazz = Class.forName(MT_EXTENSIONPOINT_CLASSNAME);
			Constructor constructor = clazz.getConstructor();
			fep = (MessageHandlerExtensionPoint)constructor.newInstance();
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e, "A problem occurs during the instanciation of the MeasureTrackerServer extension point !");
		}		
		return fep;
	}	
}
