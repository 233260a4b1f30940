/*
 * Runs one delivery thread per destination address, taking receiver vectors from an ordered,
 * duplicate-free queue one at a time and handing each to the subclass's executeReceiverVector.
 * addReceiverVector puts high-priority items at the head and wakes the worker through the queue's
 * monitor, and raises a queue-length emergency when a threshold is passed. run waits between
 * attempts, backing off after failures, then deletes the item's entity for this address on
 * success, drops it once expired or not retryable, or otherwise requeues it behind related items.
 * The queue is guarded by locking on the set itself, while the manager's own monitor is used only
 * to cut the retry wait short. The same queue feeds an online info table whose popup actions can
 * refresh, retry now, reorder or remove items.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.OrderedIterator;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.util.ActiveSupport;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public abstract class AbstractDestinationManager extends Thread implements IOnlineInfo, IOnlineInfoPopupListener {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    /**
     * An emergency is raised when a failure happens with retries equal to this value, and is
     * cleared by a later success while retries is above it.
     */
    private static final int MAX_RETRIES_BEFORE_EMERGENCY = 7;
    /**
     * The last column must stay the file name: getSelectedReceiverVectors reads it back from that
     * position to find the queued item behind a selected row.
     */
    private static final String[] COLUMN_NAMES = new String[] {"Position", "type", "Element name", "Patient", "Destination", "Retries", "Expiration", "File name"};

    /**
     * Holds one entry per column of COLUMN_NAMES, in the same order.
     */
    private static final int[] COLUMN_WIDTHS = new int[] {20, -1, -1, -1, -1, 20, -1, -1};

    protected String address;
    protected routingDm routingdm;
    protected String nickname;
    protected ActiveSupport.MaxLength maxQueueLength = ActiveSupport.MaxLength.getDefault();
    /**
     * Each flag records that its threshold alert was sent, so the alert goes out once until
     * onRemovedReceiverVector clears it.
     */
    private boolean isMaxLengthEmergencySent;
    private boolean isMaxLengthEmergencyRedCodeSent;
    /**
     * Holds the item that run has taken off the queue and is executing, so duplicate checks and dm
     * lookups still find it; it is reset to null in a finally block.
     */
    private AbstractReceiverVector currentReceiverVector;

    /**
     * A ListOrderedSet keeps insertion order and ignores adds of an element it already holds,
     * which is why reordering code removes an item before adding it again. Every access here is
     * synchronized on this set, and run also waits on it while it is empty.
     */
    protected final ListOrderedSet<AbstractReceiverVector> queue = new ListOrderedSet<>();
    /**
     * Counts consecutive failed attempts for the whole destination rather than per item; it sets
     * the backoff in run, and every table row shows this same value.
     */
    private int retries;
    /**
     * When set to a future time, run waits until then before the next attempt; run clears it after
     * every wait, and the "Retry now" action clears it too.
     */
    protected Calendar doNotRetryBefore;

    /**
     * The thread name also serves as the nickname that prefixes debug log lines.
     */
    public AbstractDestinationManager(final routingDm routingdm, final String address, final String threadName) {
        super(threadName);
        this.routingdm = routingdm;
        this.address = address;
        this.nickname = threadName;
    }

    /**
     * Returns true when delivered and false when the attempt failed; a momoNonRetryableException
     * makes run delete the item's entity for this address instead of retrying.
     */
    protected abstract boolean executeReceiverVector(final AbstractReceiverVector recvVect, final String address) throws momo.momoException;

    public void addReceiverVector(final AbstractReceiverVector recvVect) {
        PERF_LOGGER.info("addReceiverVector: " + (recvVect == null ? null : recvVect.getName() + " (" + recvVect.toString() + ")"));
        // A null vector is only logged and otherwise ignored.
        if (recvVect != null) {
            // A forward vector equivalent to one already queued or in progress is deleted instead
            // of being queued.
            if (!isRVAlreadyPresent(recvVect)) {
                synchronized (queue) {
                    // Inserting at index 0 makes the item the next one taken, so among several
                    // high-priority items the most recently added runs first.
                    if (recvVect.isHighPriority()) {
                        queue.add(0, recvVect);
                    } else {
                        queue.add(recvVect);
                    }
                    // Wakes the run thread if it is blocked on an empty queue.
                    queue.notifyAll();
                }
                // A threshold of 0 or less disables that check. With max 100 and red code 500, the
                // 101st item sends the alert and sets the normal flag; the 501st sends it again
                // because the red-code flag is still false.
                if ((maxQueueLength.getMaxLength() > 0 && !isMaxLengthEmergencySent && queue.size() > maxQueueLength.getMaxLength())
                        || (maxQueueLength.getMaxLengthRedCode() > 0 && !isMaxLengthEmergencyRedCodeSent && queue.size() > maxQueueLength.getMaxLengthRedCode())) {
                    ActiveSupport.sendEmergencyMaxRoutingDm(getAddress(), queue.size(), maxQueueLength);
                    isMaxLengthEmergencySent = true;
                    // The red-code flag is set only when that threshold was actually exceeded, so
                    // passing only the lower threshold still leaves room for a later red-code
                    // alert.
                    if (maxQueueLength.getMaxLengthRedCode() > 0 && queue.size() > maxQueueLength.getMaxLengthRedCode()) {
                        isMaxLengthEmergencyRedCodeSent = true;
                    }
                }
            } else {
                LOGGER.warn("No queuing of receiver vector because another equivalent is already present in the queue: " + recvVect);
                recvVect.delete();
            }
        }
    }

    /**
     * Retrieves if an equivalent receiver vector is already present in the destination
     */
    private boolean isRVAlreadyPresent(final AbstractReceiverVector recvVect) {
        boolean rvAlreadyHereClone = false;
        // Only ForwardReceiverVector instances are compared; any other type is reported as absent,
        // and only the set's own duplicate rule applies to it.
        if (recvVect instanceof ForwardReceiverVector) {
            // The item currently being executed is checked first, because run has already removed
            // it from the queue.
            if (currentReceiverVector instanceof ForwardReceiverVector && ((ForwardReceiverVector)currentReceiverVector).isEquivalentTo(recvVect)) {
                rvAlreadyHereClone = true;
            } else {
                synchronized (queue) {
                    for (OrderedIterator iterator = queue.iterator() ; iterator.hasNext() ; ) {
                        final AbstractReceiverVector rv = (AbstractReceiverVector)iterator.next();

                        // TODO: refactor so that AbstractReceiverVector knows whether a receiver vector is equivalent to another of the same class.
                        if (rv instanceof ForwardReceiverVector && ((ForwardReceiverVector)rv).isEquivalentTo(recvVect)) {
                            rvAlreadyHereClone = true;
                            break;
                        }
                    }
                }
            }
        }
        return rvAlreadyHereClone;
    }

    protected void onRemovedReceiverVector(final AbstractReceiverVector rcvVect) {
        // The clear conditions test strictly below the threshold while the alert tests strictly
        // above. With max 100, the alert fires at 101 and clears only once the size drops to 99.
        if (queue.size() < maxQueueLength.getMaxLengthRedCode() && isMaxLengthEmergencyRedCodeSent) {
            ActiveSupport.removeEmergencyMaxRoutingDm(getAddress(), true);
            isMaxLengthEmergencyRedCodeSent = false;
        }
        if (queue.size() < maxQueueLength.getMaxLength() && isMaxLengthEmergencySent) {
            ActiveSupport.removeEmergencyMaxRoutingDm(getAddress(), false);
            isMaxLengthEmergencySent = false;
        }
    }

    public String getAddress() {
        return address;
    }

    public int getQueueLength() {
        // Reads the size under the queue lock, so the value is a snapshot that may already be
        // stale when returned.
        int size;
        synchronized (queue) {
            size = queue.size();
        }
        return size;
    }

    /**
     * Moves the failed item to the back of the queue together with every queued item sharing its
     * dm id, or having the same patient when either side lacks a dm id. This keeps related items
     * from being delivered ahead of the one that is blocked.
     */
    private void requeue(final AbstractReceiverVector recv) {
        final List<AbstractReceiverVector> toBeQueued = new ArrayList<>();
        final String docId = recv.getDmId();
        final Patient patient = recv.getPatient();
        synchronized (queue) {
            // Scanning backwards while inserting at 0 keeps the collected items in queue order.
            // For example, with queue [A(doc1), B(doc2), C(doc1)] and failed R(doc1), the list
            // becomes [R, A, C] and the queue becomes [B, R, A, C].
            for (int i = queue.size() - 1 ; i >= 0 ; i--) {
                final AbstractReceiverVector recv2 = queue.get(i);
                final Patient patient2 = recv2.getPatient();

                // we pull out all the messages that might be affected concurrently by the fact that we block this one until it is treated successfully.
                boolean toRequeue = false;
                if ((docId != null && recv2.getDmId() != null) && docId.equals(recv2.getDmId())) {
                    toRequeue = true;
                }
                if (patient != null && patient.equals(patient2) && (docId == null || recv2.getDmId() == null)) {
                    toRequeue = true;
                }

                if (toRequeue) {
                    toBeQueued.add(0, recv2);
                }
            }
            toBeQueued.add(0, recv);

            for (AbstractReceiverVector aToBeQueued : toBeQueued) {
                // The remove is needed because the set ignores an add of an element it already
                // holds, so the item would otherwise keep its place.
                queue.remove(aToBeQueued);
                queue.add(aToBeQueued);
            }

        }
    }

    protected long calculateDelay(int retry) {
        // The delay is 20000 ms doubled per retry and capped at retry 6: retry 1 gives 20000,
        // retry 3 gives 80000, and retry 6 or more gives 640000. run calls this only with retries
        // of 1 or more.
        if (retry > 6) {
            retry = 6;
        }
        return 20000 << (retry - 1);
    }

    public final void log(final String msg) {
        // The message string is still built by the caller even when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("routingDm." + this.nickname + ":" + msg);
        }
    }

    @Override
    public Vector getPath() {
        // Gives where this view sits in the online info hierarchy.
        final Vector path = new Vector();
        path.addElement("Lorratec");
        path.addElement("RoutingDm");
        return path;
    }

    @Override
    public int[] getColumnWidth() {
        return COLUMN_WIDTHS;
    }

    @Override
    public TableModel getTableModel() {
        // Builds a fresh read-only model holding one row per item queued at call time; the
        // in-progress item is not listed.
        final TableModel model = new DefaultReadOnlyTableModel(COLUMN_NAMES, 0);
        fillTableModel(model);
        return model;
    }

    private void fillTableModel(final TableModel tableModel) {
        // The cast requires the model to be a DefaultTableModel. Existing rows are cleared so the
        // same model can be refilled after a popup action.
        final DefaultTableModel model = (DefaultTableModel)tableModel;
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                final AbstractReceiverVector recvVect = queue.get(i);
                final receiverArray destination = recvVect.getEntity(getAddress());
                final StringBuilder destinationString = new StringBuilder();
                // Each destination is followed by ", ", including the last one.
                for (int j = 0; j < destination.getDestination().size(); j++) {
                    final String dest = (String)destination.getDestination().elementAt(j);
                    destinationString.append(dest + ", ");
                }
                final Patient patient = recvVect.getPatient();
                String patientName = patient == null ? "" : patient.getName();
                String fileName = recvVect.getFile() != null ? recvVect.getFile().getName() : "NULL";
                // The first column is the queue index, which is the delivery order, and the
                // retries column repeats the manager-wide counter in every row.
                model.addRow(new String[] {((Integer)i).toString(), recvVect.getFormatedSerialType(), recvVect.getFormatedName(), patientName, destinationString.toString(),
                        "" + retries, util_2.getStringFromCalendar(recvVect.getExpirationDate(), 1), fileName});
            }
        }
    }

    @Override
    public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
        final JPopupMenu menu = new JPopupMenu();
        addPopupMenuItems(menu, model, selectedRows);
        return menu;
    }

    /**
     * "Refresh" asks OnlineInfoManager to re-query this view. "Retry now" clears the retry
     * deadline and notifies this object's monitor, which ends run's timed wait early, including a
     * plain backoff wait.
     */
    protected void addPopupMenuItems(final JPopupMenu menu, final TableModel model, final int[] selectedRows) {
        final JMenuItem refreshMenuItem = new JMenuItem("Refresh");
        menu.add(refreshMenuItem);
        refreshMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractDestinationManager.this);
            }
        });
        final JMenuItem retryMenuItem = new JMenuItem("Retry now");
        menu.add(retryMenuItem);
        retryMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                synchronized (AbstractDestinationManager.this) {
                    doNotRetryBefore = null;
                    AbstractDestinationManager.this.notifyAll();
                }
            }
        });
    }

    private List<AbstractReceiverVector> getSelectedReceiverVectors(final TableModel model, final int[] selectedRows) {
        final List<AbstractReceiverVector> result = new ArrayList<>();
        for (final int selectedRow : selectedRows) {
            // Rows are matched back to queue items by file name. An item without a file, or one no
            // longer queued, yields nothing, and a duplicated file name resolves to the first
            // match in the queue.
            final String fileName = (String)model.getValueAt(selectedRow, COLUMN_NAMES.length - 1);
            synchronized (queue) {
                for (int j = 0; j < queue.size(); j++) {
                    final AbstractReceiverVector recvVect = queue.get(j);
                    if (recvVect.getFile() != null && recvVect.getFile().getName().equals(fileName)) {
                        result.add(recvVect);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void changetoHighPriority(final List<AbstractReceiverVector> receiverVectors) {
        synchronized (queue) {
            for (AbstractReceiverVector obj : receiverVectors) {
                int index = queue.indexOf(obj);
                // An item already at index 0 is left alone. Items move to the front in list order,
                // so selecting [X, Y] leaves Y ahead of X.
                if (index > 0) {
                    queue.remove(obj);
                    queue.add(0, obj);
                }
            }
        }
    }

    private void changetoLowPriority(final List<AbstractReceiverVector> receiverVectors) {
        synchronized (queue) {
            for (AbstractReceiverVector obj : receiverVectors) {
                int index = queue.indexOf(obj);
                // Items move to the back in list order, so their relative order is kept at the
                // tail.
                if (index >= 0) {
                    queue.remove(obj);
                    queue.add(obj);
                }
            }
        }
    }

    private void removeFromQueue(final List<AbstractReceiverVector> receiverVectors) {
        synchronized (queue) {
            for (AbstractReceiverVector obj : receiverVectors) {
                // Each removed item also has its entity for this address deleted, so it is dropped
                // rather than merely unqueued.
                queue.remove(obj);
                obj.deleteEntity(getAddress());
            }
        }
    }

    @Override
    public void run() {
        AbstractReceiverVector recv = null;
        // Only the local destination's thread is raised to maximum priority.
        if (this instanceof LocalDestinationManager) {
            setPriority(Thread.MAX_PRIORITY);
        }
        for (;;) {
            try {
                try {
                    final long sleepTime;
                    // Waits until the deadline plus a 10 ms margin. Otherwise it waits 50 ms when
                    // nothing has failed, and the calculateDelay backoff after failures; for
                    // example, retries of 3 gives 80000 ms.
                    if (doNotRetryBefore != null && doNotRetryBefore.after(Calendar.getInstance())) {
                        sleepTime = doNotRetryBefore.getTime().getTime() - Calendar.getInstance().getTime().getTime() + 10;
                    } else {
                        if (retries == 0) {
                            sleepTime = 50;
                        } else {
                            sleepTime = calculateDelay(retries);
                        }
                    }
                    log("run:" + getAddress() + " before sleep for " + sleepTime);
                    // Waiting on this object lets "Retry now" wake the thread before the timeout.
                    synchronized (this) { wait(sleepTime); }
                    // Clearing the deadline after every wait means it is honored for only one
                    // wait.
                    doNotRetryBefore = null;
                    log("run:" + getAddress() + " after sleep for " + sleepTime);
                } catch (final Exception e) {
                    LOGGER.error("Sleep in routingDm exception " + e.getMessage(), e);
                }
                // While the application refuses incoming connections, the queue is processed only
                // if the property refuseIncomingConnections.treatRoutingDms is true, which is the
                // default; otherwise the loop just waits again.
                if (!thisLorratecApplication.isRefuseIncomingConnections() || thisLorratecApplication.getBooleanProperty("refuseIncomingConnections.treatRoutingDms", true)) {
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            log("run:" + getAddress() + " queue empty, waiting...");
                            // Blocks until addReceiverVector calls notifyAll on the queue.
                            queue.wait();
                            log("run:" + getAddress() + " queue woke up.");
                        }
                        // Takes the head of the queue, so high-priority items inserted at index 0
                        // go first.
                        recv = queue.get(0);
                        queue.remove(0);
                    }
                    log("run: " + getAddress() + " consider " + recv.getName());
                    // we now have an element from the queue and try to send it
                    final boolean result;
                    try {
                        currentReceiverVector = recv;
                        result = executeReceiverVector(recv, getAddress());
                    } finally {
                        currentReceiverVector = null;
                    }
                    if (result) {
                        log("run:" + getAddress() + " routing succeeded (" + recv.getName() + ")");
                        recv.deleteEntity(getAddress());
                        // The failure emergency is cleared through the watchdog when it is
                        // enabled, and through System_Out_Display otherwise, mirroring how it was
                        // raised.
                        if (retries > MAX_RETRIES_BEFORE_EMERGENCY) {
                            final String msg = "RoutingDm: routing succeeded to " + getAddress() + " for " + recv.getName() + " (retries=" + retries + ")";
                            if (WatchdogManager.getInstance().isEnabled()) {
                                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "routing_dm", "routing-failed" + getAddress(), msg);
                            } else {
                                System_Out_Display.removeEmergency("RoutingFailed" + getAddress(), msg);
                            }
                        }
                        // Resetting retries brings the next wait back to 50 ms.
                        retries = 0;
                        onRemovedReceiverVector(recv);
                    } else if (recv.isRetryable()) {
                        log("run:" + getAddress() + " routing failed (retries " + retries + ") for " + recv.getDmId());
                        // Raised once per failure streak: the test passes only while retries is
                        // exactly 7, which is on the eighth consecutive failure, and the increment
                        // below moves past it.
                        if (retries == MAX_RETRIES_BEFORE_EMERGENCY) {
                            final String error = "RoutingDm: routing failed to " + getAddress() + " for " + recv.getName() + " (retries=" + retries + ")";
                            if (WatchdogManager.getInstance().isEnabled()) {
                                LOGGER.error(error);
                                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", "routing-failed" + getAddress(), error);
                            } else {
                                System_Out_Display.addEmergency("RoutingFailed" + getAddress(), error);
                            }
                        }
                        retries++;
                        // After one expired vector, every expired vector still queued is dropped.
                        // The failed vector is not requeued, and its entity for this address is
                        // deleted along with those of the other expired vectors.
                        if (recv.isExpired()) {
                            recv.traceNotDelivered(getAddress());
                            LOGGER.error("Failed to treat message " + recv.getName() + " to " + getAddress() + " for a too long time.");
                            recv.deleteEntity(getAddress());
                            final List<AbstractReceiverVector> expiredRV = new ArrayList<>();
                            synchronized (queue) {
                                // Scanning backwards lets remove(i) run without shifting the
                                // indices still to be visited.
                                for (int i = queue.size() - 1; i >= 0; i--) {
                                    final AbstractReceiverVector r = queue.get(i);
                                    if (r.isExpired()) {
                                        queue.remove(i);
                                        expiredRV.add(r);
                                    }
                                }
                            }
                            // The expired items' entities are deleted after the queue lock has
                            // been released.
                            for (AbstractReceiverVector r : expiredRV) {
                                LOGGER.error("Failed to send document " + r.getName() + " to " + getAddress() + " for a too long time.");
                                r.deleteEntity(getAddress());
                            }
                        } else {
                            requeue(recv);
                        }
                    } else {
                        // not retryable: do not put it back in the queue
                        recv.deleteEntity(getAddress());
                    }
                }
            } catch (final momo.momoNonRetryableException e) {
                LOGGER.error(getAddress() + " routing failed for " + recv.getName() + " and will not be retried", e);
                if (recv != null) {
                    try {
                        recv.deleteEntity(getAddress());
                    } catch (final Throwable tt) {
                        LOGGER.error(tt.getMessage(), tt);
                    }
                }
                // Resets the backoff so the next item is tried after the short wait.
                retries = 0;
            } catch (final Throwable e) {
                // Any other error is logged and the loop carries on, so the thread keeps running.
                LOGGER.error("Unexpected exception " + e.getMessage(), e);
            }
        }
    }

    // Looks up the dm among the current and the queued receiver vectors
    protected dm getQueuedDm(final String id) {
        // A null id returns null without any search.
        if (id == null) return null;
        try {
            // Copies the field first, because run may set it to null at any moment.
            final AbstractReceiverVector current = currentReceiverVector;
            if (current != null && current.getDmId() != null && current.getDmId().equals(id)) {
                return current.getDm();
            }
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    final AbstractReceiverVector rcvVect = queue.get(i);
                    // Items that have a dm id are matched on it; items without one fall back to
                    // loading their dm and comparing its id.
                    if (rcvVect.getDmId() != null) {
                        if (id.equals(rcvVect.getDmId())) {
                            return rcvVect.getDm();
                        }
                    } else {
                        final dm d = rcvVect.getDm();
                        if (d != null && d.getId() != null) {
                            if (d.getId().equals(id)) {
                                return d;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (AbstractReceiverVector.DocDeletedException e) {
            // If a dm has been deleted meanwhile, the search stops and returns null rather than
            // going on to later items.
            return null;
        }
    }

    public ListOrderedSet<AbstractReceiverVector> getQueue() {
        // Returns the live set, not a copy; the methods here lock it before each access.
        return queue;
    }

    /**
     *
     * Retrieves the list of ForwardReceiverVectors with targeting the given docId and that are queued for this destination
     *
     * @param docId The docId targeted by the searched ForwardReceiverVectors
     * @return The ForwardReceiverVectors targeting the given docId and that are queued for this destination
     */
    public List<AbstractReceiverVector> getForwardReceiverVectorsForDocId(final String docId) {
        List<AbstractReceiverVector> result = new ArrayList<>();
        if (docId != null) {
            // Walks the queue while holding its lock.
            synchronized (queue) {
                for (OrderedIterator iterator = queue.iterator() ; iterator.hasNext() ; ) {
                    AbstractReceiverVector receiverVector =(AbstractReceiverVector) iterator.next();
                    // The match uses getDmId, so forward vectors with a null dm id never match.
                    if(receiverVector instanceof ForwardReceiverVector && docId.equals(receiverVector.getDmId())) {
                        result.add(receiverVector);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tells us if an address is handled by this {@link AbstractDestinationManager}.
     */
    public abstract boolean isAddressHandled(String address);

    /**
     * The "Remove" action removes the selected rows' items from the queue, deleting each one's
     * entity for this address, then refills the same model.
     */
    protected class DeleteReceiverVectorAction extends AbstractAction {

        private final TableModel model;
        /**
         * The row indexes refer to the model the popup was built from, and are resolved to items
         * by file name only when the action fires.
         */
        private final int[] selectedRows;

        public DeleteReceiverVectorAction(final TableModel model, final int[] selectedRows) {
            super("Remove");
            this.model = model;
            this.selectedRows = selectedRows;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            removeFromQueue(getSelectedReceiverVectors(model, selectedRows));
            // Refilling the model from the queue makes the view show the new state.
            fillTableModel(model);
        }
    }

    /**
     * The "High priority" action moves the selected items to the front of the queue.
     */
    protected class HighPriorityReceiverVectorAction extends AbstractAction {

        private final TableModel model;
        private final int[] selectedRows;

        public HighPriorityReceiverVectorAction(final TableModel model, final int[] selectedRows) {
            super("High priority");
            this.model = model;
            this.selectedRows = selectedRows;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            changetoHighPriority(getSelectedReceiverVectors(model, selectedRows));
            fillTableModel(model);
        }
    }

    /**
     * The "Low priority" action moves the selected items to the back of the queue.
     */
    protected class LowPriorityReceiverVectorAction extends AbstractAction {

        private final TableModel model;
        private final int[] selectedRows;

        public LowPriorityReceiverVectorAction(final TableModel model, final int[] selectedRows) {
            super("Low priority");
            this.model = model;
            this.selectedRows = selectedRows;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            changetoLowPriority(getSelectedReceiverVectors(model, selectedRows));
            fillTableModel(model);
        }
    }
}
