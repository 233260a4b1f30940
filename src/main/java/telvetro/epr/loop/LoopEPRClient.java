/*
 * Polls a command directory once a second and passes each new command file to the inherited
 * command executor. Startup first loads the directory settings from loopEPRClient.cfg. Each poll
 * then lists the files, writes an empty acknowledgement file, runs the commands and deletes the
 * file. The filesInTreatment vector is kept across polls so that a file is not run twice while it
 * still exists. The inherited myTMRCommander must be non-null before commands are passed on, so
 * execution waits for it.
 */
package telvetro.epr.loop;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

import telvetro.epr.basic.EPRClientExtension;

public class LoopEPRClient extends EPRClientExtension {

    /**
     * Directory polled for command files; stays null if the cfg file could not be loaded.
     */
    String pathForCommandFile = null;
    /**
     * Directory for .ack files; when it is null or empty, no acknowledgement is written.
     */
    String pathForAckFile = null;
    boolean onlyFirstLineTreated = false;

    /**
     * Absolute paths of files already taken up; an entry leaves only once its file has been
     * deleted.
     */
    private Vector filesInTreatment = new Vector();

    public LoopEPRClient() {

    }

    public boolean handleStartUpParameters(String[] arg) {
        // Properties are loaded before the superclass handles the arguments.
        loadProperties();
        return super.handleStartUpParameters(arg);
    }

    private void loadProperties() {
        try {
            thisLorratecApplication.includeThisEntityFile("loopEPRClient.cfg", thisLorratecApplication.getProperties("localCfgPath"));
        } catch (Exception e) {
            System_Out_Display.addSaveError("LoopEPRClient.loadProperties: impossible to load property file loopEPRClient.cfg " + e.toString());
            return;
        }
        pathForCommandFile = thisLorratecApplication.getProperties("EPRCommandFileLocation");
        pathForAckFile = thisLorratecApplication.getProperties("EPRAckFileLocation");
        onlyFirstLineTreated = thisLorratecApplication.getBooleanProperty("epr.loop.onlyFirstLineTreated", false);
        System_Out_Display.addMsg("LoopEPRClient.loadProperties: reading command files in " + pathForCommandFile);
    }

    public void run() {

        while (!exitOrder) {

            Vector newFiles = getNewFiles();
            for (int i = 0; i < newFiles.size(); i++) {
                String file = (String) newFiles.elementAt(i);
                if (filesInTreatment.contains(file)) {
                    // do nothing
                } else {
                    filesInTreatment.addElement(file);
                    writeAck(file);
                    executeCommands(file);
                    // If the delete fails, the path stays in filesInTreatment, so later polls
                    // still list the file but never run it again.
                    try {
                        if (new File(file).delete()) {
                            filesInTreatment.removeElement(file);
                        }
                    } catch (Throwable e) {
                        System_Out_Display.addSaveError("LoopEPRClient.run: could not delete file " + file);
                    }
                    newFiles.removeElement(file);
                }
            }

            try {
                sleep(1000);
            } catch (Exception e) {
            }
        }
    }

    private Vector getNewFiles() {
        Vector newOnes = new Vector();
        File f = new File(pathForCommandFile);
        // Names ending in .ack are skipped, so acknowledgements written into the same directory
        // are not run as commands.
        String[] dir = f.list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return !name.endsWith(".ack");
            }
        });
        // list returns null when the path is not a readable directory, and an empty vector is
        // returned then.
        if (dir == null) {
            return newOnes;
        } else {
            for (int i = 0; i < dir.length; i++) {
                dir[i] = new File(pathForCommandFile, dir[i]).getAbsolutePath();
            } // next i
        }
        return VectorUtilities.toVector(dir);
    }

    private void writeAck(String file) {
        try {
            // Creates an empty file named after the command file plus .ack, so cmd1.txt gives
            // cmd1.txt.ack. Any failure is logged and the command still runs.
            if (pathForAckFile != null && !pathForAckFile.isEmpty()) {
                (new File(pathForAckFile)).mkdirs();
                // je met le nom du fichier
                String name = (new File(file)).getName();
                File ack = new File(pathForAckFile, name + ".ack");
                // je creer un file output ..
                SafeFileOutputStream fos = new SafeFileOutputStream(ack);
                fos.close();
            }
        } catch (Throwable e) {
            System_Out_Display.addSaveError("LoopEPRClient.writeAck: " + e);
        }
    }

    protected boolean executeCommands(String name) {
        String args[];
        args = new String[2];
        args[0] = "thisCommandFILE";
        args[1] = name;
        // attendre que le commander soit pret

        while (myTMRCommander == null) {
            try {
                sleep(10);
            } catch (Exception e) {

            }
        }
        return super.executeCommands(args);

    }
}
