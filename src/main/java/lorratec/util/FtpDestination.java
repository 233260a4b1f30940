/*
 * Uploads local files to one FTP server, identified by host, login and password, and also offers
 * one-off remote operations: a connection test, file retrieval, delete and rename. Each upload
 * entry point first checks every local file, then opens one connection. It sends each file under a
 * temporary name, deletes any existing target and renames the temporary file into place, changing
 * remote directory only when the target's parent differs from the previous file's. While each file
 * is sent, a timer task is armed to fire an FtpTransferTimeoutEvent if the upload outlasts a
 * size-based delay, and it is cancelled when that file finishes. testDestination reports
 * connection state changes once per transition, either to the watchdog or to the emergency
 * display, keyed by an id unique to the instance.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

import lorratec.awt.LorratecProgressMonitor;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FtpClientLibraryFactory.IFtpClientLibrary;
import lorratec.util.FtpClientLibraryFactory.IFtpClientLibrary.FtpProgressListener;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

/**
 * The upload methods are synchronized on the instance, so the lazily created timer and the cached
 * timeout bounds are only set up by one upload at a time; testDestination and the one-off
 * operations are not synchronized.
 */
public class FtpDestination
{
    private static final Logger LOGGER = LoggerFactory.getInstance ().getDefaultLogger ();

    /**
     * Suffix added to the remote name while a file is being sent; for example "report.csv" is
     * first stored as "report.csv.trans_tmp" and only takes the target name after the whole file
     * has been transferred.
     */
    public static final String TEMP_EXTENSION = ".trans_tmp";
    /**
     * Shared by all instances, so two destinations created in the same millisecond still get
     * different emergency ids.
     */
    private static final AtomicLong EMERGENCY_ID_COUNTER = new AtomicLong ();
    /**
     * Fired when a single file's upload exceeds its computed timeout and carries the local file
     * being sent; firing it does not stop the transfer itself.
     */
    public static class FtpTransferTimeoutEvent extends Event
    {
        private final File file;

        public FtpTransferTimeoutEvent (final FtpDestination source, final File file)
        {
            super(source);
            this.file = file;
        }

        public File getFile ()
        {
            return file;
        }
    }

    private String host = null;
    private String login = null;
    private String password = null;
    /**
     * Starts as true, so the first failed test raises an alert and a first successful test reports
     * nothing; only changes of this flag trigger notifications.
     */
    private boolean isFtpConnectionAlive = true;
    /**
     * Used as the emergency key and, prefixed with "ftp-error-", as the watchdog task id, so the
     * failure and recovery notifications refer to the same entry.
     */
    private String ftpEmergencyId;
    private DefaultEventProducer eventProducer = new DefaultEventProducer ();

    /**
     * Created on the first upload and reused for every later file sent to this destination.
     */
    private Timer transferTimer = null;
    /**
     * The three timeout settings are read from application properties on first use and then cached
     * for the life of the instance; they are passed straight to Timer.schedule as delays.
     */
    private Long transferTimeoutMin = null;
    private Long transferTimeoutMax = null;
    private Long transferTimeoutPerMb = null;

    public FtpDestination(final String host,
                          final String login,
                          final String password)
    {
        this.host = host;
        this.login = login;
        this.password = password;
        // The id combines the creation time with the shared counter, e.g. "FTP-<millis>-3", so it
        // stays unique per instance within the process.
        ftpEmergencyId = "FTP-" + System.currentTimeMillis() + "-" + EMERGENCY_ID_COUNTER.incrementAndGet ();
    }

    public String getHost ()
    {
        return host;
    }

    public String getLogin ()
    {
        return login;
    }

    public String getPassword ()
    {
        return password;
    }

