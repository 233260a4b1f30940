package lorratec.util.mail;

import java.util.Date;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import lorratec.util.System_Out_Display;

/**
 *
 * Queue of MailRequest.
 *
 * This particular specialization of MailRequestsQueue doesn't send emails.
 * It is used to avoid duplicated emails.
 *
 */
public final class CleaningQueue extends MailRequestsQueue {

    /**
     * Instantiate a new queue.
     *
     * Set up the delay in milliseconds between two elements of the
     * cleaning queue to be processed.
     *
     * The blacklist holds requests that were found as duplicates of a
     * request still in the queue; any identical request is then dropped.
     *
     * blacklistDelay defines a delay in milliseconds after which requests
     * are removed from the blacklist.
     *
     * Default values are used when the properties cannot be read.
     */
    public CleaningQueue() {
        // When the property lookup throws, fall back to a 20 second cleaning delay and log the
        // failure instead of failing construction.
        try {
            this.setDelayInMilliseconds(MailProperties.getCleaningDelayPropertyInMilliseconds());
        } catch (final Exception exception) {
            this.setDelayInMilliseconds(20 * 1000 /* 20 seconds */);
            System_Out_Display.addSaveError(exception,
                getClass().getName() + " - CleaningQueue() - CleaningDelay property undefined - Default value used:" +
                this.getDelayInMilliseconds() + " milliseconds");
        }
        // The blacklist delay is read separately, so a failure here keeps the cleaning delay
        // already set above.
        try {
            this.blacklistDelay = MailProperties.getBlacklistDelayPropertyInMilliseconds();
        } catch (final Exception exception) {
            this.blacklistDelay = 5 * 60 * 1000;
            System_Out_Display.addSaveError(exception,
                getClass().getName() + " - CleaningQueue() - BlacklistDelay property undefined - Default value used:" +
                blacklistDelay + " milliseconds");
        }
    }

    /**
     * Get the delay between two emails duplicate check.
     */
    public int getCleaningDelayInMilliseconds() {
        return this.getDelayInMilliseconds();
    }

    /**
     * Set the delay between two duplicates check.
     */
    public void setCleaningDelayInMilliseconds(final int newDelayInMilliseconds) {
        // Clamped to at least 1 ms, so zero or negative input becomes 1.
        this.setDelayInMilliseconds(Math.max(1, newDelayInMilliseconds));
    }

    /**
     * Get the duration of the blacklistDelay.
     */
    public int getBlacklistDelayInMilliseconds() {
        return blacklistDelay;
    }

    /**
     * Set the delay duration for the blacklisted requests.
     */
    public void setBlacklistDelayInMilliseconds(final int newDelayInMilliseconds) {
        // Clamped to at least 1 ms; with 1 ms, entries leave the blacklist on the next check.
        this.blacklistDelay = Math.max(1, newDelayInMilliseconds);
    }

    /**
     * Add a new MailRequest to the queue.
     */
    @Override
    public boolean addRequest (final MailRequest request) {
        // A null request is never queued, but the return value still comes from
        // isRequestInTheQueue(null).
        if (request != null) {
            if (!this.isDuplicate(request)) {
                super.addRequest(request);
            }
        }
        // True whenever the request is in the queue, whether it was just added or was already
        // there.
        return this.isRequestInTheQueue(request);
    }

    /**
     * Add the rows representing this queue to the passed DefaultTableModel.
     *
     * @param model DefaultTableModel to receive rows.
     */
    public void addRowsToModel (final DefaultTableModel model) {
        super.addRowsToModel(model, "Cleaning queue");
    }

