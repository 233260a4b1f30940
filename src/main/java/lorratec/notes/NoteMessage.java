/*
 * Holds one note message with its author, creation time, text, per-recipient read and archived
 * flags, a reference to another message and a closed flag, and groups such messages into threads.
 * It persists in two formats: a tagged object stream, where writeObject and readObject must handle
 * the fields in the same order, and a plain text form with one value per line. getThreadId links a
 * reply to the message its reference names, and sortNoteMessageThreads groups and orders messages
 * by that key. Read and archive state is looked up by user id across the recipient list, and some
 * methods compare against the application's current user.
 */
package lorratec.notes;

import com.lorratec.core.collection.CollectionsUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.NoDBconnectionException;
import lorratec.db.TMSerialiser;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

public class NoteMessage implements Serializable, INote, Cloneable, IStringProperties {

	static final long serialVersionUID = 23011984L;
	static final String serialTagName = NoteMessage.class.getName();

	/**
	 * One recipient of a message together with that recipient's own read and archived flags;
	 * equality and hash combine all three fields.
	 */
	public static class RecipientInformation implements Serializable {
		private static final long serialVersionUID = 8962043571627199984L;
		static final String serialTagName = NoteMessage.class.getName();
		private UserInstance userInstance;
		private boolean isRead;
		private boolean isArchived;

		public UserInstance getUserInstance() {
			return userInstance;
		}

		public void setUserInstance(UserInstance userInstance) {
			this.userInstance = userInstance;
		}

		public boolean isRead() {
			return isRead;
		}

		public void setRead(boolean isRead) {
			this.isRead = isRead;
		}

		public boolean isArchived() {
			return isArchived;
		}

		public void setArchived(boolean isArchived) {
			this.isArchived = isArchived;
		}

		public RecipientInformation(UserInstance userInstance, boolean isRead, boolean isArchived) {
			this.userInstance = userInstance;
			this.isRead = isRead;
			this.isArchived = isArchived;
		}

		public RecipientInformation(UserInstance userInstance) {
			this.userInstance = userInstance;
			this.isRead = false;
			this.isArchived = false;
		}

		/**
		 * Leaves every field at its default; used before readObject fills the fields in.
		 */
		public RecipientInformation() {
		}

		/**
		 * Public, so the enclosing class calls it directly for each recipient; the start and end
		 * tags frame the three values, and the order must mirror readObject.
		 */
		public void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
			oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
			oos.writeObject(this.userInstance);
			oos.writeObject(this.isRead);
			oos.writeObject(this.isArchived);
			oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
		}

		public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			try {
				// Skips forward to this record's start tag, then reads the values in the order
				// writeObject wrote them.
				TMSerialiser.seek(ois, "s" + serialTagName);
				String serialTag = "e" + serialTagName;
				this.userInstance = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
				this.isRead = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
				this.isArchived = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
				// Consumes the end tag so the stream is positioned after this record for whatever
				// is read next.
				TMSerialiser.seek(ois, serialTag);
			} catch (EOFException | OptionalDataException eof) {
				// Running out of data before the record completes is reported as a missing class
				// rather than as an I/O error.
				throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
			} catch (TMSerialiser.EndTAGException e) {
				// do not cry if we have found the end tag
			} catch (Throwable t) {
				// Any other failure is logged and not rethrown, so the caller carries on with
				// whatever fields were set before it.
				System_Out_Display.addSaveError(t, "In " + serialTagName);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RecipientInformation that = (RecipientInformation) o;

			if (isArchived != that.isArchived) return false;
			if (isRead != that.isRead) return false;
			if (userInstance != null ? !userInstance.equals(that.userInstance) : that.userInstance != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Standard 31-multiplier combination, with a false flag contributing 0 and a true flag
			// 1.
			int result = userInstance != null ? userInstance.hashCode() : 0;
			result = 31 * result + (isRead ? 1 : 0);
			result = 31 * result + (isArchived ? 1 : 0);
			return result;
		}
	}

