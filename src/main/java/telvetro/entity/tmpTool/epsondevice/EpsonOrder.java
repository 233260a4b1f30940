/*
 * Builds job orders for the Epson CD device on top of the Rimage order logic. Each source and
 * destination pair becomes a tab-separated edit-list line, and a destination that repeats within
 * the same order is marked instead of dropped. The order file and a shared status file both sit in
 * the device's order folder. Error messages for an order are the lines under that order's
 * bracketed section in the status file.
 */
package telvetro.entity.tmpTool.epsondevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.rimagedevice.RimageOrder;

/**
 * The class EpsonOrder represents a Job order for the EPSON device.
 * 
 */
public class EpsonOrder extends RimageOrder {

    public EpsonOrder(CdSession session, EpsonCdDevice device)
    {
        super(session, device);
    }

    static EpsonOrder getOrder(CdSession session, EpsonCdDevice device)
    {
        return new EpsonOrder(session, device);
    }

    /* (non-Javadoc)
     * @see telvetro.entity.tmpTool.rimagedevice.RimageOrder#computeEditListFileLine(java.lang.String,
     *      java.lang.String)
     */
    @Override
    protected String computeEditListFileLine(String sourceFileName, String destinationFileName)
    {
        destinationFileName = StringUtilities.replace(destinationFileName, "\\\\", "\\");
        destinationFileName = StringUtilities.replace(destinationFileName, "/", "\\");
        String line = "DATA=" + getDevice().transformLocalToRemoteFile(new File(sourceFileName)) + "\t" + destinationFileName;
        // Only the first occurrence is recorded; later ones come back prefixed with #DUPLICATE.
        if (writtenFiles.contains(destinationFileName)) { return "#DUPLICATE" + line; }
        writtenFiles.add(destinationFileName);
        return line;
    }
    
    /**
     * Normalized destinations already written by this order instance, so separate orders never see
     * each other's entries.
     */
    private Set<String> writtenFiles = new HashSet<String>();

    @Override
    protected Collection<String> getErrorExtensions()
    {
        return Arrays.asList(new String[]{".ERR"});
    }
    
    @Override
    protected String getDoneExtension()
    {
        return ".DON";
    }

    @Override
    protected Collection<String> getBusyExtensions()
    {
        return Arrays.asList(new String[]{"RJD", "INP", "STP"});
    }

    @Override
    protected Vector findErrorMessages()
    {
        File statusFile = getStatusFile();
        String orderId = getId();
        return findOrderInEpsonStatusFile(statusFile, orderId);
    }

    /**
     * Gives the lines following the section of the order in the status file,
     * up to the next section.
     */
    static Vector<String> findOrderInEpsonStatusFile(File statusFile, String orderId)
    {
        Vector<String> result = new Vector<String>();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statusFile));
            while ((line = reader.readLine()) != null && !line.startsWith("[" + orderId));
            // A null line means the section was never found, so an empty vector is returned.
            if (line != null) {
                // The section header itself is skipped; collection stops at the next line starting
                // with "[" or at end of file.
                while ((line = reader.readLine()) != null && !line.startsWith("[")) {
                    result.add(line);
                }
            }
        } catch (IOException ioe) {
            // A read failure is logged, not thrown, and the lines gathered so far are still
            // returned.
            System_Out_Display.addSaveError(ioe, "Impossible to read Espon status file " + statusFile.getAbsolutePath());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Throwable e) {
                    // ignore
                }
            }
        }
        return result;
    }

    @Override
    protected void cleanup() 
    {
        super.cleanup();
    }


    private File getStatusFile()
    {
        // Every order of the same device reads this one status file.
        return new File(getDevice().getOrderFolder().getAbsolutePath(), "TDBStatus.txt");
    }

    @Override
    protected File getOrderFile() {
        return new File(getDevice().getOrderFolder().getAbsolutePath(), getId() + ".JDF");
    }

    @Override
    protected int getStatusWhenNoOrderFileFound()
    {
        return 1;
    }
    
}