    /**
     * This method puts a request in the black list if it is a duplicate
     * of a request in the queue and not blacklisted yet.
     *
     * @return true if the request is blacklisted or has a duplicate in the queue,
     * false otherwise.
     */
    private boolean isDuplicate(final MailRequest request) {
        /* Check if the blacklist has outdated elements and remove them if necessary */
        this.cleanBlacklist();

        /* Check whether the request is in the blacklist */
        final boolean requestInBlackList = this.isRequestInBlackList(request);

        /* Check whether the request has a recent duplicate in the queue */
        final boolean requestInQueue = this.isRequestInQueue(request);

        /* Add the new request to the blacklist if it is a valid duplicate */
        if (request != null && requestInQueue && !requestInBlackList) {
            // Only the first duplicate is blacklisted; later identical requests match the
            // blacklist entry and are dropped until it expires.
            this.blacklist.addElement(request);
        }
        // Either match alone makes the request count as a duplicate, so it is not added.
        return requestInBlackList || requestInQueue;
    }

    /**
     * Check if an request is in the queue.
     *
     * @param request the request we are looking for.
     * @return true if request has been found in the queue,
     * or false if it hasn't been found in the queue.
     */
    private boolean isRequestInQueue(final MailRequest request) {
        boolean result = false;
        if (request != null && !this.isEmpty()) {
            MailRequest currentRequest = null;
            searchingFile:
            for (int requestIndex = 0; requestIndex < size(); requestIndex++) {
                currentRequest = requestAt(requestIndex);
                /* Check all fields but the timestamp */
                if (request.isIdenticalTo(currentRequest)) {
                    // A match counts only if it arrived within the cleaning delay of the queued
                    // one. Example: queued at 1000, delay 20000, so a copy at 21000 is a duplicate
                    // and one at 21001 is not.
                    if (request.getTimestamp() <= currentRequest.getTimestamp() + this.getCleaningDelayInMilliseconds()) {
                        /* Duplicate found */
                        result = true;
                        break searchingFile;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Check if an request is in the blacklist.
     *
     * @param request the request we are looking for.
     * @return true if request has been found, or false if it hasn't been found.
     */
    private boolean isRequestInBlackList(final MailRequest request) {
        boolean result = false;
        if (request != null && !this.blacklist.isEmpty()) {
            MailRequest currentBlacklistedRequest = null;
                 searchingFile:
            for (int blacklistedRequestIndex = 0; blacklistedRequestIndex < blacklist.size(); blacklistedRequestIndex++) {
                // The blacklist is a raw Vector, so every element is cast; only MailRequest
                // instances are ever added.
                currentBlacklistedRequest = ((MailRequest)blacklist.elementAt(blacklistedRequestIndex));
                // Identity ignores timestamps here, so any identical request matches until its
                // entry is cleaned out.
                if (request.isIdenticalTo(currentBlacklistedRequest)) {
                    result = true;
                    break searchingFile;
                }
            }
        }
        return result;
    }

    /**
     * This function removes the blacklisted requests whose timestamp is more than
     * blacklistDelay ms ago.
     */
    private void cleanBlacklist() {
        if (!this.blacklist.isEmpty()) {
            MailRequest currentBlacklistedRequest = null;
            for (int blacklistedRequestIndex = 0; blacklistedRequestIndex < blacklist.size(); blacklistedRequestIndex++) {
                currentBlacklistedRequest = ((MailRequest)blacklist.elementAt(blacklistedRequestIndex));
                // Age is measured against the blacklisted copy's own timestamp. With the default
                // 300000 ms delay, an entry stamped 300000 ms ago is removed.
                if ((new java.util.Date().getTime() - currentBlacklistedRequest.getTimestamp()) >= blacklistDelay) {
                    // Removing shifts later elements down by one, which is why the index is
                    // stepped back.
                    this.blacklist.removeElement(currentBlacklistedRequest);
                    /* The next element has shifted to the current index */
                    blacklistedRequestIndex--;
                }
            }
        }
    }

    /** Delay in milliseconds after which requests leave the blacklist. */
    private int blacklistDelay = 5 * 60 * 1000;
    /** Blacklist used to prevent duplicates. */
    private final java.util.Vector blacklist = new java.util.Vector();
}