	// fields
	private String id;
	private String user; // user name
	private String userId; // user id
	private Calendar creationDate;
	private String content;
	/**
	 * Starts empty so that readObject can append to it; the first full constructor replaces it
	 * with the caller's list itself, the second with a copy.
	 */
	private List<RecipientInformation> messageRecipients = new ArrayList<>();
	/**
	 * Id of the message this one refers to; null or empty marks a message that starts its own
	 * thread, as getThreadId shows.
	 */
	private String messageRefId;

	/**
	 * isArchived consults this flag for the author of the message; setClosed changes it.
	 */
	private boolean closedStatus;

	// constructors
	public NoteMessage() {
	}

	/**
	 * Keeps the given recipient list reference, so later changes the caller makes to that list
	 * show up here.
	 */
	public NoteMessage(String id, String user, String userId, Calendar creation, String content, List<RecipientInformation> messageRecipients, String messageRefId, boolean closedStatus) {
		this.id = id;
		this.user = user;
		this.userId = userId;
		this.creationDate = creation;
		this.content = content;
		this.messageRecipients = messageRecipients;
		this.messageRefId = messageRefId;
		this.closedStatus = closedStatus;
	}

	/**
	 * Takes userId before user, the reverse of the other constructor. The id stays null, the
	 * creation time is the moment of construction, and the recipient list is copied.
	 */
	public NoteMessage(String userId, String user, String content, List<RecipientInformation> messageRecipients, String messageRefId, boolean closedStatus) {
		this.id = null;
		this.user = user;
		this.userId = userId;
		this.creationDate = Calendar.getInstance();
		this.content = content;
		this.messageRecipients = new ArrayList<>(messageRecipients);
		this.messageRefId = messageRefId;
		this.closedStatus = closedStatus;
	}

	// getters
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getUser() {
		return this.user;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public Calendar getCreationDate() {
		return this.creationDate;
	}

	@Override
	public String getContent() {
		return this.content;
	}

	/**
	 * Maps each recipient entry to its user instance, keeping list order.
	 */
	public List<UserInstance> getMessageRecipients() {
		return VectorUtilities.collect(this.messageRecipients, new Operation<RecipientInformation, UserInstance>() {
			@Override
			public UserInstance perform(RecipientInformation object) {
				return object.getUserInstance();
			}
		});
	}

	/**
	 * Drops every entry whose id equals the current application user's id; a current user must be
	 * set, because its id is fetched for each entry.
	 */
	public List<UserInstance> getMessageRecipientsWithoutMe() {
		List<UserInstance> list = getMessageRecipients();
		VectorUtilities.removeIf(list, new Condition<UserInstance>() {
			@Override
			public boolean test(UserInstance object) {
				return object.getId().equals(thisLorratecApplication.getCurrentUserInstance().getId());
			}
		});
		return list;
	}

	public List<RecipientInformation> getMessageRecipientInformation() {
		// Read-only view of the list, but the flags can still be changed through the
		// RecipientInformation objects it holds.
		return Collections.unmodifiableList(this.messageRecipients);
	}

	public String getMessageRefId() {
		return this.messageRefId;
	}

	public boolean isClosedStatus() {
		return this.closedStatus;
	}

	// toString
	@Override
	public String toString() {
		return "id: " + this.id + " / user: " + this.user + " / content: " + this.content + " / messageRefId: " + this.messageRefId + " / closedStatus: " + this.closedStatus;
	}

	// serializable methods
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			// Uses the same tag protocol as RecipientInformation; the creation date travels as a
			// string converted by util_2 with the same mode argument the writer passes.
			TMSerialiser.seek(ois, "s" + serialTagName);
			String serialTag = "e" + serialTagName;
			this.id = (String) TMSerialiser.getNextObject(ois, serialTag);
			this.user = (String) TMSerialiser.getNextObject(ois, serialTag);
			this.userId = (String) TMSerialiser.getNextObject(ois, serialTag);
			String creationDateString = (String) TMSerialiser.getNextObject(ois, serialTag);
			this.creationDate = util_2.getCalendarFromString(creationDateString, 1);
			this.content = (String) TMSerialiser.getNextObject(ois, serialTag);
			// The count tells how many nested recipient records follow. Each one is read by
			// RecipientInformation.readObject and appended, so reading into an instance that
			// already has recipients adds to them.
			int recipientsCount = (Integer) TMSerialiser.getNextObject(ois, serialTag);
			for (int i = 0; i < recipientsCount; i++) {
				RecipientInformation recipientInformation = new RecipientInformation();
				recipientInformation.readObject(ois);
				this.messageRecipients.add(recipientInformation);
			}
			this.messageRefId = (String) TMSerialiser.getNextObject(ois, serialTag);
			this.closedStatus = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
			TMSerialiser.seek(ois, serialTag);
		} catch (EOFException | OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (TMSerialiser.EndTAGException e) {
			// do not cry if we have found the end tag
		} catch (Throwable t) {
			// Logged and not rethrown; fields after the point of failure keep the values they had
			// before.
			System_Out_Display.addSaveError(t, "In " + serialTagName);
		}
	}

