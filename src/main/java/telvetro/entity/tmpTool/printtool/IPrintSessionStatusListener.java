package telvetro.entity.tmpTool.printtool;

import javax.print.PrintService;

/**
 * 
 * This class listen to one or several PrintSession.
 * A "session" is the highest level to represent a print.
 */
public interface IPrintSessionStatusListener {
    /**
     * Notifies that a print job has been created. Thie method has not to be
     * blocking
     */
    public void onSessionStarted(PrintSession ps);

    /**
     * Notifies that a print job has failed. Thie method has not to be blocking
     */
    public void onSessionFailed(PrintSession ps, String message);

    /**
     * Notifies that a print job has been successfully terminated. Thie method has not to be blocking
     */
    public void onSessionSucceeded(PrintSession ps);

    /**
     * Notifies that a print job has benn canceled. Thie method has not to be blocking
     */
    public void onSessionCanceled(PrintSession ps);

    /**
     * Notifies a warning on a print job. Thie method has not to be blocking
     */
    public void onSessionWarning(PrintSession ps, String message);

    /**
     * Notifies the IPrintSession status changes. Its value is the same than the
     * one in IPrintSession. This method has to be non locking
     */
    public void onSessionStatusChanged(PrintSession ps, int status);

    /**
     * Notifies the print service that is used
     */
    public void onPrinterUsed(PrintService prnService);
} // interface IPrintSessionStatusListener
