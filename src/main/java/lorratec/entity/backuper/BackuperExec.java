package lorratec.entity.backuper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import lorratec.awt.LorratecProgressMonitor;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ActiveSupport;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileUtilities;
import lorratec.util.FtpDestination;
import lorratec.util.MailSender;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.mail.MailProperties;
import lorratec.util.zip;

/**
 * Main engine for backuping. 
 */
public class BackuperExec extends Thread
{
    /** do nothing */
    private static final int STATE_NOT_INITIALISED = 0;
    /** waiting for new files */
    private static final int STATE_WAITING = 1;
    /** backuping */
    private static final int STATE_BACKUPING = 3;
    /** must stop */
    private static final int STATE_MUST_STOP = 10;
    /** is stopped */
    private static final int STATE_STOPPED = 11;
    
    /** state of this thread */
    private int state = STATE_NOT_INITIALISED;
    
    /** get the state
     @return state
     */
    public int getThreadState() { return state; }
    
    /** set the state
     @param state
     */
    private void setState(int state) { this.state = state; }
    
    /** link to the GUI */
    private backuperGUI myGUI = null;
    
    /** are automatic backups on ? */
    private boolean automaticBackups = false;

    /** Hashtable containing all loaded batches : String = name of batch, batchCommand */
    private Hashtable<String, BackupCommand> allBatches = new Hashtable<>();

    /** time of next automatic backup */
    private long nextAutoBackup = -1;

    /** the commands to backup */
    private Vector<BackupCommand> commands = new Vector<>();
    
    /** for ProgressMonitor */
    private ProgressMonitor pm = null;

    /** the backup command from the batches */
    public class BackupCommand
    {
        /** automatic backup ? */
        private boolean automatic = false;
        /** automatic backup ? */
        public boolean isAutomatic() { return automatic; }
        /** automatic backup ? */
        private void setAutomatic(boolean automatic) { this.automatic = automatic; }

        /** the batch name */
        private String batchName = null;
        /** the batch name */
        public String getBatchName() { return batchName; }
        /** the batch name */
        private void setBatchName(String batchName) { this.batchName = batchName; }

        /** vector of String */
        private Vector<String> elementsToBackup = null;

        /** the source path from where to take the files to backup */
        private String sourcePath = null;

        /** the destination path where to put the backup */
        private String destinationPath = null;

        /** the destination zip name */
        private String zipName = null;

        /** do you want the backup to be emailed ? */
        private boolean email = false;
        /** destination address to send the email */
        private String emailTo = null;
        
        /** copy to a local path */
        private String copyTo = null;
        /** copy to a local path */
        private String getCopyTo() { return copyTo; }
        /** copy to a local path */
        private void setCopyTo(String copyTo) { this.copyTo = copyTo; }

        /** ftp to a FTP address (ftpAddr,user,password;...) */
        private String ftpTo = null;
        /**ftp to a FTP address (ftpAddr,user,password;...) */
        private void setFtpTo(String to) { ftpTo = to; }
        /** ftp to a FTP address (ftpAddr,user,password;...) */
        public String getFtpTo() { return ftpTo; }
        /**ftp to a FTP address (ftpAddr,user,password;...) */
        private String getFtpHost() 
        { 
            String result = "";
            StringTokenizer st = new StringTokenizer(getFtpTo(), ";");
            while(st.hasMoreTokens())
            {
                try
                {
                    String s = st.nextToken();
                    StringTokenizer ftpSt = new StringTokenizer(s, ","); //ftpDest, user, password
                    if(!result.isEmpty()) result += ",";
                    // The password token is never read, so the returned text lists only host and
                    // user.
                    result += "HOST:" + ftpSt.nextToken() + "/USER " + ftpSt.nextToken();//host only + user (no password)
                }
                catch(Throwable t)
                {
                    // Any malformed entry replaces the whole description with this fixed text.
                    return "Impossible to get FTP description";
                }
            }
            return result;
            
        }
        
        /** get the value
         @return the value
         */
        public String getEmailTo() { return emailTo; }

        /** set the value
         @param emailTo the value to set
         */
        public void setEmailTo(String emailTo) { this.emailTo = emailTo; }

        /** get the value
         @return the value
         */
        public boolean isEmail() { return email; }

        /** set the value
         @param email the value to set
         */
        public void setEmail(boolean email) { this.email = email; }