	/**
	 * The order must match readObject: id, user, userId, date string, content, recipient count,
	 * each recipient record, messageRefId, closedStatus.
	 */
	public void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
		oos.writeObject(this.id);
		oos.writeObject(this.user);
		oos.writeObject(this.userId);
		oos.writeObject(util_2.getStringFromCalendar(this.creationDate, 1));
		oos.writeObject(this.content);
		oos.writeObject(this.messageRecipients.size());
		for (RecipientInformation messageRecipient :messageRecipients) {
			messageRecipient.writeObject(oos);
		}
		oos.writeObject(this.messageRefId);
		oos.writeObject(this.closedStatus);
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	// plain text methods, one value per line
	public void readObject(BufferedReader refFile) throws IOException {
		// The id and messageRefId lines are neither trimmed nor case-folded, so only the exact
		// text "null" becomes null there; the other text fields are trimmed and match "null" in
		// any case.
		String temp = refFile.readLine();
		this.id = "null".equals(temp) ? null : temp;
		temp = refFile.readLine().trim();
		this.user = (StringUtils.equalsIgnoreCase("null", temp)) ? null : temp;
		temp = refFile.readLine().trim();
		this.userId = (StringUtils.equalsIgnoreCase("null", temp)) ? null : temp;
		temp = refFile.readLine().trim();
		this.creationDate = (StringUtils.equalsIgnoreCase("null", temp)) ? null : util_2.getCalendarFromString(temp, 1);
		temp = refFile.readLine().trim();
		this.content = (StringUtils.equalsIgnoreCase("null", temp)) ? null : temp;
		// Each recipient takes three lines: its id, then "read" or any other text for unread, then
		// "archived" or any other text for unarchived.
		int recipientsCount = Integer.parseInt(refFile.readLine());
		for (int i = 0; i < recipientsCount; i++) {
			String recipientId = refFile.readLine();
			String isRead = refFile.readLine();
			String isArchived = refFile.readLine();
			try {
				// All three lines are consumed before the lookup, so an id that resolves to no
				// user, or a lookup that fails, drops only that recipient and keeps the later
				// fields aligned.
				UserInstance recipient = ServerUserInstancesManager.getInstance().getUserInstanceFromId(recipientId);
				if (recipient != null) {
					this.messageRecipients.add(new RecipientInformation(recipient, "read".equals(isRead), "archived".equals(isArchived)));
				}
			} catch (SQLException | NoDBconnectionException e) {
				// The failed recipient is logged and skipped, and reading continues.
				System_Out_Display.addSaveError(e);
			}
		}
		temp = refFile.readLine();
		this.messageRefId = "null".equals(temp) ? null : temp;
		temp = refFile.readLine().trim();
		// The text "null" passes null to parseBoolean, which yields false, as does any text other
		// than "true" in any case.
		this.closedStatus = Boolean.parseBoolean((StringUtils.equalsIgnoreCase("null", temp)) ? null : temp);
	}

