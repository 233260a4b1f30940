/*
 * Adapts a callback into a command. performCommand stores the DMManager and then calls the Run
 * callback with this command. The callback can then reach the manager through getDm and publish a
 * value with setResult for the caller to read afterwards.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;

public class RunnableCommand<T> extends DMManagerCommand {

    public interface Run {
        void run(final RunnableCommand command);
    }

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private final Run runnable;
    private T result = null;
    private DMManager dm;

    public RunnableCommand(final Run runnable) {
        super();
        this.runnable = runnable;
    }

    @Override
    public void performCommand(final DMManager dm) {
        this.dm = dm;
        try {
            // Checked or runtime failures from the callback are logged and rethrown wrapped in a
            // RuntimeException.
            this.runnable.run(this);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public T getResult() {
        return this.result;
    }

    public void setResult(final T result) {
        this.result = result;
    }

    public DMManager getDm() {
        return this.dm;
    }

}
