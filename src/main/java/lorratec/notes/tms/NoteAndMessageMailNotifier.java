/*
 * Sends e-mail notifications about notes and note messages by listening to an event producer and
 * reacting only to events whose TMR flag is set. Deleted notes produce a mail to the note's
 * author, while created or deleted messages produce a mail to every user tied to the message
 * thread except the message's author. Each path builds a recipient list, narrows it by the
 * notification property read once per instance, fills a PropertiesObjects context and hands it to
 * sendMailNotification. That method renders a language-specific text template into a subject and
 * body and sends a single mail through the default routing component.
 */
package lorratec.notes.tms;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.om.routingDm.routingDm;
import lorratec.util.Condition;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.mail.MailProperties;
import lorratec.util.mail.MailRequest;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * This class listen to the notes and messages and warn other users by mail.
 */
public class NoteAndMessageMailNotifier implements IEventListener {

    private static String MAIL_NOTIFICATION_PROPERTY = "noteAndMessage.mail.notifications.enabled";
    /**
     * Lower-cased and defaulting to "true", so "TRUE" also enables mails for everyone; any other
     * value is treated as a text that lists the logins allowed to receive mails (see
     * filterMailRecipients).
     */
    private String mailNotificationsEnabled =
            thisLorratecApplication.getProperties(MAIL_NOTIFICATION_PROPERTY, "true").toLowerCase();

    /**
     * Each constant holds the base name of its template file, which getTemplateFile turns into a
     * name such as "new_message_ENG.txt" for AddMessageMail with language "ENG".
     */
    public enum NotificationType {
        DeleteNoteMail("delete_note"),
        AddNoteMail("new_note"),
        DeleteMessageMail("delete_message"),
        AddMessageMail("new_message");

        private final String templateFileName;

        NotificationType(String templateFileName) {
            this.templateFileName = templateFileName;
        }
    }

    /**
     * Registers itself with the producer, so notifications start as soon as the object is built.
     */
    public NoteAndMessageMailNotifier(IEventProducer eventProducer) {
        eventProducer.addEventListener(this);
    }

    @Override
    public void eventReceived(Event event) {
        // Read and archived events, or any other event type, fall through every branch and are
        // ignored.
        if (event instanceof NoteCreatedEvent) {
            NoteCreatedEvent evt = (NoteCreatedEvent) event;
            if (evt.isFromTMR())
                onNoteCreated(evt);
        } else if (event instanceof NoteDeletedEvent) {
            NoteDeletedEvent evt = (NoteDeletedEvent) event;
            if (evt.isFromTmr())
                onNoteDeleted(evt);
        } else if (event instanceof NoteMessageCreatedEvent) {
            NoteMessageCreatedEvent evt = (NoteMessageCreatedEvent) event;
            if (evt.isFromTmr())
                onNoteMessageCreated(evt);
        } else if (event instanceof NoteMessageDeletedEvent) {
            NoteMessageDeletedEvent evt = (NoteMessageDeletedEvent) event;
            if (evt.isFromTmr())
                onNoteMessageDeleted(evt);
        }
    }

    /**
     * Filter the list of recipients in function of the mail property.
     */
    List<UserInstance> filterMailRecipients(List<UserInstance> recipients) {
        // With "true", every recipient passes, including those with an empty login.
        if ("true".equals(mailNotificationsEnabled))
            return recipients;
        // Null or empty input yields a new empty list rather than null.
        if (CollectionUtils.isEmpty(recipients))
            return new ArrayList<>();

        // Keeps a user only if the lower-cased login occurs inside the property text: with
        // "user1,user2", login "User2" passes and a user with no login never does. This is a
        // substring test, not a split on separators.
        return recipients.stream()
            .filter(user -> StringUtils.isNotEmpty(user.getLogin()) && mailNotificationsEnabled.contains(user.getLogin().toLowerCase()))
            .collect(Collectors.toList());
    }