        /** get the value
         @return the value
         */
        public String getDestinationPath() { return destinationPath; }

        /** set the value
         @param destinationPath the value to set
         */
        public void setDestinationPath(String destinationPath) { this.destinationPath = destinationPath; }

        /** get the value
         @return the value
         */
        public String getSourcePath() { return sourcePath; }

        /** set the value
         @param sourcePath the value to set
         */
        public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }

        /** get the value
         @return the value
         */
        public String getZipName() { return zipName; }

        /** set the value
         @param zipName the value to set
         */
        public void setZipName(String zipName) { this.zipName = zipName; }
        
        /** get the value
         @return the value
         */
        public Vector<String> getElementsToBackup() { return elementsToBackup; }

        /** set the value
         @param elementsToBackup the value to set
         */
        public void setElementsToBackup(Vector<String> elementsToBackup) { this.elementsToBackup = elementsToBackup; }

        /** addElementToBackup(string)
         @param element a file, a directory or a "*.ext" pattern, relative to the source path
         */
        public void addElementToBackup(String element) 
        { 
            if(elementsToBackup == null)
                elementsToBackup = new Vector<>(); 
            elementsToBackup.addElement(element); 
        }

        /**
         Loads the batch file nameF from the batch folder. Lines have the syntax "key=value";
         other non-empty lines are elements to backup, relative to @sourcePath.
         Values not set in the batch are taken from the application properties.
         * @param nameF the batch name
         * @return false on error
         */
        public boolean loadBatch(String nameF)
        {
            //this is the name of the batch
            setBatchName(nameF);
            BufferedReader inFile = null;
            System_Out_Display.addSaveMsg("backuperGUI.loadBatch [" + 
                    thisLorratecApplication.getProperties("batchFolder") + File.separator
                    + getBatchName() + "]");
            String line;
            try 
            {
                inFile = new BufferedReader(new InputStreamReader(new SentinelFileInputStream(
                        thisLorratecApplication.getProperties("batchFolder") + File.separator
                        + getBatchName())));
                line = null;
            }
            catch(Throwable e)
            {
                // If opening failed, inFile is still null here and close throws; the empty catch
                // absorbs that.
                try {inFile.close();} catch(Throwable e2){};
                System_Out_Display.addSaveError("backuperGUI.loadBatch: " + e.toString());
                return false;
            }
            boolean result = true;
            try
            {
                int ind;
                while( (line = inFile.readLine()) != null)
                { 
                    ind = line.indexOf("=");
                    // A "=" at index 0 does not count as key=value; such a line falls to the else
                    // branch and becomes an element to backup.
                    if(ind > 0)
                    {
                        // Only the first two "="-separated tokens are used, so any text after a
                        // second "=" in a value is dropped.
                        StringTokenizer st = new StringTokenizer(line, "=");
                        String key = st.nextToken().toLowerCase().trim();
                        // Keys are matched in lower case and unknown keys are ignored without a
                        // message.
                        String value = st.hasMoreTokens() ? st.nextToken().trim().replace('/', File.separatorChar) : "";
                        switch(key)
                        {
                            case "files" : 
                                System_Out_Display.addMsg("files is " + value); 
                                if(!value.isEmpty()) addElementToBackup(value);
                                break;
                            case "sourcepath" : 
                                System_Out_Display.addMsg("source is " + value); 
                                setSourcePath(value); 
                                break;
                            case "destinationpath" : 
                                System_Out_Display.addMsg("destination is " + value); 
                                setDestinationPath(value); 
                                break;
                            case "zipname" : 
                                System_Out_Display.addMsg("zipname is " + value); 
                                //warn if the default placeholder value was not customized
                                if(value != null && (value.contains("HOSPITALNAME") || value.contains("SERVERNAME")))
                                {
                                    String errorS = "Error in batch (" + nameF + "): the 'zipName' value (" + value 
                                            + ") must be personalized (risk of loosing backups !!) :\n ";
                                    if(value.contains("HOSPITALNAME"))
                                        errorS += "It may not contain any 'HOSPITALNAME' but the real hospital name instead\n";
                                    if(value.contains("SERVERNAME"))
                                        errorS += "It may not contain any 'SERVERNAME' but the real server name instead (clash between each server's backup !)\n";
                                    System_Out_Display.addSaveError(errorS); 
                                }
                                setZipName(value); 
                                break;
                            case "mailto" : 
                                System_Out_Display.addMsg("mailTo " + value); 
                                setEmailTo(value); 
                                break;
                            case "email" : 
                                System_Out_Display.addMsg("email = " + value); 
                                if("yes".equals(value) || "true".equals(value)) 
                                    setEmail(true);
                                else 
                                    setEmail(false);
                                break;
                            case "automatic" : 
                                //test for automatic backup
                                System_Out_Display.addMsg("automatic = " + value); 
                                if("yes".equals(value) || "true".equals(value)) 
                                    setAutomatic(true);
                                else 
                                    setAutomatic(false);
                                break;
                            case "copyto" : 
                                System_Out_Display.addMsg("copyTo = [" + value + "]");
                                setCopyTo(value);
                                break;
                            case "ftpto" :
                                System_Out_Display.addMsg("ftpTo = [" + value + "]");
                                setFtpTo(value);
                                break;
                        } 
                    }
                    else //skip empty lines
                        if(!line.trim().isEmpty())
                        {
                            System_Out_Display.addMsg("(files) is " + line); 
                            //a line without "=" is an element to backup
                            addElementToBackup(line.replace('/', File.separatorChar));
                        }
                }
            }
            catch(IOException e)
            {
                System_Out_Display.addSaveError(e, "backuperGUI.loadBatch [" + nameF + "]");
                result = false;
            }
            catch(Throwable e)
            {
                System_Out_Display.addSaveError(e, "backuperGUI.loadBatch: error at line [" + line + "]");
                result = false;
            }
            
            //values not set are taken from the application properties
            if(getDestinationPath() == null || getDestinationPath().trim().isEmpty()) 
                setDestinationPath(thisLorratecApplication.getProperties("destinationPath"));
            if(getZipName() == null || getZipName().trim().isEmpty()) setZipName(thisLorratecApplication.getProperties("zipName"));
            if(getSourcePath() == null || getSourcePath().trim().isEmpty()) 
                //replace '/' by File.separator
                setSourcePath(thisLorratecApplication.getProperties("sourcePath").replace('/', File.separatorChar));
            if(getEmailTo() == null || getEmailTo().trim().isEmpty()) setEmailTo(thisLorratecApplication.getProperties("mailTo"));
            if(getCopyTo() == null || getCopyTo().trim().isEmpty()) setCopyTo(thisLorratecApplication.getProperties("copyTo"));
            if(getFtpTo() == null || getFtpTo().trim().isEmpty()) setFtpTo(thisLorratecApplication.getProperties("ftpTo"));
            try{inFile.close();}catch(Exception ex){}
            return result;
        }
        
