package lorratec.util.mail;

import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;

import lorratec.util.System_Out_Display;

/**
 *
 * Queue of MailRequest.
 *
 * This particular specialization of MailRequestsQueue tries to deliver
 * emails.
 *
 */
public final class DeliveryQueue extends MailRequestsQueue {

    /**
    * Constructor.
    *
    * Instantiate a new queue.
    *
    * Set up the delay in milliseconds between two emails sending.
    */
    public DeliveryQueue(){
        // Failing to read the retry delay falls back to 5 minutes and is logged instead of
        // aborting construction.
        try {
            this.setDelayInMilliseconds(MailProperties.getRetryDelayPropertyInMilliseconds());
        } catch (final Exception exception) {
            this.setDelayInMilliseconds(5 * 60 * 1000);
            System_Out_Display.addSaveError(exception,
                getClass().getName() + " - DeliveryQueue() - RetryDelay property undefined - Default value used:" +
                this.getDelayInMilliseconds() + " milliseconds");
        }
    }

    /**
     * Get the delay between 2 sendings of emails.
     */
    public int getRetryDelayInMilliseconds() {
        return this.getDelayInMilliseconds();
    }

    /**
     * Set the delay between 2 sendings of emails.
     */
    public void setRetryDelayInMilliseconds(final int newDelayInMilliseconds) {
        // Unlike the cleaning delay setter, this value is passed on without clamping.
        this.setDelayInMilliseconds(newDelayInMilliseconds);
    }

    /**
     * Add a new MailRequest to the queue.
     *
     * This particular method splits emails with more than one
     * recipient into several emails.
     */
    @Override
    public boolean addRequest(final MailRequest request) {
        boolean result = false;
        // A null request adds nothing and returns false.
        if (request != null) try {
            // Recipients are split on commas, spaces and semicolons, and each address becomes its
            // own request with all other fields copied.
            final StringTokenizer splitRecipients = new StringTokenizer(MailUtilities.convertEmailAddress(request.getRecipient()), ", ;");
            // Starts as true, so a recipient string with no tokens adds nothing and still returns
            // true.
            result = true;
            while (splitRecipients.hasMoreTokens()) {
                // Short-circuit: after the first failed add, later recipients are skipped but
                // still consumed from the tokenizer.
                result = result && super.addRequest(new MailRequest(
                    request.getSender(),
                    request.getEntity(),
                    splitRecipients.nextToken(),
                    request.getSubject(),
                    request.getBody(),
                    request.getAttachedFilePath(),
                    request.getServerAddress(),
                    request.getPriority(),
                    request.getId(),
                    request.getType(),
                    request.getNumberOfTries(),
                    request.getUserName(),
                    request.getPassword(),
                    request.getSmtpPort()
                ));
            }
        } catch (final Exception exception) {
            // Any exception from conversion or construction is logged and reported as false;
            // requests already added stay queued.
            System_Out_Display.addSaveError(exception);
            result = false;
        }
        return result;
    }

    /**
     * Add the rows representing this queue to the passed DefaultTableModel.
     *
     * @param model DefaultTableModel to receive rows.
     */
    public void addRowsToModel (final DefaultTableModel model) {
        super.addRowsToModel(model, "Delivery queue");
    }
}
