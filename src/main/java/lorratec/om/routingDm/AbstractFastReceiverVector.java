/*
 * Base for receiver vectors aimed at a single destination server that carry no dm, dm id or
 * patient and are never saved or read back. Marked non-retryable and high-priority, they are
 * inserted at the head of the destination manager's queue and have their entity deleted after one
 * attempt, whatever the result.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.om.dm;
import lorratec.util.VectorUtilities;
import lorratec.util.receiverArray;

/**
 * Abstract {@link AbstractReceiverVector} implementation which does not return a dm and is queued with high priority,
 * without retries, in the delivery queue.
 * The receiver vector is not persisted on disk.
 */
public abstract class AbstractFastReceiverVector extends AbstractReceiverVector {
    private final String typeDescription;
    private final String destinationServer;

    public AbstractFastReceiverVector(final String typeDescription, final String destinationServer) {
        // The destination list holds only the given server.
        super(VectorUtilities.newVector(destinationServer));
        this.typeDescription = typeDescription;
        this.destinationServer = destinationServer;
        // Without retries, a failed attempt deletes the item rather than requeuing it.
        setRetryable(false);
        setHighPriority(true);
    }

    @Override
    public dm getDm() {
        return null;
    }

    @Override
    public String getDmId() {
        return null;
    }

    @Override
    protected String getSerialType() {
        return typeDescription;
    }

    @Override
    public boolean performLocally(final LorratecSQL lorratecSql, final receiverArray rcvArray) throws NoDBconnectionException, Exception {
        // Always reports that nothing was handled locally.
        return false;
    }

    @Override
    protected void readFromFile(final BufferedReader refFile, final int fileVersion) throws Exception {
        // Reading back is rejected, since saveToDisk writes nothing.
        throw new IllegalStateException("Should never be read from file: " + this.getClass().getCanonicalName());
    }

    @Override
    protected void saveToDisk(final DataOutputStream refFile) throws Exception {
    }

    public String getDestinationServer() {
        return destinationServer;
    }

    @Override
    public Patient getPatient() {
        return null;
    }

    @Override
    protected void traceNotDelivered(final String address) {
    }
}