    /**
     * Splits the definition on ";" into entries, and each entry must split on "," into exactly
     * three tokens: host, login and password. For example "h1,u1,p1;h2,u2" yields one destination
     * and logs the second entry as invalid. A null definition returns null and an empty one
     * returns an empty list. StringTokenizer skips empty tokens, so "h,,p" has only two tokens and
     * is rejected.
     */
    public static List<FtpDestination> parse (final String definition)
    {
        if (definition == null)
        {
            return null;
        }

        final List<FtpDestination> result = new ArrayList<FtpDestination> ();
        final StringTokenizer st = new StringTokenizer (definition, ";");
        while (st.hasMoreTokens ())
        {
            String ftpDest = null;
            String user = null;
            String password = null;
            try
            {
                final String s = st.nextToken ();
                final StringTokenizer ftpSt = new StringTokenizer (s, ",");
                if (ftpSt.countTokens () == 3)
                {
                    ftpDest = ftpSt.nextToken ();
                    user = ftpSt.nextToken ();
                    password = ftpSt.nextToken ();
                    result.add (new FtpDestination (ftpDest, user, password));
                } else
                {
                    LOGGER.error ("Invalid FTP definition [{}]", s);
                }
            } catch (final Throwable t)
            {
                LOGGER.error ("Invalid FTP definitions [{}]", definition, t);
            }
        }

        return result;
    }

    /**
     * Send to the current FTP a bunch of files.
     *
     * @param directory       the directory
     * @param remoteDirectory the remote directory (if null send to the root)
     * @param progressModel   the progress model
     * @throws IOException if the files cannot be sent
     */
    public synchronized void sendFiles (final File directory,
                                        final File remoteDirectory,
                                        final ProgressModel progressModel) throws IOException
    {
        // Collects every file under directory and builds a parallel list of remote names, each
        // being the file's path relative to directory, placed under remoteDirectory when one is
        // given. The two lists line up index by index, as the list-based overload requires.
        final Vector<File> files = new Vector<File> ();
        FileUtilities.findAllFiles (directory, files, progressModel);
        final List<String> remoteFiles = new ArrayList<String> ();
        for (final File file : files)
        {
            String remote = FileUtilities.computeRelativePath (file, directory);
            if (remoteDirectory != null)
            {
                remote = new File (remoteDirectory, remote).getPath ();
            }
            remoteFiles.add (remote);
        }
        sendFiles (files, remoteFiles, progressModel);
    }

    /**
     * Adapts a progress monitor to the ProgressModel overload: each change of the model rewrites
     * the note with progressNote formatted with the current value and maximum, e.g. file 2 of 5.
     * The monitor is hidden in the finally block, whether the upload succeeds or fails.
     */
    public synchronized void sendFiles (final List<File> files,
                                        final List<String> destinationFileNames,
                                        final LorratecProgressMonitor progress,
                                        final String progressNote)
            throws IOException
    {
        if (progress != null)
        {
            progress.setNote (progressNote + "xxxxxxxxxxxxxxxxxxx");
            progress.setVisible (true);
            progress.toFront ();
            progress.setNote (Language.translate ("Initialising transfer communication"));
        }
        try
        {
            final ProgressModel model = new DefaultProgressModel ();
            model.addChangeListener (new ChangeListener ()
            {
                @Override
                public void stateChanged (final ChangeEvent e)
                {
                    if (progress != null)
                    {
                        progress.setNote (StringUtilities.formatMessage (progressNote, new Integer[]
                                {
                                        model.getValue (), model.getMaximum()
                                }));
                    }
                }
            });
            // The delegate sets the range maximum to the file count and moves the value to i + 1
            // as each file starts, and every such change fires the listener above.
            sendFiles (files, destinationFileNames, model);
        } finally
        {
            if (progress != null)
            {
                progress.setVisible (false);
            }
        }
    }