    /**
     * Mails everyone involved in the thread of the deleted message except the message's author,
     * using the event's own database access to load the thread.
     */
    private void onNoteMessageDeleted(NoteMessageDeletedEvent evt) {
        try {
            final NoteMessage noteMessage = evt.getSource();

            List<NoteMessage> threadMessages = NoteDAO.getInstance().getThreadMessages(noteMessage, evt.getDbAccess());

            // Get the recipients
            Collection<UserInstance> threadUsers = getUsersConcernedByThread(threadMessages);
            // Remove the author
            List<UserInstance> recipients = (List<UserInstance>) VectorUtilities.collect(threadUsers, new Condition<UserInstance>() {
                @Override
                public boolean test(UserInstance object) {
                    // Matching is by user id, so the author is dropped even if they were also
                    // listed as a recipient of some thread message.
                    return !object.getId().equals(noteMessage.getUserId());
                }
            });
            recipients = filterMailRecipients(recipients);

            // No template is read and no mail is sent when nobody is left after removing the
            // author and filtering.
            if (!recipients.isEmpty()) {
                PropertiesObjects context = new PropertiesObjects();
                context.put("message", noteMessage);
                context.put("study", evt.getStudyIdentifier());
                context.put("threadMessages", new VectorPropertiesAdapter<>(threadMessages));
                // The template receives the whole thread and all its users, author included, even
                // though the author is not mailed.
                context.put("threadUsers", new VectorPropertiesAdapter<>(new ArrayList<UserInstance>(threadUsers)));

                sendMailNotification(NotificationType.DeleteMessageMail, recipients, context);
            }
        } catch (SQLException | NoDBconnectionException e) {
            // Database failures are logged and swallowed, so the delete itself is not affected and
            // no mail goes out.
            System_Out_Display.addSaveError(e);
        }
    }

    private void onNoteDeleted(NoteDeletedEvent evt) {
        try {
            ServerUserInstancesManager serverUserInstancesManager = ServerUserInstancesManager.getInstance();

            Note note = evt.getSource();
            // The author is resolved by id; an unknown id is logged and no mail is attempted.
            final UserInstance userInstanceFromId = serverUserInstancesManager.getUserInstanceFromId(note.getUserId());
            if (userInstanceFromId == null) {
                System_Out_Display.addSaveError( "Send note/message notification: unknown user : " + note.getUser() + "," + note.getUserId());
            } else {
                PropertiesObjects context = new PropertiesObjects();
                context.put("note", note);
                context.put("study", evt.getStudyIdentifier());

                // Unlike the message handlers, an empty filtered list still reaches
                // sendMailNotification, which then logs that no mail was sent.
                List<UserInstance> recipients = filterMailRecipients(Arrays.asList(new UserInstance[]{userInstanceFromId}));
                sendMailNotification(NotificationType.DeleteNoteMail, recipients, context);
            }
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
        }
    }

    private void onNoteMessageCreated(NoteMessageCreatedEvent evt) {
        try {
            // Same flow as the delete handler, differing only in the template used.
            final NoteMessage noteMessage = evt.getSource();

            List<NoteMessage> threadMessages = NoteDAO.getInstance().getThreadMessages(noteMessage, evt.getDbAccess());

            // Get the recipients
            Collection<UserInstance> threadUsers = getUsersConcernedByThread(threadMessages);
            // Remove the author
            List<UserInstance> recipients = (List<UserInstance>) VectorUtilities.collect(threadUsers, new Condition<UserInstance>() {
                @Override
                public boolean test(UserInstance object) {
                    return !object.getId().equals(noteMessage.getUserId());
                }
            });

            recipients = filterMailRecipients(recipients);

            if (!recipients.isEmpty()) {
                PropertiesObjects context = new PropertiesObjects();
                context.put("message", noteMessage);
                context.put("study", evt.getStudyIdentifier());
                context.put("threadMessages", new VectorPropertiesAdapter<>(threadMessages));
                context.put("threadUsers", new VectorPropertiesAdapter<>(new ArrayList<UserInstance>(threadUsers)));

                sendMailNotification(NotificationType.AddMessageMail, recipients, context);
            }
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
        }
    }

    private void onNoteCreated(NoteCreatedEvent evt) {
    }

    /**
     * Get all recipients linked to the note message list.
     * Take into account every author and every recipients.
     */
    private Collection<UserInstance> getUsersConcernedByThread(List<NoteMessage> threadMessages) throws SQLException, NoDBconnectionException {
        // Null or empty threads give an empty set, which the callers then reduce to no recipients.
        if (threadMessages == null || threadMessages.isEmpty())
            return new HashSet<>();

        ServerUserInstancesManager serverUserInstancesManager = ServerUserInstancesManager.getInstance();

        // Keyed by user id so that a user listed on several messages appears once; recipient
        // objects are stored first and kept over author look-ups.
        Map<String, UserInstance> allRecipients = new HashMap<>();
        for (NoteMessage noteMessage : threadMessages) {
            List<UserInstance> recipients = noteMessage.getMessageRecipients();
            for (UserInstance recipient : recipients)
                allRecipients.put(recipient.getId(), recipient);
        }

        // Get the author of the note or message if not already in the map
        for (NoteMessage noteMessage : threadMessages) {
            String authorId = noteMessage.getUserId();
            if (!allRecipients.containsKey(authorId)) {
                UserInstance author = serverUserInstancesManager.getUserInstanceFromId(authorId);
                if (author != null)
                    allRecipients.put(authorId, author);
            }
        }
        // Returns the map's values view, in hash order rather than thread order.
        return allRecipients.values();
    }

