/*
 * Lets the user send a bundle of diagnostic data to a help desk. The action opens
 * SendSystemInformationDialog, and if the user confirms, it starts SendSystemInfoToHelpDeskThread
 * with the comment, extra email, day count and screenshot flag. That thread fills a temporary
 * directory with screenshots, configuration, presets and recent log files, zips it, and passes the
 * archive to sendSystemInfo. sendSystemInfo either mails the archive when mail is enabled or
 * queues a SendSystemInformationCommand on the browser DMManager. The two hint components paint
 * greyed placeholder text into the dialog's empty fields.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSessionManager;
import lorratec.net.Message;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.SendSystemInformationMessage;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.MailSender;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.mail.MailProperties;
import lorratec.util.thisLorratecApplicationCommon;
import lorratec.util.zip;

/**
 * Menu action that opens the dialog and, if the user confirms, starts the background send, so the
 * event thread is not blocked while files are copied and zipped.
 */
public class SendSystemInfoToHelpDeskAction extends Action
{
    private static final Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Action identifier passed to the base Action; it is public and not final, so any code can
     * reassign it.
     */
    public static String id = "SendSystemInformation";
    /**
     * Owner frame for the dialog, the progress monitor and the error dialog.
     */
    private final Frame frame;
    
    public SendSystemInfoToHelpDeskAction(final Frame frame)
    {
        super(id,Language.translate("Send system information"));
        this.frame = frame;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        SendSystemInformationDialog inputDialog = new SendSystemInformationDialog(frame);
        
        inputDialog.setVisible(true);
        
        if(inputDialog.isOkResult())
        {
            // getComment already appends the user's contact details, each ending in ", ", so trim
            // only removes the trailing space.
            String comment = inputDialog.getComment().trim();
            String email = inputDialog.getEmail();
            // -1 when the field was left empty; the thread reads that as "copy the whole log
            // directory".
            int numberOfDaysToLog = inputDialog.getNumberOfDaysToLog();
            boolean screenshot = inputDialog.getScreenshot();
            
            Thread thread = new SendSystemInfoToHelpDeskThread(frame, comment, email, numberOfDaysToLog, screenshot);
            
            thread.start();
        }
    }
    
    @Override
    public boolean isActionEnabled() 
    {
        // Because && binds tighter than ||, enabled mail alone enables the action; otherwise it
        // needs both the base condition and an open client session.
        return MailProperties.isMailEnabled() 
            || super.isActionEnabled() && ClientSessionManager.getCurrentSession() != null;
    }
    
    @Override
    public boolean isValid() 
    {
        // The action is hidden in standalone mode.
        return super.isValid() && !tmr.isStandAlone();
    }
    
    /**
     * Worker thread that collects, compresses and sends the system information, and always removes
     * its temporary directory at the end.
     */
    public static class SendSystemInfoToHelpDeskThread extends Thread
    {
        private final String comment;
        private final Frame frame;
        private final String email;
        private final int numberOfDaysToLog;
        private final boolean screenshot;
        
        public SendSystemInfoToHelpDeskThread(final Frame frame, final String comment, final String email, final int numberOfDaysToLog, final boolean screenshot)
        {
            super("Send system information");
            this.frame = frame;
            this.comment = comment;
            this.email = email;
            this.numberOfDaysToLog = numberOfDaysToLog;
            this.screenshot = screenshot;
        }
        