    public synchronized void sendFiles (final List<File> files,
                                        final List<String> destinationFileNames,
                                        final ProgressModel progressModel) throws IOException
    {
        // A four-file upload runs the model from 0 to 4, with the value reaching 1, 2, 3 and 4 as
        // each file starts.
        if (progressModel != null)
        {
            progressModel.setRangeProperties (0, progressModel.getExtent (), 0, files.size (), false);
        }

        IFtpClientLibrary ftp = null;
        String currentFile = null;
        try
        {
            // These checks run inside the try, so a bad argument is also logged with host and
            // login before the IOException reaches the caller.
            if (files == null)
            {
                throw new IOException ("Invalid NULL files argument");
            }

            if ((destinationFileNames != null) && (destinationFileNames.size () != files.size ()))
            {
                throw new IOException ("destinationFileNames must have the "
                                               + "same number of values than the files Vector");
            }

            // Every file must be an existing, readable regular file before any connection is made,
            // so one bad file aborts the whole batch with nothing sent; currentFile lets the log
            // name the offending file.
            for (final File f : files)
            {
                currentFile = f.getPath ();
                if (f.exists () && f.canRead () && f.isFile ())
                {
                } else
                {
                    throw new IOException ("Impossible to read file [" + f + "]");
                }
            }

            // Each upload opens its own connection, then logs in, switches to binary mode and sets
            // passive mode from the "ftpPassiveMode" property, which defaults to true.
            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.setPassive (thisLorratecApplication.getBooleanProperty ("ftpPassiveMode", true));

            // Remembers the last remote parent directory changed into, so consecutive files with
            // the same parent skip the cwd.
            File currentRemoteDirectory = null;
            for (int i = 0; i < files.size (); i++)
            {
                if (progressModel != null)
                {
                    progressModel.setValue (i + 1);
                }
                final File f = files.get (i);

                TimerTask timerTask = null;
                try
                {
                    timerTask = startTimeout (f);

                    String destinationFileName = null;
                    if (destinationFileNames != null)
                    {
                        final File destinationFile = new File (destinationFileNames.get (i));
                        // Only the file name has accented characters removed; the directory part
                        // is used as given.
                        destinationFileName = StringUtilities.removeAccentuetedCharacters (destinationFile.getName ());

                        final File parent = destinationFile.getParentFile ();
                        // A cwd is issued for the first file, whenever the target has no parent
                        // (it goes back to "/"), and whenever the parent differs from the previous
                        // one.
                        if ((currentRemoteDirectory == null) || (parent == null) || (!parent.equals (currentRemoteDirectory)))
                        {
                            String remoteDestDir;
                            // A relative parent is anchored at the root, and backslashes are
                            // turned into "/", so "out\a" becomes "/out/a" while an absolute
                            // "/out/a" is kept.
                            if (parent != null)
                            {
                                if (parent.isAbsolute ())
                                {
                                    remoteDestDir = parent.getPath ();
                                } else
                                {
                                    remoteDestDir = "/" + parent.getPath ();
                                }
                            } else
                            {
                                remoteDestDir = "/";
                            }
                            remoteDestDir = remoteDestDir.replaceAll ("\\\\", "/");
                            // If the directory cannot be entered, it is created and entered again;
                            // a failure of the second cwd propagates and aborts the batch.
                            try
                            {
                                ftp.cwd (remoteDestDir);
                            } catch (final IOException e)
                            {
                                ftp.mkdir (remoteDestDir);
                                ftp.cwd (remoteDestDir);
                            }
                            currentRemoteDirectory = parent;
                        }
                    }
                    currentFile = f.getPath ();
                    // Without destination names, the local file name is used in the server's
                    // current directory, which is the one in effect after login because no cwd is
                    // issued.
                    if (destinationFileName == null)
                    {
                        destinationFileName = f.getName ();
                    }

                    final String tempFileName = destinationFileName + TEMP_EXTENSION;
                    // Reads the local file from its directory's canonical path and stores it under
                    // the temporary remote name.
                    ftp.sendBinaryFile (f.getParentFile ().getCanonicalPath (), f.getName (), tempFileName);

                    // Removing the old target can fail, for example when no earlier file exists;
                    // that failure is ignored and the rename below puts the new file in place.
                    try
                    {
                        ftp.delete (destinationFileName);
                    } catch (final IOException e)
                    {
                        //no big deal
                    }

                    ftp.rename (tempFileName, destinationFileName);
                } finally
                {
                    // Cancelling the task in the finally means the timeout event only fires while
                    // this file is still being sent; the timer thread itself stays alive for later
                    // uploads.
                    if (timerTask != null)
                    {
                        timerTask.cancel ();
                    }
                }
            }
            // On success the connection is closed here; the catch below closes it on failure.
            ftp.closeServer ();
        } catch (final Throwable t)
        {
            LOGGER.error ("Impossible to FTP the file [{}] to FTP [{}]/user [{}]", currentFile, getHost (),
                    getLogin (), t);
            try
            {
                if (ftp != null)
                {
                    ftp.closeServer ();
                }
            } catch (final Throwable tt)
            {
                LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
            }
            if (t instanceof IOException)
            {
                throw (IOException) t;
            } else
            {
                throw new IOException (t.toString ());
            }
        } finally
        {
            // The progress model is stopped whether the batch succeeded or failed.
            if (progressModel != null)
            {
                progressModel.stop ();
            }
        }
    }