	public void writeObject(DataOutputStream refFile) throws IOException {
		// Null fields are written as the text "null", which the reader turns back into null.
		refFile.writeBytes(this.id + FileUtilities.lineSeparator);
		refFile.writeBytes(this.user + FileUtilities.lineSeparator);
		refFile.writeBytes(this.userId + FileUtilities.lineSeparator);
		refFile.writeBytes(((this.creationDate == null) ? "null" : util_2.getStringFromCalendar(this.creationDate, 1)) + FileUtilities.lineSeparator);
		refFile.writeBytes(this.content + FileUtilities.lineSeparator);
		// The count precedes the recipient triples, matching the reader's loop.
		refFile.writeBytes(this.messageRecipients.size() + FileUtilities.lineSeparator);
		for (RecipientInformation messageRecipient : this.messageRecipients) {
			// Writes only the recipient's id, which the reader resolves back to a user instance
			// through the server's user manager.
			refFile.writeBytes(messageRecipient.getUserInstance().getId() + FileUtilities.lineSeparator);
			refFile.writeBytes((messageRecipient.isRead() ? "read" : "unread") + FileUtilities.lineSeparator);
			refFile.writeBytes((messageRecipient.isArchived() ? "archived" : "unarchived") + FileUtilities.lineSeparator);
		}
		refFile.writeBytes(this.messageRefId + FileUtilities.lineSeparator);
		refFile.writeBytes(this.closedStatus + FileUtilities.lineSeparator);
	}

	// cloneable methods
	@Override
	public NoteMessage clone() throws CloneNotSupportedException {
		// super.clone already copies every field shallowly, messageRefId and closedStatus
		// included. The recipient list is then replaced by a new list holding the same
		// RecipientInformation objects, so adding or removing recipients on the clone leaves the
		// original alone, while flag changes are shared.
		NoteMessage clone = (NoteMessage) super.clone();
		clone.id = this.id;
		clone.user = this.user;
		clone.userId = this.userId;
		clone.creationDate = this.creationDate;
		clone.content = this.content;
		clone.messageRecipients = new ArrayList<>(this.messageRecipients);
		return clone;
	}

	public static List<List<NoteMessage>> sortNoteMessageThreads(List<NoteMessage> msgs) {
		// Groups messages by thread id, so a root message and every message referring to it share
		// one list. Example: a root with id "A" and no reference and a reply with reference "A"
		// both get the key "A".
		Map<String, List<NoteMessage>> classify = CollectionsUtils.classify(msgs, new CollectionsUtils.KeyExtractor<String, NoteMessage>() {
			@Override
			public String getKey(NoteMessage object1) {
				return object1.getThreadId();
			}
		});
		List<List<NoteMessage>> result = new ArrayList<>();
		for (Map.Entry<String, List<NoteMessage>> entry : classify.entrySet()) {
			result.add(entry.getValue());
		}
		// Compares threads by the creation date of the first message in each group as classify
		// returned it: equal dates give 0, a later first date gives a positive value and an
		// earlier one gives -1.
		List<List<NoteMessage>> sortedResult = VectorUtilities.sort(result, new Comparator<List<NoteMessage>>() {
			@Override
			public int compare(List<NoteMessage> o1, List<NoteMessage> o2) {
				Calendar creationDate1 = o1.get(0).getCreationDate();
				Calendar creationDate2 = o2.get(0).getCreationDate();
				if (creationDate1.equals(creationDate2)) {
					return 0;
				} else if (creationDate1.after(creationDate2)) {
					return 11;
				} else {
					return -1;
				}
			}
		});
		return sortedResult;
	}

