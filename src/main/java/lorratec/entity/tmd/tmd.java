package lorratec.entity.tmd;

import lorratec.entity.BasicEntity;
import lorratec.util.Language;

public class tmd extends BasicEntity {

    private TmdThread tmdThread = null;

    public tmd() {
        this(Language.translate("TM-Dicomizer"), Language.translate("TM-Dicomizer"));
    }

    /**
     * Subclasses can pass a null splash name to start without a splash screen.
     */
    protected tmd(String name, String splashName) {
        super(name);
        if (splashName != null)
            enableSplash(splashName);
    }

    /**
     * initializes application
     */
    @Override
    protected boolean initialize(String args[]) {

        // create the TmdThread instance, start the thread if instantiation succeeded and return the status
        tmdThread = new TmdThread();
        // The worker thread is started only when instantiation succeeds; on failure the status is
        // returned and nothing runs.
        boolean ok = tmdThread.instantiate(args);
        if (ok)
            tmdThread.start();
        return ok;
    }

    /**
     * performs clean up activities
     */
    @Override
    protected void cleanup() {
        // Assumes initialize ran first, since tmdThread is null until then.
        tmdThread.setCommand(TmdThread.COMMAND_EXIT);
    }
}