    /**
     * Same upload flow as the ProgressModel overload, but progressModel is dereferenced at once,
     * so it must not be null. The model is made non-cancelable, gets a per-file message and
     * receives byte counts as the transfer proceeds.
     */
    public synchronized void sendFiles (final List<File> files,
                                        final List<String> destinationFileNames,
                                        final FileSetProgressModel progressModel,
                                        final String progressNote) throws IOException
    {
        progressModel.setCancelable (false);
        IFtpClientLibrary ftp = null;
        String currentFile = null;
        try
        {
            if (files == null)
            {
                throw new IOException ("Invalid NULL files argument");
            }

            if ((destinationFileNames != null) && (destinationFileNames.size () != files.size ()))
            {
                throw new IOException ("destinationFileNames must have the "
                                               + "same number of values than the files Vector");
            }

            for (final File f : files)
            {
                currentFile = f.getPath ();
                if (f.exists () && f.canRead () && f.isFile ())
                {
                } else
                {
                    throw new IOException ("Impossible to read file [" + f + "]");
                }
            }

            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.setPassive (thisLorratecApplication.getBooleanProperty ("ftpPassiveMode", true));

            File currentRemoteDirectory = null;
            for (int i = 0; i < files.size (); i++)
            {
                final File f = files.get (i);
                // progressNote is formatted with the 1-based index of the file and the total
                // number of files.
                progressModel.setMessage (StringUtilities.formatMessage (progressNote, new Integer[]
                        {
                                i + 1,
                                files.size ()
                        }));

                TimerTask timerTask = null;
                try
                {
                    timerTask = startTimeout (f);

                    String destinationFileName = null;
                    if (destinationFileNames != null)
                    {
                        final File destinationFile = new File (destinationFileNames.get (i));
                        destinationFileName = StringUtilities.removeAccentuetedCharacters (destinationFile.getName ());

                        final File parent = destinationFile.getParentFile ();
                        if ((currentRemoteDirectory == null) || (parent == null) || (!parent.equals (currentRemoteDirectory)))
                        {
                            String remoteDestDir;
                            if (parent != null)
                            {
                                if (parent.isAbsolute ())
                                {
                                    remoteDestDir = parent.getPath ();
                                } else
                                {
                                    remoteDestDir = "/" + parent.getPath ();
                                }
                            } else
                            {
                                remoteDestDir = "/";
                            }
                            remoteDestDir = remoteDestDir.replaceAll ("\\\\", "/");
                            try
                            {
                                ftp.cwd (remoteDestDir);
                            } catch (final IOException e)
                            {
                                ftp.mkdir (remoteDestDir);
                                ftp.cwd (remoteDestDir);
                            }
                            currentRemoteDirectory = parent;
                        }
                    }
                    currentFile = f.getPath ();
                    if (destinationFileName == null)
                    {
                        destinationFileName = f.getName ();
                    }
                    final String tempFileName = destinationFileName + TEMP_EXTENSION;
                    // The listener adds each reported byte count to the model's consumed total, so
                    // progress moves within a file and not only between files.
                    ftp.sendBinaryFile (f.getParentFile ().getCanonicalPath (),
                                        f.getName (),
                                        tempFileName,
                                        new FtpProgressListener ()
                                        {
                                            @Override
                                            public void processedBytes (final int nbProcessedBytes)
                                            {
                                                progressModel.addConsumedBytes (nbProcessedBytes);
                                            }
                                        });

                    try
                    {
                        ftp.delete (destinationFileName);
                    } catch (final IOException e)
                    {
                        //no big deal
                    }

                    ftp.rename (tempFileName, destinationFileName);
                } finally
                {
                    if (timerTask != null)
                    {
                        timerTask.cancel ();
                    }
                }
            }
            ftp.closeServer ();
        } catch (final Throwable t)
        {
            LOGGER.error ("Impossible to FTP the file [{}] to FTP [{}]/user [{}]", currentFile, getHost (),
                    getLogin (), t);
            try
            {
                if (ftp != null)
                {
                    ftp.closeServer ();
                }
            } catch (final Throwable tt)
            {
                LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
            }
            if (t instanceof IOException)
            {
                throw (IOException) t;
            } else
            {
                throw new IOException (t.toString ());
            }
        } finally
        {
            if (progressModel != null)
            {
                progressModel.stop ();
            }
        }
    }