    /**
     * Send the mail to the recipients using the template file.
     */
    private void sendMailNotification(NotificationType notificationType, List<UserInstance> recipients, PropertiesObjects context) {
        // The template context is bound once and used for both the subject and the body.
        FileTemplate fileTemplate = new FileTemplate(context);
        try {
            List<String> fileLinesWithComments = FileUtilities.getLines(getTemplateFile(notificationType), Charsets.UTF_8);
            // remove the comments
            List<String> fileLines = (List<String>) VectorUtilities.collect(fileLinesWithComments, new Condition<String>() {
                @Override
                public boolean test(String line) {
                    // Lines whose first non-blank character is "#" are template comments and are
                    // dropped before rendering.
                    return !line.trim().startsWith("#");
                }
            });
            // take the subject from the first line
            String subjectTemplate = fileLines.remove(0);
            String subject = fileTemplate.generateFromString(subjectTemplate);
            // The remaining lines are joined with an empty separator before rendering.
            String messageContent = fileTemplate.generateFromString(StringUtilities.concatenateStrings(fileLines, ""));

            // Sender address and name can be overridden per application and otherwise come from
            // the general mail settings.
            String mailOfSender = thisLorratecApplication.getProperties("noteAndMessageMailFromAddress", MailProperties.getASfrom());
            String nameOfSender = thisLorratecApplication.getProperties("noteAndMessageMailFromName", MailProperties.getLorratecName());

            StringBuilder recipientsAdresses = new StringBuilder();
            for (UserInstance recipient : recipients) {
                String mail = recipient.getMail();

                if (mail != null && !mail.isEmpty()) {
                    // if there are several recipients add a separator
                    if (recipientsAdresses.length() != 0) recipientsAdresses.append(",");
                    recipientsAdresses.append(mail);
                } else {
                    // Recipients without an address are skipped with a log line instead of failing
                    // the whole mail.
                    System_Out_Display.addSaveMsg("Do not send a mail to " + recipient.getLogin() + ". No mail address defined.");
                }
            }
            if (recipientsAdresses.length() != 0) {
                routingDm.getDefaultRoutingDm().sendMail(new MailRequest(mailOfSender, nameOfSender, recipientsAdresses.toString(),
                    subject, messageContent, null,
                    MailProperties.getASsmtp(),
                    "normal",
                    MailProperties.getASusername(),
                    MailProperties.getASpassword(),
                    MailProperties.getASsmtpPort()));
            } else {
                System_Out_Display.addSaveMsg("No mail sent. No recipients with mail address.");
            }

        } catch (LorratecProperties.NoSuchPropertyException | IOException | FileTemplateException e) {
            // Missing properties, unreadable templates and rendering errors are logged and no mail
            // is sent.
            System_Out_Display.addSaveError(e);
        }
    }

    /**
     * Return the template file for the local language, falling back to the English one.
     */
    public File getTemplateFile(NotificationType notificationType) throws LorratecProperties.NoSuchPropertyException {
        // The "language" property has no default, so when it is missing NoSuchPropertyException
        // propagates to the caller.
        List<String> languages = Arrays.asList(thisLorratecApplication.getProperties("language"), "ENG");

        // Search first for local language templates then resort to English if this fails.
        File template = null;
        for (String language : languages) {
            // The default "templates" is a relative path, resolved against the process working
            // directory.
            String templateProperty = thisLorratecApplication.getProperties("localTemplatePath", "templates");
            File directory = new File(templateProperty);
            // For DeleteNoteMail in English this gives templates/noteMails/delete_note_ENG.txt.
            template = new File(new File(directory, "noteMails"), notificationType.templateFileName + "_" + language + ".txt");

            // The first existing file wins, so a local-language template takes precedence over the
            // English one.
            if (template.exists())
                break;
        }

        // When neither file exists, the English path is still returned, so callers cannot assume
        // the file exists.
        return template;
    }
}
