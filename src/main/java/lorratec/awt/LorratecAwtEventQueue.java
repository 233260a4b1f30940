package lorratec.awt;

import java.awt.AWTEvent;
import java.awt.EventQueue;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * The event queue of the application: an error thrown while an event is handled is logged with
 * the event that caused it, instead of ending the dispatch of that event silently.
 */
public class LorratecAwtEventQueue extends EventQueue
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	protected void dispatchEvent(AWTEvent event)
	{
		try
		{
			// Errors are caught as well as runtime exceptions, so the dispatch goes on with the
			// next event; nothing is rethrown.
			super.dispatchEvent(event);
		}
		catch (RuntimeException | Error e)
		{
			LOGGER.error("Error while dispatching " + event, e);
		}
	}
}
