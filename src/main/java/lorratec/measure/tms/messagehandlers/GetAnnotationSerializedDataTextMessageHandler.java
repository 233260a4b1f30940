/*
 * Fetches the serialized data text for one annotation URI through MeasureService on a separate
 * thread, waiting a limited time for the result. Failures come back in two forms. An exception
 * inside the service call yields an ErrorMessage with just the exception message. A timeout,
 * interruption or execution failure of the wait yields an ErrorMessage with the full stack trace.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.GetAnnotationSerializedDataTextMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetAnnotationSerializedDataTextMessageHandler implements MessageHandler<GetAnnotationSerializedDataTextMessage>{
	/** A logger. */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	public Message perform(final GetAnnotationSerializedDataTextMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
	NoDBconnectionException{
		// A new single-thread executor is created per call and shut down before returning.
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<Message> future = service.submit(new Callable<Message>() {

			@Override
			public Message call() throws Exception {
				Message answer = new Message();
				try {
					// Whatever the service returns becomes the single element of the answer.
					answer.put(MeasureService.getInstance().getAnnotationSerializedDataText(msg.getAnnotationUri()));
				} catch (Exception e) {
					LOGGER.error("Error while retrieving annotation serialized data text", e);
					// Service failures are returned as an ErrorMessage carrying the plain message string.
					answer.put(new ErrorMessage(e.getMessage()));
				}
				return answer;
			}
		});

		try {
			// Timeout in seconds from measures.retrieve.timeout, 30 by default; after it expires
			// the task is interrupted and its result is discarded.
			Integer maxDuration = thisLorratecApplication.getIntProperty("measures.retrieve.timeout", 30);
			// The task catches its own exceptions, so this wait mostly fails on timeouts or
			// interrupts.
			return future.get(maxDuration, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			String message = "Retrieving annotation serialized data text computation error";
			LOGGER.error(message, e);
	        Message answer = new Message();
			answer.put(new ErrorMessage(ExceptionUtils.getStackTrace(e)));
			return answer;
		} finally {
			// Runs on both the success and the error path, so each call releases its own executor.
			service.shutdownNow();
		}
	}
}