	@Override
	public String getCategory() {
		return "noteMessage";
	}

	@Override
	public Object getPropertyValue(String property) throws PropertiesException {
		// Property names match case-insensitively. The creation date and the recipients are
		// wrapped in adapters, and any other name throws.
		if ("content".equalsIgnoreCase(property)) {
			return getContent();
		} else if ("creationDate".equalsIgnoreCase(property)) {
			return new CalendarPropertiesAdapter(getCreationDate());
		} else if ("id".equalsIgnoreCase(property)) {
			return getId();
		} else if ("user".equalsIgnoreCase(property)) {
			return getUser();
		} else if ("closedStatus".equalsIgnoreCase(property)) {
			return isClosedStatus();
		} else if ("recipients".equalsIgnoreCase(property)) {
			return new VectorPropertiesAdapter<>(getMessageRecipients());
		} else {
			throw new PropertiesException(this, property);
		}
	}

	@Override
	public List<String> getAvailablePropertyNames() {
		// Must stay in step with the names getPropertyValue accepts.
		return Arrays.asList("content", "creationDate", "id", "user", "closedStatus", "recipients");
	}

	/**
	 * Example: a message with id "B" and reference "A" returns "A"; a message with id "A" and a
	 * null or "" reference also returns "A".
	 */
	public String getThreadId() {
		String refId = getMessageRefId();
		if (refId == null || refId.isEmpty()) {
			return id;
		}
		return refId;
	}

	/**
	 * Returns false only when some recipient entry for the user is unread, and a user who is not a
	 * recipient at all gets true. Example: entries for "u1" read and "u2" unread give true for
	 * "u1", false for "u2" and true for "u3".
	 */
	public boolean isRead(String userId) {
		for (RecipientInformation recipientInformation : messageRecipients) {
			if (recipientInformation.getUserInstance().getId().equals(userId)) {
				if (!recipientInformation.isRead()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the same rule as isRead to the archived flag; in addition, the author counts as
	 * archived only once the message is closed.
	 */
	public boolean isArchived(String userId) {
		for (RecipientInformation recipientInformation : messageRecipients) {
			if (recipientInformation.getUserInstance().getId().equals(userId)) {
				if (!recipientInformation.isArchived()) {
					return false;
				}
			}
		}
		// The author id must not be null here. Example: author "u0" on an open message gets false
		// even with no recipient entry.
		if (this.getUserId().equals(userId)) {
			if (!isClosedStatus()) {
				return false;
			}
		}
		return true;
	}

	public boolean comesFromMe() {
		// Needs a current user instance, whose id is compared with the author id.
		return thisLorratecApplication.getCurrentUserInstance().getId().equals(userId);
	}

	public void setClosed(boolean closedStatus) {
		this.closedStatus = closedStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NoteMessage that = (NoteMessage) o;

		// The recipient lists are compared through VectorUtilities.equals with an EqualComparator;
		// the other fields use plain equals, with null matching only null.
		if (closedStatus != that.closedStatus) return false;
		if (content != null ? !content.equals(that.content) : that.content != null) return false;
		if (creationDate != null ? !creationDate.equals(that.creationDate) : that.creationDate != null) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (messageRecipients != null ? !VectorUtilities.equals(that.messageRecipients, messageRecipients, new VectorUtilities.EqualComparator()) : that.messageRecipients != null)
			return false;
		if (messageRefId != null ? !messageRefId.equals(that.messageRefId) : that.messageRefId != null) return false;
		if (user != null ? !user.equals(that.user) : that.user != null) return false;
		if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, the recipient list through its own
		// hashCode.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (user != null ? user.hashCode() : 0);
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (messageRecipients != null ? messageRecipients.hashCode() : 0);
		result = 31 * result + (messageRefId != null ? messageRefId.hashCode() : 0);
		result = 31 * result + (closedStatus ? 1 : 0);
		return result;
	}
}