        @Override
        public void run()
        {
            ProgressMonitor monitor = null;
            File tempDir = null;
            try
            {
                // tempDir collects everything for the archive; it is deleted in finally, on
                // success, cancel or failure alike.
                tempDir = FileUtilities.createTempDirectory("systemInfo");
                // The zip goes into the configured local temp path, outside tempDir, so deleting
                // tempDir does not remove the archive handed to sendSystemInfo.
                File zipFile = FileUtilities.getUniqueFileName(new File(thisLorratecApplication.getProperties("localTempPath")), tempDir.getName(), ".zip");
                
                // The monitor range is 0 to 200; the progress model adaptor reports copy and zip
                // progress into it and carries the user's cancel request.
                monitor = new ProgressMonitor(frame, "Send system information", "", 0, 200);
                ProgressModel progressModel = new ProgressMonitorProgressModelAdaptor(monitor);
                
                collectSystemInfo(tempDir,numberOfDaysToLog, progressModel);
                
                // A cancel during collection skips zipping; throwing InterruptedException routes
                // it to the catch that only logs, with no error dialog.
                if (progressModel.isCanceled())
                {
                    throw new InterruptedException("Canceled by user");
                }
                
                progressModel.setMessage("Compress information");
                createZipFile(tempDir, zipFile, progressModel);
                // The archive stays on disk after this method returns and is removed only when the
                // JVM exits.
                zipFile.deleteOnExit();
                if (progressModel.isCanceled())
                {
                    throw new InterruptedException("Canceled by user");
                }
                
                sendSystemInfo(zipFile, comment, email);
            } 
            catch (InterruptedException e1)
            {
                // Cancellation is only logged; any other exception also shows a translated error
                // dialog to the user.
                LOGGER.error("Cancelled by user");
            }
            catch (Exception e1)
            {
                LOGGER.error("Unexpected error:", e1);
                LorratecDialog.errorDialog(Language.translate("Failed to send system information"), frame);
            } 
            finally
            {
                if (tempDir != null)
                {
                    // The monitor can still be null here if creating tempDir or the zip name
                    // failed, hence the check.
                    if (monitor != null) monitor.setNote(Language.translate("Cleaning"));
                    try
                    {
                        FileUtilities.deleteDir(tempDir.getAbsolutePath());
                    } 
                    catch (Exception e)
                    {
                        // A failed cleanup is logged and swallowed, so it neither hides the
                        // original error nor skips closing the monitor.
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                if (monitor != null) monitor.close();
            }
        }

        /**
         * Fills tempDir in this order: screenshots, configuration and preset directories, filter
         * files (tmaa only), working-directory logs, log files from the log directory, then an
         * HTML dump of online info. A negative day count copies the whole log directory; zero or
         * more copies only dated log files newer than the cutoff.
         */
        private void collectSystemInfo(final File tempDir,final int nbrOfDaysToLog, final ProgressModel progressModel) throws IOException, InterruptedException
        {
            if(screenshot)
            {
                // A screenshot failure, for example on a headless system, is logged and collection
                // continues without images.
                try
                {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsDevice defaultGd = ge.getDefaultScreenDevice();
                    GraphicsDevice[] gds = ge.getScreenDevices();
                    // Captures each screen separately, naming each JPEG after its device ID string
                    // so that multiple monitors do not overwrite each other.
                    for (GraphicsDevice gd : gds)
                    {
                        Robot rbt = new Robot(defaultGd);
                        BufferedImage screenshot = rbt.createScreenCapture(gd.getDefaultConfiguration().getBounds());
                        ImageIO.write(screenshot, "jpg", new File(tempDir, gd.getIDstring() + ".jpg"));
                    }
                } catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            
            Map<File, File> sourceToDestinationMap = new HashMap<>();
            // With a negative day count the whole log directory is copied here; otherwise the
            // dated filtering below handles logs.
            if( nbrOfDaysToLog < 0) sourceToDestinationMap.put(new File(thisLorratecApplication.getProperties("localSysInfoPath")), new File(tempDir, "logs"));
            sourceToDestinationMap.put(new File(thisLorratecApplication.getProperties("localCfgPath")), new File(tempDir, "cfg"));
            sourceToDestinationMap.put(new File("presets"), new File(tempDir, "presets"));
            // Both entries copy into the same "presets" destination.
            sourceToDestinationMap.put(new File("profile"), new File(tempDir, "presets"));
            // Iterates over a copy of the key set so that entries can be removed from the map
            // during the loop without a ConcurrentModificationException.
            for(File source: new ArrayList<File>(sourceToDestinationMap.keySet())){
                if(!source.exists()){
                    sourceToDestinationMap.remove(source);
                }
            }
            // One call copies every remaining source directory into its mapped destination and
            // reports progress to the monitor.
            FileUtilities.copyDir(sourceToDestinationMap, progressModel,null);
            
            if(thisLorratecApplication.getEntityType().equals("tmaa")){
                // listFiles returns null when the "filter" folder is absent, and nothing is then
                // copied.
                File[] nonZipFileInsideFilterFolder = new File("filter").listFiles((dir, name) -> !name.endsWith(".zip"));
                if (nonZipFileInsideFilterFolder != null) for(File filter: nonZipFileInsideFilterFolder){
                    // Each non-zip filter file is copied flat into tempDir/filter, keeping its
                    // file name.
                    FileUtilities.copyFile(filter.getAbsolutePath(), new File(new File(tempDir, "filter"), filter.getName()).getAbsolutePath(), progressModel);
                }
            }
                
            // Copies matching files from the working directory straight into tempDir: any name
            // containing ".log" or ".lac", or starting with "heap.dump".
            FileUtilities.copyFiles(new File("."), new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name != null && (name.contains(".log") || name.contains(".lac") || name.startsWith("heap.dump"));
                }
            }, tempDir);
    
            if (nbrOfDaysToLog >= 0)
            {
                String localSysInfoPath;
                if(thisLorratecApplication.isMacOsX())
                {
                    // On macOS a fixed relative path is used instead of the configured property.
                    localSysInfoPath ="lorratec/tmrhe/logs";
                }
                else
                {
                    localSysInfoPath = thisLorratecApplicationCommon.getProperties("localSysInfoPath");
                }
                // Collects files with the "log" extension, recursing into subdirectories.
                List<File> logFiles = (List<File>) FileUtils.listFiles(new File(localSysInfoPath), new String[]
                { "log" }, true);
                // iterate on log files
                File destinationDirectory = new File(tempDir, "logs");
                // Creates the logs folder even when no file qualifies, so the archive always
                // contains it in this branch.
                FileUtils.forceMkdir(destinationDirectory);
                for (File file : logFiles)
                {
                    String filename = file.getName();
                    // Only names with at least two dots, such as name.yyyy-MM-dd.log, are checked
                    // for a date; the text between the first two dots is parsed.
                    if (StringUtils.countMatches(filename, ".") > 1)
                    {
                        String dateToParse = StringUtils.substringBetween(filename, ".", ".");
                        try
                        {
                            LocalDate logDate = LocalDate.parse(dateToParse, DateTimeFormatter.ofPattern("yyyy-MM-dd").withResolverStyle(ResolverStyle.SMART));
                            // Skips logs dated on or before today minus the day count. With a
                            // count of 3, a log dated exactly three days ago is skipped and one
                            // dated two days ago is kept; with 0, only a log dated in the future
                            // would pass.
                            if (!LocalDate.now().minusDays(nbrOfDaysToLog).isBefore(logDate)) continue;
                        } 
                        catch (DateTimeParseException e)
                        {
                            // A name whose date part does not parse falls through to the copy
                            // below, as does a name with fewer than two dots.
                            LOGGER.warn("Not able to parse the date " + dateToParse + ", sending all logs.");
                        }
                    }
                    FileUtils.copyFileToDirectory(file, destinationDirectory, true);
                }
            }
            // This is the last cancel point before the online info dump; run checks again after
            // this method returns.
            if (progressModel.isCanceled())
            {
                throw new InterruptedException("Canceled by user");
            }
            OnlineInfoManager.getOnlineInfoManager().dumpOnlineInfo(new File(tempDir, "OnlineInfo.html"));
        }

        private void createZipFile(File tempDir, File zipFile, ProgressModel progressModel)
        {
            // The zip constructor does the compression; nothing is kept from the created object.
            new zip(tempDir, zipFile, progressModel);
        }
    }
    