    /**
     * Test the FTP destination.
     *
     * @return true if the FTP destination is up and running, else return false
     */
    public boolean testDestination ()
    {
        // A test succeeds only if connecting, logging in and switching to binary mode all succeed;
        // passive mode is not set here.
        IFtpClientLibrary ftp = null;
        try
        {
            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.closeServer ();

            // Recovery is reported only on the change from failed to alive: the watchdog task is
            // marked completed when the watchdog is enabled, and otherwise the emergency is
            // removed.
            if (!isFtpConnectionAlive)
            {
                isFtpConnectionAlive = true;

                final String msg = "Connexion come back to FTP destination [" +
                        getHost () + "]/user [" + getLogin () + "]";
                if (WatchdogManager.getInstance ().isEnabled ())
                {
                    WatchdogManagerHelper.notifyTaskCompleted (WatchdogManager.getInstance (),
                                                               "publication_check",
                                                               "ftp-error-" + ftpEmergencyId,
                                                               msg);
                } else
                {
                    System_Out_Display.removeEmergency (ftpEmergencyId, msg);
                }
            }
            return true;
        } catch (final Throwable t)
        {
            // A failure is reported only on the first failed test after an alive state, so
            // repeated failures raise a single alert; it is logged only when the watchdog is
            // enabled.
            if (isFtpConnectionAlive)
            {
                final String error = "Impossible to connect to FTP destination [" +
                        getHost () + "]/user [" + getLogin () + "]";

                if (WatchdogManager.getInstance ().isEnabled ())
                {
                    LOGGER.error (error, t);
                    WatchdogManagerHelper.notifyTaskFailed (WatchdogManager.getInstance (),
                                                            "publication_check",
                                                            "ftp-error-" + ftpEmergencyId,
                                                            error,
                                                            t);
                } else
                {
                    System_Out_Display.addEmergency (ftpEmergencyId, t, error);
                }
            }
            try
            {
                if (ftp != null)
                {
                    ftp.closeServer ();
                }
            } catch (final Throwable tt)
            {
                LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
            }

            // Set after the notification and the close attempt, so a later success triggers the
            // recovery branch.
            isFtpConnectionAlive = false;
            return false;
        }
    }

    @Override
    public String toString ()
    {
        return getHost () + " - login=" + getLogin ();
    }

    /**
     * Listeners added to this producer receive FtpTransferTimeoutEvent from the timer's background
     * thread, not from the uploading thread.
     */
    public DefaultEventProducer getEventProducer ()
    {
        return eventProducer;
    }

    /**
     * Arms a one-shot task on the shared timer that fires a timeout event for this file after the
     * computed delay; the caller must cancel the returned task when the file is done.
     */
    private TimerTask startTimeout (final File f)
    {
        if (transferTimer == null)
        {
            transferTimer = new Timer ("Ftp Timeout to " + host);
        }
        final TimerTask task = new TimerTask ()
        {

            @Override
            public void run ()
            {
                getEventProducer ().fireEvent (new FtpTransferTimeoutEvent (FtpDestination.this, f));
            }
        };

        transferTimer.schedule (task, computeFtpTransferTimeout (f));
        return task;
    }

