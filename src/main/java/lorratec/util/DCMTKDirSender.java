/*
 * Sends every file in a directory to a DICOM peer by running the storescu command-line tool, and
 * shows progress in a Swing progress monitor. The command line holds the tool path, both AE
 * titles, host, port and each quoted file. It is then passed, with each file's transfer syntax and
 * media storage SOP class UID, to DicomStore.adaptCommandArgsToTSandClassUid. Two reader threads
 * drain the process's output and error streams into a shared error buffer and the monitor. After
 * the process exits and both readers finish, a nonzero exit code or any collected error text
 * raises an exception.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ProgressMonitor;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomStore;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.dicomHeader;

public final class DCMTKDirSender {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final String command = "storescu";

    /**
     * Sizes the monitor to the number of directory entries, one step per successful store. The
     * monitor is closed here only when sending throws, and the exception is then rethrown.
     */
    public static void sendDirDCMTK(File directory, DicomSendInfo dsi, Frame owner) throws Exception {
        IncrementalProgressMonitor ipm = new IncrementalProgressMonitor(owner, "Sending dir...", "", 0, directory.list().length);
        try {
            sendDirDCMTK(directory, dsi, ipm, "");
        } catch (Exception e) {
            ipm.close();
            throw e;
        }
    }

    public static void sendDirDCMTK(File directory, DicomSendInfo dsi, final IncrementalProgressMonitor progressMonitor, String noteHeader) throws Exception {

        // The tool is looked up in the directory given by the localToolPath property, and its path
        // is quoted.
        String com = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), command));

        String processingString = com + " -v ${propose} -aet " + dsi.getMyAeTitle() + " -aec " + dsi.getHisAeTitle() + " " + dsi.getIp() + " " + dsi.getPort() + Arrays.stream(directory.listFiles()).map(f -> " " + FileUtilities.quotePath(f)).collect(Collectors.joining());
        processingString = DicomStore.adaptCommandArgsToTSandClassUid(getExportedFileInfo(directory.getAbsolutePath()), processingString);
        Process myProcess;
        try {
            // Execution of the application.
            myProcess = Runtime.getRuntime().exec(processingString);
        } catch (Throwable e) {
            // Any launch failure is logged with the full command line and rethrown as a plain
            // Exception.
            LOGGER.error("Problem while processing : " + processingString, e);
            throw new Exception("Impossible to launch send...");
        }
        // Shared by both reader threads. Any text that reaches it makes the send fail, even if the
        // exit code is zero.
        final StringBuffer errorStream = new StringBuffer();
        try {
            final int nbFiles = directory.list().length;

            ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(command, myProcess, thisLorratecApplication.isDevModeEnabled());
            outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                @Override
                public void onNewLine(ProcessOutputStreamReader reader, String line) {
                    // Association failures are printed on standard output, so they are moved into
                    // the error buffer here.
                    if(line.lastIndexOf("Association Request Failed") != -1){
                        errorStream.append(line);
                    }else if(line.lastIndexOf("Association Aborted") != -1){
                        errorStream.append(line);
                    }else{
                        // Only a line holding both the C-Store RSP marker and Status=Success
                        // advances progress.
                        int lastRespIndex = line.lastIndexOf("C-Store RSP");

                        if (lastRespIndex != -1) {
                            int statusIndex = line.lastIndexOf("Status=Success");
                            if (statusIndex != -1) {
                                // parse the message id that follows the response marker
                                int firstDigitIndex = lastRespIndex + 20;
                                // Scans from 20 characters past the marker's start to the first
                                // digit, then to the end of that digit run. For example, digits 12
                                // there with 30 files give the note "Sending image 12 / 30".
                                while (!Character.isDigit(line.charAt(firstDigitIndex))) {
                                    firstDigitIndex++;
                                }
                                int nextLetterIndex = firstDigitIndex + 1;
                                while (Character.isDigit(line.charAt(nextLetterIndex))) {
                                    nextLetterIndex++;
                                }
                                String idString = line.substring(firstDigitIndex, nextLetterIndex);
                                int id = Integer.valueOf(idString);
                                progressMonitor.setNote(noteHeader + Language.translate("Sending image") + " " + id + " / " + nbFiles);
                                // Progress is counted by increments; the parsed id is shown only
                                // in the note.
                                progressMonitor.incrementProgress();
                            }
                        }
                    }
                    // Cancellation is checked only when the tool prints a line. Destroying the
                    // process lets waitFor below return.
                    if (progressMonitor.isCanceled()) {
                        myProcess.destroy();
                    }
                }
            });

            outputReader.start();

            // A second reader on the same process consumes the error stream, so neither stream can
            // fill up and stall the tool.
            ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader(command, myProcess, false);
            errorReader.setReadErrorOutputStream(true);
            errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                @Override
                public void onNewLine(ProcessOutputStreamReader reader, String line) {
                    errorStream.append(line);
                }
            });

            errorReader.start();

            // Both readers are joined after the process ends, so all lines are in the buffer
            // before the check below.
            myProcess.waitFor();
            errorReader.join();
            outputReader.join();

            if (myProcess.exitValue() != 0 || errorStream.length() != 0) {
                LOGGER.error("Problem while sending : " + processingString + "\n" + errorStream.toString());
                throw new Exception("Impossible to send...");
            }

        } finally {
            try {
                // Runs on every path so the tool is not left running; errors from destroy are
                // ignored.
                myProcess.destroy();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Builds one entry per file in the directory, reading its transfer syntax and media storage
     * SOP class UID from the file's DICOM header.
     */
    private static List<ExportedFileInfo> getExportedFileInfo(String directory) {
        List<ExportedFileInfo> result = new ArrayList<ExportedFileInfo>();
        File[] files = new File(directory).listFiles();
        for (File f : files) {
            ExportedFileInfo exportFileInfo = new ExportedFileInfo();

            exportFileInfo.setExportedFilePath(f.getAbsolutePath());
            exportFileInfo.setTransferSyntax(dicomHeader.getDataSetTransferSyntax(exportFileInfo.getExportedFile()));
            exportFileInfo.setMediaStorageSOPClassUID(dicomHeader.getDataSetMediaStorageSOPClassUID(exportFileInfo.getExportedFile()));
            result.add(exportFileInfo);
        }
        return result;
    }

	/**
	 * A ProgressMonitor that remembers its last value, so it can be advanced one step at a time.
	 */
	public static class IncrementalProgressMonitor extends ProgressMonitor {
		private int progress = 0;

		public IncrementalProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
			super(parentComponent, message, note, min, max);
		}

		@Override
		public void setProgress(int nv) {
			super.setProgress(nv);
			// Records the value so later increments continue from it.
			progress = nv;
		}

		public void incrementProgress() {
			// Pre-increment: starting from 0, the first call sets progress to 1.
			super.setProgress(++progress);
		}
	}

}
