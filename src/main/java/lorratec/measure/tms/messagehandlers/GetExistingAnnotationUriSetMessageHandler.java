/*
 * Finds which of the requested annotation URIs already exist, using MeasureService on a one-thread
 * executor created per call, with a configurable wait limit. On success the response built by
 * GetExistingAnnotationUriSetMessage.buildResponse is returned. The task does not catch its own
 * exceptions, so service failures, timeouts and interruptions all take the same path in
 * executeForMaximumDuration.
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

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.GetExistingAnnotationUriSetMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetExistingAnnotationUriSetMessageHandler implements MessageHandler<GetExistingAnnotationUriSetMessage>{

	/** A logger. */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	/** A performance logger. */
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

	@Override
	public Message perform(final GetExistingAnnotationUriSetMessage msg, MomoRMIImpl momoRMIImpl)
			throws LorratecDBException, NoDBconnectionException {
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<Message> future = service.submit(new Callable<Message>() {
			@Override
	        public Message call() throws Exception {
				// An exception thrown here reaches executeForMaximumDuration as an
				// ExecutionException.
				return GetExistingAnnotationUriSetMessage.buildResponse(
						MeasureService.getInstance().getExistingAnnotationUriSetIn(msg.getRequestAnnotationUriSet()));
			}
		});
		try {
			return executeForMaximumDuration(msg, future);
		} finally {
			service.shutdownNow();
		}
	}

	/**
	 * On failure returns the request message itself, changed in place, with an ErrorMessage
	 * inserted at index 0. The caller sees the error first, followed by the request's own
	 * contents.
	 */
	private static Message executeForMaximumDuration(Message source, Future<Message> future) {
		try {
			// Timeout in seconds from annotation.registry.comparison.timeout, 120 by default; the
			// task is interrupted by the caller's executor shutdown when it expires.
			Integer maxDuration = thisLorratecApplication.getIntProperty("annotation.registry.comparison.timeout", 120);
			return future.get(maxDuration, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOGGER.error("Error while retrieving existing annotation URI set", e);
			source.insertAt(new ErrorMessage("Error while retrieving existing annotation URI set"), 0);
			return source;
		}
	}

}
