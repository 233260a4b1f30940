/*
 * Computes a nearby graph string for a list of URIs in a given RDF syntax, on a single-thread
 * executor, waiting at most the "measures.retrieve.timeout" seconds (default 30). The answer
 * always holds one string. On success it is the graph. A failure inside the task gives the
 * exception message instead, and a timeout or interruption gives the full stack trace, so the
 * caller receives text in every case.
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
import lorratec.measure.message.GetUriListNearbyGraphMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetUriListNearbyGraphMessageHandler implements MessageHandler<GetUriListNearbyGraphMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(final GetUriListNearbyGraphMessage msg, final MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Message> future = service.submit(new Callable<Message>() {

            public Message call() throws Exception {

                Message answer = new Message();
                try {
                    // The URI list and syntax key come straight from the message and are passed on
                    // unchanged.
                    String nearbyGraph = MeasureService.getInstance().getUriListNearbyGraph(msg.getUriList(), msg.getRdfSyntaxKey());
                    answer.put(nearbyGraph);
                } catch (Exception e) {
                    LOGGER.error("Error while retrieving nearby graph", e);
                    // The error text goes into the same slot as the graph, so the answer's type
                    // does not reveal a failure.
                    answer.put(e.getMessage());
                }
                return answer;
            }
        });

        try {
            Integer maxDuration = thisLorratecApplication.getIntProperty("measures.retrieve.timeout", 30);
            return (future.get(maxDuration, TimeUnit.SECONDS));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String message  = "Retrieving nearby graph computation error";
            LOGGER.error(message, e);
            Message answer = new Message();
            // Unlike the measures handlers, this builds a new Message instead of changing the
            // request.
            answer.put(ExceptionUtils.getStackTrace(e));
            return answer;
        } finally {
            // Runs on both paths. cancel(true) interrupts a task still running after a timeout and
            // has no effect once the task has completed. shutdown then lets the executor thread
            // end.
            future.cancel(true);
            service.shutdown();
        }
    }
}