        /**
         * do the backup : parse all filenames and copy them to the destination
         * @param tempDest the local path where files are temporarily backuped before 
         * they are zipped. If null (or if there is no zip name), @destinationPath is used
         * @return false on error or cancel
         */
        public boolean doBackup(String tempDest)
        {
            File dir = new File(getPathForDestination(tempDest));
            String destination = dir.getAbsolutePath();
            if(!dir.exists()) dir.mkdirs();

            setProgress("Backuping files ...", 0);
            System_Out_Display.addSaveMsg("backuperGUI.processBatch from [" + getSourcePath() 
                    + "] to [" + destination + "]");
            boolean result = true;
            //copy the files
            for(int i = 0; i < elementsToBackup.size(); i++)
            {
                String myCmd = elementsToBackup.elementAt(i);
                myCmd = myCmd.replace('/', File.separatorChar);
                // Elements are always relative to the source path and keep the same relative path
                // under the destination.
                String mySource = getSourcePath() + File.separator + myCmd;
                String myDest = destination + File.separator + myCmd;
                try
                {
                    File f = new File(mySource);
                    if(f.exists())
                    {
                        System_Out_Display.addSaveMsg("copy [" + mySource + "] to [" + myDest + "]");
                        //a directory
                        if(f.isDirectory()) 
                            FileUtilities.copyDir(mySource, myDest, true);
                        //a file
                        if(f.isFile()) 
                        {
                            FileUtilities.createParentDirectories(new File(myDest));
                            FileUtilities.copyFile(mySource, myDest);
                        }
                    }
                    else
                        //begins with '*' ?
                        if(myCmd.indexOf("*") == 0)
                        {
                            // A leading "*" means every file with that extension directly in the
                            // source folder; "*.log" gives extension ".log", and f.getParent()
                            // here is the source path itself.
                            String extension = myCmd.substring(myCmd.indexOf("*") + 1,  
                                myCmd.length());
                            File f2 = new File(f.getParent());
                            //accept only extension files
                            String[] allFiles = f2.list(new ExtOnlyFilter(extension));
                            if(allFiles != null)
                            {
                                System_Out_Display.addSaveMsg("handle " + allFiles.length + " " 
                                        + extension + " files from "
                                        + "[" + getSourcePath() + "] to [" + destination + "]");

                                for(String allFile : allFiles)
                                {
                                    String partSource = getSourcePath() + File.separator + allFile;
                                    String partDest = destination + File.separator 
                                            + allFile;
                                    System_Out_Display.addSaveMsg("copy [" 
                                            + partSource + "] to [" + partDest + "]");
                                    FileUtilities.createParentDirectories(new File(partDest));
                                    FileUtilities.copyFile(partSource, partDest);
                                    // Cancel is checked after every single file of a pattern so a
                                    // large match can be stopped early; returning here skips the
                                    // zip step in the caller.
                                    if(pm != null && pm.isCanceled())
                                        return false;
                                }
                            }
                        }
                        else
                            //xxxx\*.yyyy ?
                            if(myCmd.indexOf("*") > 0)
                            {
                                String extension = myCmd.substring(myCmd.indexOf("*") + 1,  
                                    myCmd.length());
                                //the parts in front of "*" is extracted as "current dir"
                                String parent = myCmd.substring(0, myCmd.indexOf("*") - 1);
                                File f2 = new File(f.getParent());
                                //accept only extension files
                                String[] allFiles = f2.list(new ExtOnlyFilter(extension));
                                if(allFiles != null)
                                {
                                    System_Out_Display.addSaveMsg("handle " + allFiles.length + " " 
                                            + extension + " files from "
                                            + "[" + getSourcePath() + File.separator + parent + "] to ["
                                            + destination + File.separator + parent + "]");

                                    for(String allFile : allFiles)
                                    {
                                        String partSource = getSourcePath() + File.separator 
                                                + parent + File.separator + allFile;
                                        String partDest = destination + File.separator 
                                                + parent + File.separator + allFile;
                                        System_Out_Display.addSaveMsg("copy [" 
                                                + partSource + "] to [" + partDest + "]");
                                        FileUtilities.createParentDirectories(new File(partDest));
                                        FileUtilities.copyFile(partSource, partDest);
                                        if(pm != null && pm.isCanceled())
                                            return false;
                                    }
                                }
                            }
                            else
                                System_Out_Display.addSaveMsg("file does not exist [" 
                                        + mySource + "]");
                }
                catch(Throwable e)
                {
                    // A failed element marks the run as failed but the loop goes on, so the other
                    // elements are still copied.
                    System_Out_Display.addSaveError(e, 
                            "backuperGUI.processBatch: backup [" + mySource + "]");
                    result = false;
                }
                // Cancel returns false even if every copy worked, so the caller treats a cancelled
                // run like a failed one and does not zip.
                if(pm != null && pm.isCanceled())
                    return false;
                // Progress counts whole elements, not files: with 4 elements, each finished one
                // adds 25, so 1, 2, 3, 4 give 25, 50, 75, 100.
                setProgress(null, (i + 1) * 100 / elementsToBackup.size());
            }
            // Passing -1 closes the progress monitor and drops it, so the next backup opens a
            // fresh one.
            setProgress(null, -1);
            return result;
        }
        
