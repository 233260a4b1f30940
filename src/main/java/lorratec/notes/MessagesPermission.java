/*
 * Turns the messagesPermission property into an ordered permission level and uses that level to
 * decide which note messages the current user may see. computeFromPropertyValue parses the
 * property text. getCurrentUserPermission reads the property only when a current user instance
 * exists. Both filter methods require at least VIEW, then keep items whose author or one of whose
 * recipients is the current user. Only the thread filter lets SUPERUSER skip this check.
 */
package lorratec.notes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.Condition;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public enum MessagesPermission {

    /**
     * The level numbers set the order that isAllowedTo compares. For example, MANAGE (4) is
     * allowed VIEW (1) but not SUPERUSER (5).
     */
    NONE("none", 0),
    VIEW("view", 1),
    ADD("add", 2),
    RECEIVE("receive", 3),
    MANAGE("manage", 4),
    SUPERUSER("superuser", 5);

    public final static String MESSAGES_PERMISSION_PROPERTY = "messagesPermission";

    private final String propertyValue;
    private final int level;

    MessagesPermission(String propertyValue, int level) {
        this.propertyValue = propertyValue;
        this.level = level;
    }

    /**
     * Matching ignores case, so "Manage" yields MANAGE.
     */
    public static MessagesPermission computeFromPropertyValue(String propertyValue) {
        for (MessagesPermission permission : values()) {

            if (permission.propertyValue.equalsIgnoreCase(propertyValue)) {
                return permission;
            }
        }

        // The accepted values are gathered only to build the error text.
        final Vector<String> propertyValues = VectorUtilities.collect(values(), new Operation<MessagesPermission, String>() {
            @Override
            public String perform(MessagesPermission object) {
                return object.propertyValue;
            }
        });
        System_Out_Display.addSaveError("Invalid value for the " + MESSAGES_PERMISSION_PROPERTY + " property: '" + propertyValue + "'. It should be one of the following values: " + StringUtilities.concatenateStrings(propertyValues, ", "));

        // A null or unknown value lands here because it matches no constant. It is logged and
        // treated as the lowest level.
        return NONE;
    }

    public boolean isAllowedTo(MessagesPermission permission) {
        return this.level >= permission.level;
    }

    public static MessagesPermission getCurrentUserPermission() {
        final UserInstance instance = thisLorratecApplication.getCurrentUserInstance();
        // Without a user instance the property is never read.
        if (instance == null) {
            return NONE;
        }

        return MessagesPermission.computeFromPropertyValue(thisLorratecApplication.getProperties(MESSAGES_PERMISSION_PROPERTY));
    }

    public static boolean isCurrentUserAllowedTo(MessagesPermission permission) {
        return getCurrentUserPermission().isAllowedTo(permission);
    }

    public static List<List<NoteMessage>> filterNoteMessageThreadsForCurrentUser(final List<List<NoteMessage>> msgs) {
        final MessagesPermission currentUserPermission = getCurrentUserPermission();
        final UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
        // NONE is the only level below VIEW, so a user with NONE gets an empty list, as does an
        // empty or null input.
        if (msgs == null || msgs.isEmpty() || currentUserInstance == null || currentUserPermission == null || !currentUserPermission.isAllowedTo(VIEW)) {
            return Collections.emptyList();
        }

        // Superusers get back the very list passed in, unfiltered.
        if (currentUserPermission.isAllowedTo(SUPERUSER)) {
            return msgs;
        }

        final List<List<NoteMessage>> result = new ArrayList<List<NoteMessage>>();

        for (List<NoteMessage> list : msgs) {
            // Only a thread's first message decides whether the whole thread is kept. Empty
            // threads are dropped even for users who may view.
            if (!list.isEmpty()) {
                NoteMessage noteMessage = list.get(0);
                if (isUserAuthorOrRecipient(currentUserInstance, noteMessage)) {
                    result.add(list);
                }
            }
        }

        return result;
    }

    public static List<NoteMessage> filterNoteMessagesForCurrentUser(Collection<NoteMessage> noteMessages) {
        final MessagesPermission currentUserPermission = getCurrentUserPermission();
        final UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
        if (noteMessages == null || noteMessages.isEmpty() || currentUserInstance == null || currentUserPermission == null || !currentUserPermission.isAllowedTo(VIEW)) {
            return Collections.emptyList();
        }

        // Unlike the thread filter, there is no superuser shortcut here, so every message is
        // checked on its own.
        return VectorUtilities.collect(noteMessages, new Condition<NoteMessage>() {
            @Override
            public boolean test(NoteMessage msg) {
                return isUserAuthorOrRecipient(currentUserInstance, msg);
            }
        });
    }

    private static boolean isUserAuthorOrRecipient(UserInstance currentUserInstance, NoteMessage noteMessage) {
        // A match on the author's id returns at once, before any recipient is examined.
        if (noteMessage.getUserId().equals(currentUserInstance.getId())) {
            return true;
        }

        for (UserInstance recipient : noteMessage.getMessageRecipients()) {
            if (recipient.getId().equals(currentUserInstance.getId())) {
                return true;
            }
        }

        return false;
    }
}
