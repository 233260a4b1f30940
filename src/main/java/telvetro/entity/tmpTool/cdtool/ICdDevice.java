package telvetro.entity.tmpTool.cdtool;

import java.io.File;

/**
 * <p>
 * Description: This interface represents a generic device to burn a CD. The
 * device can be a CD-RW connected to the computer or to a remote machine (or a
 * series of CD-RW drives...) to write a CD or DVD.
 * </p>
 */
public interface ICdDevice {
    public final static int STATUS_IDLE = 0;
    public final static int STATUS_WORKING = 1;
    public final static int STATUS_BUSY = 2;
    public final static int STATUS_ERROR = 3;

    /**
     * Registers the CDTool object of CDTool.
     */
    public void setCdTool(CDTool cdTool);

    /**
     * Burns the CD of the given session.
     * 
     * @param cdSession
     *            The session whose files must be burnt.
     * @throws BurnException
     */
    public void burn(CdSession cdSession) throws BurnException;

    /**
     * returns one of the values in STATUS_XXXX defined in this class
     * 
     * @return the status of the device
     */
    public int getStatus();

    /**
     * Returning null lets CdSession use its own generic text for that status; the values passed in
     * are CdSession STATUS_ codes.
     */
    public String getStatusString(int status);

    /**
     * Returns the directory where the generated files should go.
     * 
     * @param cdSession
     * @return the directory if the files need to be copied in a specific
     *         location, otherwise null to use the temporary directory of the
     *         session.
     */
    public File getDestinationDirectory(CdSession cdSession) throws BurnException;

    /**
     * Required to initialize the variables for CDROM, disk space...
     * 
     * @param cdSession
     * @throws BurnException
     */
    public void prepareDevice(CdSession cdSession) throws BurnException;

}