    /**
     * Returns the configured country support email if set; otherwise it builds a help-desk address
     * from the application's Lorratec name, with a generic fallback when that name is empty.
     */
    public static String getDefaultEmailAddress()
    {
        String countrySupportEmail = thisLorratecApplication.getProperties("country.support.email");
        if (StringUtils.isEmpty(countrySupportEmail))
        {
            String email = "support@helpdesk-";
            String swissEmail = "support@helpdesk-ch.example";
            String tmAddress = thisLorratecApplication.getLorratecName();
            if (StringUtils.isEmpty(tmAddress))
            {
                return email + "com.example";
            }
            else if (tmAddress.endsWith(".ch"))
            {
                return swissEmail;
            }
            // Builds the helpdesk address from the country derived from the Lorratec address,
            // unless a country support email is configured. Addresses ending in ".ch" use the
            // fixed Swiss address.
            return email + entityProfile.getCountryFromTmAddress(tmAddress) + ".example";
        }
        
        return countrySupportEmail;
    }
    
    /**
     * Sends by mail when mail is enabled, otherwise through the browser DMManager. When neither is
     * available, nothing is sent and nothing is logged.
     */
    public static void sendSystemInfo(File zipFile, String comment, String email)
    {
        if (MailProperties.isMailEnabled())
        {
            String subject = buildSubjectFromComment(comment);
            String destination = getDefaultEmailAddress();
            if (email != null && !email.trim().isEmpty()) destination += "," + StringUtilities.replace(email, ";", ",");
            MailSender.sendSystemInfo(MailProperties.getASfrom(), MailProperties.getASfrom(), destination, "System information :" + subject, comment, zipFile, "normal", null, 4, null);
        }
        else
        {
            // Server path: the archive travels as a command queued on the browser DMManager.
            DMManager manager = DMManager.getBrowserDMManager();
            if (manager != null)
            {
                if (ClientSessionManager.getCurrentSession() != null)
                {
                    // Prefixes the login of the current session, so the server-side comment reads
                    // "login : comment".
                    comment = ClientSessionManager.getCurrentSession().getUserLogin() + " : " + comment;
                }
                
                manager.setCommand(new SendSystemInformationCommand(comment, email, zipFile), CommandPriority.PRIORITY_NORMAL);
                LOGGER.info("System information sent to server:" + zipFile.getPath() + " (" + comment + ")");
            }
        }
    }
    