        /**
         * get the path where files must be put (tempDest if it is set and there is a zip name, else destinationPath)
         * @param tempDest
         * @return the path, with '/' replaced by File.separator
         */
        private String getPathForDestination(String tempDest)
        {
            String destination = getDestinationPath();
            // The temporary folder is used only when a zip name exists; otherwise files are copied
            // straight into the destination path.
            if(tempDest != null && getZipName() != null)
                destination = tempDest; 
            destination = destination.replace('/', File.separatorChar);
            return destination;
        }

        /** 
         * Zip and manage the backup.
         * @param tempDest the path where the temporary backup was stored
         * @return false on error
         */
        public boolean ZIPAndManageBackup(String tempDest)
        {
            boolean result = true;
            File dir = new File(getPathForDestination(tempDest));
            // An empty copy folder is not an error, so no zip is made and true is returned.
            if(dir.list().length == 0)
            {
                System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: no files to zip");
                return result; //because there are no errors ! 
            }
            // Passing null forces the real destination path, which is where the zip goes, not the
            // temporary folder.
            String path = getPathForDestination(null);
            if(path != null && !"".equals(path))
            {
                String zipDest = path + File.separator + zipName;
                try
                {
                    FileUtilities.createParentDirectories(new File(zipDest));
                    System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: zip it to " + zipDest+ " !!");
                    updateGUI("Zipping files...");
                    zip z = new zip(tempDest, zipDest, true);
                    updateGUI(" ");
                    System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: zip is done !!");
                    //did it work ?
                    if(z.successfull)
                    {
                        if(isEmail())
                        {
                            //we send the zipped file
                            System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: send zip " + zipDest);
                            updateGUI("Sending e-mail...");
                            if(!sendBackup(zipDest)) result = false;
                            updateGUI(" ");
                            System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: done sending zip " 
                                    + zipDest);
                        }
                        // Copy and FTP run only after a successful zip, and both run even if the
                        // e-mail failed, since result is combined with &=.
                        if(getCopyTo() != null)
                        {
                            System_Out_Display.addSaveMsg("BackupCommand.CopyBackup: copy zip [" + zipDest + "] to [" + getCopyTo() + "]");
                            updateGUI("Copy zip file");
                            result &= copyZipFile(path, zipName);
                            updateGUI(" ");
                            if(result)
                                System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: done copying zip " + zipDest);
                        }
                        if(getFtpTo() != null)
                        {
                            System_Out_Display.addSaveMsg("BackupCommand.ftpBackup: ftp zip [" + zipDest + "] to [" + getFtpHost() + "]");
                            updateGUI("FTP zip file");
                            result &= ftpZipFile(path, zipName);
                            updateGUI(" ");
                            if(result)
                                System_Out_Display.addSaveMsg("BackupCommand.ZIPbackup: done ftp zip " + zipDest);
                        }
                        //delete temp folder
                        try { FileUtilities.deleteDir(tempDest); } catch(Exception e) { }
                    }
                    else
                    {
                        System_Out_Display.addSaveError("BackupCommand.ZIPbackup: zip failed");
                        result = false;
                    }
                }
                catch(IOException e)
                {
                    System_Out_Display.addSaveError(e, "BackupCommand.ZIPbackup: could not create parents of " + zipDest);
                    result = false;
                }
            }
            else
            {
                System_Out_Display.addSaveError("BackupCommand.ZIPbackup: no destination path");
                result = false;
            }
            return result;
        }
        
        /** 
         * Copy the zipped file to as many locations as described
        @param zipPath
        @param zipFileName
        @return false on error
         */
        private boolean copyZipFile(String zipPath, String zipFileName)
        {
            boolean result = true;
            String zipDestinationPath = null;
            // Copy destinations may be separated by "," or ";"; a failing one is logged and the
            // rest are still tried.
            StringTokenizer st = new StringTokenizer(getCopyTo(), ",;");
            while(st.hasMoreTokens())
            {
                try
                {
                    zipDestinationPath = st.nextToken();
                    FileUtilities.copyFile(zipPath + File.separator + zipFileName, 
                            zipDestinationPath + File.separator + zipFileName, 
                            true);
                }
                catch(Throwable t)
                {
                    System_Out_Display.addSaveError(t, "copying zip ["
                            + zipPath + File.pathSeparator + zipFileName + "] to [" + zipDestinationPath + "]");
                    result = false;
                }
            }
            return result;
        }
        
        /** 
         * FTP the zipped file to as many locations as described
        @param zipPath
        @param zipFileName
        @return false on error
         */
        private boolean ftpZipFile(String zipPath, String zipFileName)
        {
            boolean result = true;
            // Each ";"-separated entry must hold host, user and password split by ","; a missing
            // part throws and only that entry fails.
            StringTokenizer st = new StringTokenizer(getFtpTo(), ";");
            while(st.hasMoreTokens())
            {
                String ftpDest = null;
                String user = null;
                String password = null;
                try
                {
                    String s = st.nextToken();
                    StringTokenizer ftpSt = new StringTokenizer(s, ",");
                    ftpDest = ftpSt.nextToken();
                    user = ftpSt.nextToken();
                    password = ftpSt.nextToken();
                    FtpDestination ftpClient = new FtpDestination(ftpDest, user, password);
                    ftpClient.sendFiles(Collections.singletonList(new File(zipPath, zipFileName)), null,
                                (LorratecProgressMonitor)null, null);
                }
                catch(Throwable t)
                {
                    System_Out_Display.addSaveError(t, "Impossible to FTP the ZIP file ["
                            + zipPath + "][" + zipFileName + "] to FTP [" + ftpDest + "]/user [" + user + "]");
                    result = false;
                }
            }
            return result;
        }
        
        
        /** sends file to the destination address
         * @param fileName the file to send
         @return true if sent successfully
         */
        private boolean sendBackup(String fileName)
        {
            //address may contain ","
            String address = getEmailTo();
            //result for method
            boolean result = true;

            String title = "Backup by [" + thisLorratecApplication.getProperties("lorratecName") + 
                "] of [" + getSourcePath() + "] (batch [" 
                + getBatchName() + "])";
            String text = "This is a backup created by the application \""
                + thisLorratecApplication.getProperties("lorratecName") 
                    + "\"\nThe batch used is \"" + getBatchName()
                    + "\"\nThe backup contains files from the folder \"" + getSourcePath() + "\"";
            //was the message ok ?
            boolean sentOk = true;
            boolean globalSentOK = true;
            String thisAddress = null;
            try
            {
                // Addresses may be split by ";" or ","; the name "activesupport" in any case goes
                // through ActiveSupport instead of plain mail.
                StringTokenizer st = new StringTokenizer(address, ";,");
                while(st.hasMoreTokens())
                {
                    thisAddress = st.nextToken();
                    File zipFile = fileName != null ? new File(fileName) : null;
                    if("activesupport".equalsIgnoreCase(thisAddress.trim()))
                        sentOk = ActiveSupport.sendMail(5, text, "automaticBackup", zipFile);
                    else
                    {
                        String sent = MailSender.sendMailTo(thisAddress, 
                                        title, text, zipFile, 
                                        "normal");
                        // A send counts as failed only if the returned text contains "Failed"; a
                        // null return counts as sent.
                        if(sent != null && sent.contains("Failed")) sentOk = false;
                    }
                }
                // sentOk is never reset to true, so one failed address makes the whole send fail,
                // and thisAddress then names the last address tried.
                if(!sentOk)
                {
                    System_Out_Display.addSaveError("BackupCommand.sendBackup: impossible to send mail to "
                            + thisAddress);
                    result = false;
                }
                // globalSentOK starts true and is OR-ed, so it cannot become false in the try
                // block.
                globalSentOK |= sentOk;
            }
            catch(Throwable e)
            {
                System_Out_Display.addSaveError(e, "BackupCommand.sendBackup: impossible to send mail to " + thisAddress);
                sentOk = false;
                result = false;
            }
            if(!globalSentOK)
            {
                System_Out_Display.addSaveError("BackupCommand.sendBackup: impossible to send mail to " + address);
                result = false;
            }
            return result;
        }

        public BackupCommand cloneThis()
        {
            BackupCommand result = new BackupCommand();
            result.setBatchName(batchName);
            // The element list is copied so changes to the clone do not touch this batch's list.
            result.setElementsToBackup(new Vector<>(elementsToBackup));
            result.setSourcePath(sourcePath);
            result.setDestinationPath(destinationPath);
            result.setZipName(zipName);
            result.setEmail(email);
            result.setEmailTo(emailTo);
            result.setCopyTo(copyTo);
            result.setFtpTo(getFtpTo());
            result.setAutomatic(automatic);
            return result;
        }
    }
    
    public BackuperExec(backuperGUI theGUI)
    {
        myGUI = theGUI;
        //test for automatic backup
        automaticBackups = thisLorratecApplication.getBooleanProperty("automaticBackups", false);
        //load batches
        String batchPath = 
            thisLorratecApplication.getProperties("batchFolder");
        // list() returns null if the batch folder is missing or unreadable; no batch is loaded
        // then.
        String dir[] = new File(batchPath).list();
        if (dir == null)
        {
            System_Out_Display.addSaveError("BackuperExec: impossible to list batch folder [" + batchPath + "]");
            dir = new String[0];
        }
        for (String aDir : dir)
        {
            // Only files whose names end with "batch" are loaded; a batch that fails to load is
            // left out of allBatches.
            if (aDir.endsWith("batch"))
            {
                BackupCommand bc = new BackupCommand();
                if (bc.loadBatch(aDir)) {allBatches.put(bc.getBatchName(), bc);}
            }
        }
        
        //for e-mail
        MailProperties.loadProperties();
        // The thread starts only after batches and mail properties are loaded, so run() sees them
        // ready.
        start();
    }
    
    /** queues a backup command.
     @param backupCommand the command to execute
     */
    public void backup(BackupCommand backupCommand)
    {
        // The queue is shared with the worker thread, so adds and removes both lock on commands.
        synchronized(commands) { commands.addElement(backupCommand); }
    }
    
    @Override
    public void run()
    {
        // The first automatic time is set before the loop; until then nextAutoBackup is -1, which
        // is always in the past.
        if(automaticBackups) computeFirstAutoBackupTime();
        //delete old backup in case it is there
        deletePreviousBackup();

        setState(STATE_WAITING);
        // The loop ends only when state becomes STATE_MUST_STOP or STATE_STOPPED; doBackup always
        // returns to STATE_WAITING.
        while(state != STATE_MUST_STOP && state != STATE_STOPPED)
        {
            BackupCommand com = null;
            synchronized(commands)
            {
                if(!commands.isEmpty())
                {
                    // Commands run one at a time in the order they were queued.
                    com = commands.elementAt(0);
                    commands.removeElementAt(0);
                }
            }
            if(com != null) doBackup(com);
            // The 500 ms pause sets the polling rate for both the queue and the automatic backup
            // time.
            try{sleep(500);}catch(Throwable e){}
            //execute automatic backups
            if(automaticBackups && System.currentTimeMillis() > nextAutoBackup)
                backupAuto();
        }
    }
    
    /** delete previous backup */
    private void deletePreviousBackup()
    {
        String tempDest = thisLorratecApplication.getProperties("localTempPath");
        try
        {
            // The temporary folder is removed, with up to 5 tries 500 ms apart, so leftovers from
            // an earlier run are not zipped again.
            FileUtilities.deleteDirAndRetry(tempDest, true, true, 500, 5);
        }
        catch(Exception e)
        {
            System_Out_Display.addSaveError("Impossible to delete temp folder "
                    + "(" + tempDest + ") before executing backup !");
        }
    }
    
    /** 
     * execute the backup command: copy to a temp folder, then zip and manage the zip
     * @param bc the backup command
     */
    private void doBackup(BackupCommand bc)
    {
        if(bc == null)
        {
            System_Out_Display.addSaveError("BackuperExec.doBackup: backupCommand is null");
            updateGUI("error in backup");
            setState(STATE_WAITING);
            return;
        }
        setState(STATE_BACKUPING);
        boolean result = true;
        try
        {
            System_Out_Display.addSaveMsg("======== BACKUPING [" 
                    + bc.getBatchName() + "] ==========");
            //date-stamped name for the temp folder
            java.util.Date c = Calendar.getInstance().getTime();
            // The temp folder name has minute precision and no zero padding, e.g. "2024-3-7_4-5";
            // two runs in the same minute share the folder.
            String date = (1900 + c.getYear()) + "-" + (c.getMonth() + 1) + "-" + c.getDate() 
                    + "_" + c.getHours() + "-" + c.getMinutes();

            //temp path, for backup and zipping of files
            String tempDest = thisLorratecApplication.getProperties("localTempPath") + 
                File.separator + date;
            
            //backup files
            updateGUI("Copying files... [" + bc.getBatchName() + "]");
            result = bc.doBackup(tempDest);
            updateGUI(" ");
            
            // The zip step runs only if every copy worked and nothing was cancelled.
            if(result) result = bc.ZIPAndManageBackup(tempDest);

        }
        catch(Throwable t)
        {
            System_Out_Display.addSaveError(t, "Impossible to backup [" 
                    + bc + "]");
            result = false;
        }
        finally
        {
            // The state goes back to waiting whether the backup worked, failed or threw.
            setState(STATE_WAITING);
            if(pm != null) setProgress(null, -1);
            if(result)
            {
                updateGUI("Backup finished successfully [" 
                        + bc.getBatchName() + "]");
                System_Out_Display.addSaveMsg("======== BACKUPING DONE [" 
                        + bc.getBatchName() + "] ==========");
            }
            else
            {
                updateGUI("Errors in backup [" 
                        + bc.getBatchName() + "]");
                System_Out_Display.addSaveMsg("======== ERRORS IN BACKUPING [" 
                        + bc.getBatchName() + "] ==========");
            }
        }
    }
    
    //----------------- utilities -------------
    
    /**
     * updates the GUI with the message @msg
     * @param msg the message
     */
    private void updateGUI(String msg)
    {
        if(myGUI != null)
            myGUI.setBasicInfo(msg);
        else
            System_Out_Display.addSaveMsg(msg);
    }

    /**
     * set progress (creates the progress monitor on first call)
     * @param text the note to display, null to keep the current one
     * @param percentage the progress, -1 closes the progress monitor
     */
    private void setProgress(String text, int percentage)
    {
        // Without a GUI there is no progress monitor and every progress call does nothing.
        if(myGUI == null) return;
        if(pm == null)
        {
            // The first call only creates the monitor; its percentage is not applied until a later
            // call.
            pm = new ProgressMonitor(myGUI, 
                    "Backuper", 
                    text, 0, 100);
            pm.setMillisToPopup(0);
            pm.setMillisToDecideToPopup(0);
        }
        else
        {
            if(text != null) pm.setNote(text);
            if(percentage != -1) 
                pm.setProgress(percentage);
            else
            {
                pm.close();//to be sure to have closed it!
                pm = null;
            }
        }
    }
    
    //----------------- automatic backups -------------
    
    /**
     * execute automatic backup for all batches
     */
    private void backupAuto()
    {
        System_Out_Display.addSaveMsg("AUTOMATIC BACKUP.");
        updateGUI("AUTOMATIC BACKUP.");
        //delete old backup if it is still there
        deletePreviousBackup();
        // Automatic runs take the batches loaded at startup, one after another, on this same
        // thread.
        Enumeration<BackupCommand> b = allBatches.elements();
        while(b.hasMoreElements())
        {
            BackupCommand bc = b.nextElement();
            if(bc.isAutomatic()) doBackup(bc);
        }
        
        //compute next time
        nextAutoBackup = System.currentTimeMillis() + (thisLorratecApplication.getIntProperty("backupInterval", 168) * 3600000L);
        System_Out_Display.addSaveMsg("AUTOMATIC BACKUP DONE: NEXT BACKUP IN " 
                + thisLorratecApplication.getIntProperty("backupInterval", 168) + " HOURS");
    }
    
    /**
     * compute the first automatic backup
     */
    private void computeFirstAutoBackupTime()
    {
        Calendar backupTime = Calendar.getInstance();
        //active time of backup. Has the syntax [0..23]:[0..59]
        //is read by default at 4am
        String time = null;
        int hour;
        int minute;
        try
        {
            time = thisLorratecApplication.getProperties("firstBackupTime");
            // The time needs a ":" after at least one character; anything else, or a parse error,
            // falls back to 04:00.
            if(time == null || time.length() < 3 || time.indexOf(":") <= 0)
            {
                System_Out_Display.addSaveMsg("BackuperExec.computeFirstAutoBackupTime: "
                        + "value of [firstBackupTime]=[" + time 
                        + "] not (correctly) set. Using 04:00 instead");
                hour = 4;
                minute = 0;
            }
            else
            {
                hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
            }
        }
        catch(Throwable t)
        {
            System_Out_Display.addSaveError(t, "BackuperExec.computeFirstAutoBackupTime: "
                        + "value of [firstBackupTime]=[" + time 
                        + "] not (correctly) set. Using 04:00 instead");
            hour = 4;
            minute = 0;
        }
        backupTime.set(Calendar.HOUR_OF_DAY,hour);
        backupTime.set(Calendar.MINUTE,minute);
        // If today's time is already past, the first run moves to the same time tomorrow; Calendar
        // rolls DAY_OF_YEAR over the year end.
        if(Calendar.getInstance().after(backupTime)) 
            backupTime.set(Calendar.DAY_OF_YEAR, backupTime.get(Calendar.DAY_OF_YEAR) + 1);
        nextAutoBackup = backupTime.getTime().getTime();
    }
}