    /**
     * Scales the delay with file size, then clamps it between the minimum and the maximum. If the
     * durations are in milliseconds, the defaults give: a 100 KiB file gets 102400 × 360000 /
     * 1048576 ≈ 35156 ms; a 1 KiB file gets 351 ms, raised to 10 s; a 5 MiB file gets 30 min,
     * capped at 10 min. The integer division truncates.
     */
    private long computeFtpTransferTimeout (final File f)
    {
        if (this.transferTimeoutMin == null)
        {
            this.transferTimeoutMin = thisLorratecApplication.getDurationProperty ("ftpTransferTimeoutMin", "10 sec");
        }
        if (this.transferTimeoutMax == null)
        {
            this.transferTimeoutMax = thisLorratecApplication.getDurationProperty ("ftpTransferTimeoutMax", "10 min");
        }
        if (this.transferTimeoutPerMb == null)
        {
            this.transferTimeoutPerMb = thisLorratecApplication.getDurationProperty ("ftpTransferTimeoutPerMb",
                                                                                    "6 min");
        }
        // A file that cannot be found gets the maximum timeout.
        if (!f.exists ())
        {
            return transferTimeoutMax;
        } else
        {
            try
            {
                return Math.max (this.transferTimeoutMin,
                                 Math.min (this.transferTimeoutMax,
                                           (f.length () * this.transferTimeoutPerMb / 1024 / 1024)));
            } catch (final RuntimeException e)
            {
                LOGGER.error ("Problem in computation of the ftp timeout value : {}", e.getMessage ());
                return transferTimeoutMax;
            }
        }
    }

    /**
     * Opens a connection, logs in and delegates the retrieval to the client library, closing the
     * connection in the finally. An IOException is logged and leaves the empty map as the result;
     * other exceptions propagate after the close.
     */
    public Map<String, InputStream> retrieveFiles () //NOSONAR
    {
        IFtpClientLibrary ftp = null;
        Map<String, InputStream> retrievedFiles = new HashMap<String, InputStream> ();
        try
        {
            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.setPassive (thisLorratecApplication.getBooleanProperty ("ftpPassiveMode", true));
            retrievedFiles = ftp.retrieveFiles ();
        } catch (final IOException e)
        {
            LOGGER.error ("Error while listing files from remote ftp server [{}].", getHost (), e);
        } finally
        {
            if (ftp != null)
            {
                try
                {
                    ftp.closeServer ();
                } catch (final IOException ioe)
                {
                    LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
                }
            }
        }
        return retrievedFiles;
    }

    /**
     * Errors are logged and not thrown, so the caller cannot tell whether the file was deleted.
     */
    public void deleteFile (final String fileName)
    {
        IFtpClientLibrary ftp = null;
        try
        {
            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.setPassive (thisLorratecApplication.getBooleanProperty ("ftpPassiveMode", true));
            ftp.delete (fileName);
        } catch (final IOException e)
        {
            LOGGER.error ("Error while deleting file from remote ftp server [{}]", fileName, e);
        } finally
        {
            if (ftp != null)
            {
                try
                {
                    ftp.closeServer ();
                } catch (final IOException ioe)
                {
                    LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
                }
            }
        }
    }

    /**
     * Uses the same connect, log in and close sequence as deleteFile; an IOException is only
     * logged, so a failed rename is silent to the caller.
     */
    public void renameFile (final String fileName, final String newFileName)
    {
        IFtpClientLibrary ftp = null;
        try
        {
            ftp = FtpClientLibraryFactory.getInstance ().getConnection (getHost ());
            ftp.login (getLogin (), getPassword ());
            ftp.binary ();
            ftp.setPassive (thisLorratecApplication.getBooleanProperty ("ftpPassiveMode", true));
            ftp.rename (fileName, newFileName);
        } catch (final IOException e)
        {
            LOGGER.error ("Error while deleting file from remote ftp server [{}]", fileName, e);
        } finally
        {
            if (ftp != null)
            {
                try
                {
                    ftp.closeServer ();
                } catch (final IOException ioe)
                {
                    LOGGER.warn ("Connection to FTP server [{}] could not be closed", getHost ());
                }
            }
        }
    }

}