    /**
     * Uses the first line of the comment, trimmed, and cuts it to 20 characters plus "...". For
     * example, "Printer does not respond at all" becomes "Printer does not res...". A blank or
     * null comment gives an empty subject.
     */
    public static String buildSubjectFromComment(String comment)
    {
        String subject = StringUtils.isNotBlank(comment) ? comment.split("\n")[0].trim() : "";
        
        if (subject.length() > 20)
        {
            subject = subject.substring(0, 20) + "...";
        }
        return subject;
    }
    
    /**
     * Command run by DMManager that wraps the archive, comment and email into a
     * SendSystemInformationMessage and sends it.
     */
    public static class SendSystemInformationCommand extends DMManagerCommand
    {
        private final File zipFile;
        private final String comment;
        private final String email;
        
        public SendSystemInformationCommand(String comment, String email, File zipFile)
        {
            this.comment = comment;
            this.email = email;
            this.zipFile = zipFile;
        }
        
        @Override
        public void performCommand(DMManager dm)
        {
            try
            {
                Message m = new SendSystemInformationMessage(zipFile, comment, email);
                dm.sendMessage(m);
                // The success line is shown only if sendMessage returns without an exception;
                // failures are logged without user feedback.
                dm.setControlerInfoLine(Language.translate("Information successfully sent to server"), 1);
            } catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Text field that paints a greyed hint on one line while its text is empty.
     */
    public static class HintTextField extends JTextField
    {
        private final String hint;

        public HintTextField(final String hint)
        {
          super();
          this.hint = hint;
        }

        @Override
        public void paint(final Graphics g)
        {
          super.paint(g);
          // The hint is painted after the normal rendering and only for empty text, so typed text
          // is never overdrawn.
          if (getText().isEmpty())
          {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final Insets ins = getInsets();
            final FontMetrics fm = g.getFontMetrics();
            // hint colour is the average of background and foreground
            final int c0 = getBackground().getRGB();
            final int c1 = getForeground().getRGB();
            final int m = 0xFEFEFEFE;
            // The mask clears the low bit of every byte so that each halved channel cannot carry
            // into its neighbour. Summing the halves averages every channel, including alpha: for
            // black 0xFF000000 on white 0xFFFFFFFF the result is 0x7F000000 + 0x7F7F7F7F =
            // 0xFE7F7F7F, a mid grey.
            final int c2 = ((c0 & m) >>> 1) + ((c1 & m) >>> 1);
            g.setColor(new Color(c2, true));
            // Places the baseline so that the text is roughly centred vertically and starts at the
            // left inset.
            g.drawString(hint, ins.left, getHeight() / 2 + fm.getAscent() / 2 - 2);
          }
        }
    }
    
    /**
     * Text area that paints several greyed hint lines while it is empty, using the same colour
     * averaging as HintTextField.
     */
    public static class HintTextArea extends JTextArea
    {
        private final String[] hints;

        public HintTextArea(final String[] hints, int row, int columns)
        {
          super(row, columns);
          this.hints = hints;
        }

        @Override
        public void paint(final Graphics g)
        {
          super.paint(g);
          if (getText().isEmpty())
          {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final Insets ins = getInsets();
            final FontMetrics fm = g.getFontMetrics();
            // hint colour is the average of background and foreground
            final int c0 = getBackground().getRGB();
            final int c1 = getForeground().getRGB();
            final int m = 0xFEFEFEFE;
            final int c2 = ((c0 & m) >>> 1) + ((c1 & m) >>> 1);
            g.setColor(new Color(c2, true));
            for(int i = 1; i <= hints.length; i++ )
            {
              // Line i is placed at (2i-1)/10 of the height, so the four hints used by the dialog
              // sit at 10%, 30%, 50% and 70%; a sixth hint would be drawn below the component.
              g.drawString(hints[i-1], ins.left, (getHeight() * (i*2 - 1) / 10) + fm.getAscent() / 2 - 2);
            }
          }
        }
    }
    
    /**
     * Input dialog for the send action. initDialog builds a nine-row grid form, validateInput
     * checks the entries, and the getters return the values the action reads after an OK result.
     */
    public static class SendSystemInformationDialog extends AbstractOkCancelDialog
    {
        private JTextField emailText;
        private JTextField userName;
        private JTextField userMail;
        private JTextField userPhone;
        private JLabel errorLabel;
        private JTextArea commentText;
        private JCheckBox screenshotCheckBox;
        private JTextField numberOfDaysToLog;

        public SendSystemInformationDialog(Frame owner)
        {
            super(owner, Language.translate("Send system information to help desk"), Language.translate("Send"));
        }

        @Override
        protected void initDialog()
        {
            // The current session's user name and mail are read first and used to prefill the
            // required contact fields.
            String userName = "";
            String userMail = "";
            if (ClientSessionManager.getCurrentSession() != null && ClientSessionManager.getCurrentSession().getUserInstance() != null)
            {
                UserInstance userInstance = ClientSessionManager.getCurrentSession().getUserInstance();
                userName = userInstance.getName();
                userMail = userInstance.getMail();
            }
            
            super.initDialog();
            
            JPanel panel = getMainPanel();
            
            GridBagLayout layout = new GridBagLayout();
            panel.setLayout(layout);
            
            JLabel defaultEmail = new JLabel(Language.translate("Default destination email address") + ": " + getDefaultEmailAddress());
            // Row 0 spans both columns and shows the default destination, so the user sees where
            // the data goes before adding an extra address.
            layout.setConstraints(defaultEmail, new GBC(0, 0).setSpan(2, 1).setInsets(5).setFill(GridBagConstraints.BOTH));
            panel.add(defaultEmail);
            
            JLabel emailLabel = new JLabel(Language.translate("<html>Additional email <BR/>address (optional)</html>"));
            panel.add(emailLabel);
            layout.setConstraints(emailLabel, new GBC(0, 1).setSpan(1, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            emailText = new JTextField(20);
            panel.add(emailText);
            layout.setConstraints(emailText, new GBC(1, 1).setSpan(1, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            JLabel userNameLabel = new JLabel(Language.translate("User name"));
            panel.add(userNameLabel, new GBC(0, 2).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            this.userName = new HintTextField(Language.translate("Required field"));
            this.userName.setText(userName);
            panel.add(this.userName, new GBC(1,2).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            JLabel userMailLabel = new JLabel(Language.translate("User email"));
            panel.add(userMailLabel, new GBC(0, 3).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            this.userMail = new HintTextField(Language.translate("Required field"));
            this.userMail.setText(userMail);
            panel.add(this.userMail, new GBC(1, 3).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            JLabel userPhoneLabel = new JLabel(Language.translate("User phone"));
            panel.add(userPhoneLabel, new GBC(0, 4).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            userPhone = new JTextField();
            panel.add(userPhone, new GBC(1, 4).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            JLabel commentLabel = new JLabel(Language.translate("Comment"));
            panel.add(commentLabel);
            layout.setConstraints(commentLabel, new GBC(0, 5).setSpan(1, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));

            String[] hintMsg = {Language.translate("Required field"),
                    "- " + Language.translate("ID of the connected server"),
                    "- " + Language.translate("Time when the problem occurred"),
                    "- " + Language.translate("Brief description")};
            commentText = new HintTextArea(hintMsg, 5, 20);
            commentText.setLineWrap(true);
            panel.add(commentText);
            layout.setConstraints(commentText, new GBC(1, 5).setSpan(1, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            
            JLabel numberOfDaysToLogLabel = new JLabel(Language.translate("# days to log"));
            panel.add(numberOfDaysToLogLabel);
            layout.setConstraints(numberOfDaysToLogLabel, new GBC(0, 6).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            numberOfDaysToLogLabel.setToolTipText(Language.translate("-1 means all available log files"));
            
            numberOfDaysToLog = new JTextField();
            panel.add(numberOfDaysToLog, new GBC(1, 6).setSpan(1,1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            numberOfDaysToLog.setToolTipText(Language.translate("-1 means all available log files"));
            
            screenshotCheckBox = new JCheckBox(Language.translate("Include screenshot"));
            screenshotCheckBox.setSelected(true);
            panel.add(screenshotCheckBox);
            layout.setConstraints(screenshotCheckBox,
                    new GBC(0, 7).setSpan(2, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));

            errorLabel = new JLabel();
            panel.add(errorLabel);
            layout.setConstraints(errorLabel,
                    new GBC(0, 8).setSpan(2, 1).setInsets(5).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.FIRST_LINE_START));
            // The error row stays hidden until validateInput finds a problem.
            errorLabel.setVisible(false);
            errorLabel.setForeground(Color.RED);
        }

        /**
         * Each check overwrites the same label, so when several checks fail, only the last message
         * is shown and focus ends on the last failing field. A non-empty label makes the method
         * return false.
         */
        @Override
        protected boolean validateInput() throws Exception
        {
            errorLabel.setText("");
            if (!emailText.getText().trim().isEmpty() && !emailText.getText().matches(".+\\@(.+\\.)+.+"))
            {
                emailText.requestFocus();
                errorLabel.setText(Language.translate("Invalid email address"));
            }
            if (!userMail.getText().trim().isEmpty() && !userMail.getText().matches(".+\\@(.+\\.)+.+"))
            {
                userMail.requestFocus();
                errorLabel.setText(Language.translate("Invalid user email address"));
            }
            
            // Contact details are required: the user must give either an email or a phone number.
            if(userMail.getText().trim().isEmpty() && userPhone.getText().trim().isEmpty())
            {
                userMail.requestFocus();
                errorLabel.setText(Language.translate("A user email or phone number must be provided"));
            }
            
            // StringUtils.isNumeric accepts only digits, so a value with a sign such as "-1" fails
            // this check.
            if(!numberOfDaysToLog.getText().trim().isEmpty() && !StringUtils.isNumeric( numberOfDaysToLog.getText().trim() ))
            {
                numberOfDaysToLog.requestFocus();
                errorLabel.setText(Language.translate( "The number of days to log must be a number"));
            }

            if (!errorLabel.getText().isEmpty())
            {
                errorLabel.setVisible(true);
                return false;
            }

            return true;
        }
        
        /**
         * Empty or non-digit text maps to -1, which collectSystemInfo treats as "copy the whole
         * log directory".
         */
        public int getNumberOfDaysToLog()
        {
            if( numberOfDaysToLog.getText().trim().isEmpty() || !StringUtils.isNumeric( numberOfDaysToLog.getText().trim() )) return -1;
            
            return Integer.parseInt( numberOfDaysToLog.getText().trim() );
        }
        
        public String getEmail()
        {
            return emailText.getText();
        }

        /**
         * Builds the text sent as comment and mail body: the comment, then each non-empty contact
         * field, each followed by ", ". For example, "Crash", a name "A" and a phone "123" give
         * "Crash, User name = A, User phone = 123, ".
         */
        public String getComment()
        {
            StringBuilder sb = new StringBuilder();
            String comment = commentText.getText().trim();
            String userName = this.userName.getText().trim();
            String userPhone = this.userPhone.getText().trim();
            String userMail = this.userMail.getText().trim();
            
             sb.append(comment).append(", ");
             
             if(!userName.isEmpty()) sb.append("User name = ").append(userName).append(", ");
             if(!userMail.isEmpty()) sb.append("User mail = ").append(userMail).append(", ");
             if(!userPhone.isEmpty()) sb.append("User phone = ").append(userPhone).append(", ");
             
             return sb.toString();
        }

        public boolean getScreenshot()
        {
            return screenshotCheckBox.isSelected();
        }
    }
}
