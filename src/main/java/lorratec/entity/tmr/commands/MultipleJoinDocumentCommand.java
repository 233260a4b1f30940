/*
 * Groups join-document commands so they run concurrently. Callers add commands, and performCommand
 * submits each one to a fixed thread pool. The pool size comes from the maxParallelOpenings
 * property, defaults to the processor count and is capped at six.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;

public class MultipleJoinDocumentCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private List<JoinDocumentsCommand> commandList = new ArrayList<JoinDocumentsCommand>();

    public void addJoinCommand(final JoinDocumentsCommand command) {
        this.commandList.add(command);
    }

    public boolean isEmpty() {
        return this.commandList.isEmpty();
    }

    @Override
    public void performCommand(final DMManager dm) {

        int maxNbParallelThreads = thisLorratecApplication.getIntProperty("maxParallelOpenings", Runtime.getRuntime().availableProcessors());
        // Example: a property value of 8 gives 6 threads, and a value of 4 gives 4.
        maxNbParallelThreads = Math.min(6, maxNbParallelThreads);

        ExecutorService executor = Executors.newFixedThreadPool(maxNbParallelThreads);
        for (final JoinDocumentsCommand command : this.commandList) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    command.performCommand(dm);
                }
            });
        }
        // shutdown stops new submissions but does not wait, so performCommand returns while the
        // joins may still be running on pool threads.
        executor.shutdown();
    }

}
