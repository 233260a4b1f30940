/*
 * Holds a request to change one or more named fields, each to a new string value, on a set of
 * element ids belonging to one patient. It moves the request through two formats: tagged Java
 * object serialization framed by start and end TAG objects built from serialTagName, and a
 * line-per-value text file. The text form is written by writeObject(DataOutputStream) and read
 * back by readObject(BufferedReader) in the same order. The notification time is transient and
 * appears in neither format, only in toString.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import lorratec.db.TMSerialiser;
import lorratec.db.util_2;
import lorratec.patientModifications.PM_ObjectURL;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class UpdateElementInfo extends PM_ObjectURL {

	static final long serialVersionUID = 123456L;

	/**
	 * Start and end tags are this name prefixed with "s" and "e"; FieldToUpdate reads with the
	 * literal end tag "eElementUpdate", so renaming this changes what bounds nested pair reads.
	 */
	static final String serialTagName = "ElementUpdate";

	/**
	 * One field change as a pair of strings, written and read in the same two-value order as the
	 * enclosing record so it can sit inside either format.
	 */
	public static class FieldToUpdate implements Serializable {
		private String fieldDefinition = null;
		private String newValue = null;

		public FieldToUpdate(String fieldDefinition, String newValue) {
			this.fieldDefinition = fieldDefinition;
			this.newValue = newValue;
		}

		/**
		 * Java evaluates arguments left to right, so the definition is read before the value, each
		 * via getNextObject bounded by the enclosing record's end tag literal.
		 */
		public FieldToUpdate(ObjectInputStream ois, String tagName)
			throws Exception {
			this((String) TMSerialiser.getNextObject(ois, "eElementUpdate"),
			     (String) TMSerialiser.getNextObject(ois, "eElementUpdate")
			);
		}

		/**
		 * Consumes exactly two lines, definition then value, both trimmed so surrounding spaces
		 * are lost; a missing line makes readLine return null and the trim throw
		 * NullPointerException.
		 */
		public FieldToUpdate(BufferedReader refFile) throws IOException {
			this(refFile.readLine().trim(), refFile.readLine().trim());
		}

		public String toString() {
			return fieldDefinition + " --> [" + newValue + "]";
		}

		public String getFieldDefinition() {
			return fieldDefinition;
		}

		public String getNewValue() {
			return newValue;
		}

		public void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
			oos.writeObject(fieldDefinition);
			oos.writeObject(newValue);
		}

		/**
		 * The definition goes through writeBytes, which keeps only the low byte of each char,
		 * while the value is encoded with the platform default charset through getBytes.
		 */
		public void writeObject(DataOutputStream refFile) throws IOException {
			refFile.writeBytes(fieldDefinition + FileUtilities.lineSeparator);
			refFile.write((newValue + FileUtilities.lineSeparator).getBytes());
		}
	}

	private String patientName;
	private String patientId;
	/**
	 * Not serialized: after either read it stays null unless set through the setters below.
	 */
	private transient Calendar notificationDateTime = null;
	private Vector elIds = new Vector();
	private List<FieldToUpdate> updates = new Vector();

	/**
	 * Stamps the notification time with the current moment and starts the update list with the
	 * given pair; the vector is stored as passed.
	 */
	public UpdateElementInfo(String patientName, String patientId,
	    String fieldToUpdate, String newValue, Vector elIds) {
		this.patientName = patientName;
		this.patientId = patientId;
		this.elIds = elIds;
		notificationDateTime = Calendar.getInstance();
		addUpdate(fieldToUpdate, newValue);
	}

	public UpdateElementInfo() {
	}

	public void addUpdate(String fieldToUpdate, String newValue) {
		FieldToUpdate update = new FieldToUpdate(fieldToUpdate, newValue);
		updates.add(update);
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public void setObjectURL(String objectURL) {
		this.objectURL = objectURL;
	}

	public Vector getElIds() {
		return elIds;
	}

	public void setElIds(Vector elIds) {
		this.elIds = elIds;
	}

	public void addElId(String elId) {
		if (elIds == null) {
			elIds = new Vector();
		}
		elIds.addElement(elId);
	}

	public List<FieldToUpdate> getUpdates() {
		return updates;
	}

	public Calendar getNotificationDateTime() {
		return notificationDateTime;
	}

	/**
	 * Replaces only year, month and day, keeping the time of day, so it combines with
	 * setNotificationTime in either order. Parsing is strict: with format "yyyy-MM-dd",
	 * "2021-03-04" sets 2021, month index 2, day 4, while "2021-02-30" fails, which clears the
	 * whole timestamp to null and logs the error.
	 */
	public void setNotificationDate(String date, String format) {
		try {
			if (notificationDateTime == null) {
				notificationDateTime = Calendar.getInstance();
			}
			DateFormat df = new SimpleDateFormat(format);
			df.setLenient(false);
			Calendar d = Calendar.getInstance();
			d.setTime(df.parse(date));
			notificationDateTime.set(Calendar.YEAR, d.get(Calendar.YEAR));
			notificationDateTime.set(Calendar.MONTH, d.get(Calendar.MONTH));
			notificationDateTime.set(Calendar.DAY_OF_MONTH, d.get(Calendar.DAY_OF_MONTH));
		} catch (ParseException e) {
			notificationDateTime = null;
			System_Out_Display.addSaveError("UpdateElementStatusInfo.setNotificationDate: error in parsing [" + date + "]");
		}
	}

	/**
	 * Same scheme for hour, minute and second: "14:05:09" with "HH:mm:ss" sets 14, 5, 9 and leaves
	 * the date as it was; a parse failure also discards any date set earlier.
	 */
	public void setNotificationTime(String time, String format) {
		try {
			if (notificationDateTime == null) {
				notificationDateTime = Calendar.getInstance();
			}
			DateFormat df = new SimpleDateFormat(format);
			df.setLenient(false);
			Calendar d = Calendar.getInstance();
			d.setTime(df.parse(time));
			notificationDateTime.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY));
			notificationDateTime.set(Calendar.MINUTE, d.get(Calendar.MINUTE));
			notificationDateTime.set(Calendar.SECOND, d.get(Calendar.SECOND));
		} catch (ParseException e) {
			notificationDateTime = null;
			System_Out_Display.addSaveError("UpdateElementStatusInfo.setNotificationTime: error in parsing [" + time + "]");
		}
	}

	public void setNotificationDateTime(Calendar notificationDateTime) {
		this.notificationDateTime = notificationDateTime;
	}

	/**
	 * Replaces default serialization with a fixed sequence: start tag, name, id, update count,
	 * each pair, element id count, each id, end tag; readObject must consume exactly this order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
		oos.writeObject(patientName);
		oos.writeObject(patientId);
		oos.writeObject(updates.size());
		for (FieldToUpdate field : updates) {
			field.writeObject(oos);
		}
		oos.writeObject(elIds.size());
		for (int i = 0; i < elIds.size(); i++) {
			oos.writeObject(elIds.elementAt(i));
		}
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	/**
	 * Seeks the start tag, then reads each value with the end tag as stop marker. Running out of
	 * stream becomes ClassNotFoundException; an early end tag is swallowed, so fields not yet read
	 * keep their previous values; any other error is only logged, leaving a partly filled object.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			TMSerialiser.seek(ois, "s" + serialTagName);
			patientName = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			patientId = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			int nbUpdates = ((Integer) TMSerialiser.getNextObject(ois, "e" + serialTagName)).intValue();
			// The list may be null when the object was not built through a constructor, and read
			// pairs are appended to whatever it already holds.
			if (updates == null) {
				updates = new Vector();
			}
			for (int i = 0; i < nbUpdates; i++) {
				updates.add(new FieldToUpdate(ois, "e" + serialTagName));
			}
			int size = ((Integer) TMSerialiser.getNextObject(ois, "e" + serialTagName)).intValue();
			elIds = new Vector();
			for (int i = 0; i < size; i++) {
				elIds.addElement(TMSerialiser.getNextObject(ois, "e" + serialTagName));
			}
			TMSerialiser.seek(ois, "e" + serialTagName);
		} catch (EOFException | OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (TMSerialiser.EndTAGException e) {
			; // Continuer dans le cas où l'on a rencontré un TAG de fin alors que l'on ne s'y attendait pas
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "In " + serialTagName);
		}
	}

	/**
	 * One value per line: name, id, update count N, 2N pair lines, id count M, M ids. One update
	 * and two ids give 1+1+1+2+1+2 = 8 lines. A null name or id is written as the text "null", and
	 * readObject keeps that text as is.
	 */
	public void writeObject(DataOutputStream refFile) throws IOException {
		refFile.write((patientName + FileUtilities.lineSeparator).getBytes());
		refFile.write((patientId + FileUtilities.lineSeparator).getBytes());
		refFile.writeBytes(updates.size() + FileUtilities.lineSeparator);
		for (FieldToUpdate field : updates) {
			field.writeObject(refFile);
		}
		refFile.writeBytes(elIds.size() + FileUtilities.lineSeparator);
		for (int i = 0; i < elIds.size(); i++) {
			refFile.writeBytes(elIds.elementAt(i) + FileUtilities.lineSeparator);
		}
	}

	/**
	 * Reads the layout above in the same order, trimming each line. Any failure, such as a
	 * non-numeric count or a short file, is logged and swallowed and leaves elIds null, so callers
	 * must check it; pairs read before the failure remain in the list.
	 */
	public void readObject(BufferedReader refFile) throws IOException {
		try {
			patientName = refFile.readLine().trim();
			patientId = refFile.readLine().trim();
			int size = Integer.parseInt(refFile.readLine().trim());
			if (updates == null) {
				updates = new Vector();
			}
			for (int i = 0; i < size; i++) {
				updates.add(new FieldToUpdate(refFile));
			}
			size = Integer.parseInt(refFile.readLine().trim());
			elIds = new Vector();
			for (int i = 0; i < size; i++) {
				elIds.addElement(refFile.readLine().trim());
			}
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Error while reading UpdateReportStatusReceiver comment");
			elIds = null;
		}
	}

	public String toString() {
		return "UpdateElementStatus[" +
		    updates +
		    " for elIds [" + elIds + "] of patient [" + patientName + " - " + patientId + "] " +
		    (notificationDateTime != null ? " @" + util_2.getStringFromCalendar(notificationDateTime, 0) : "");
	}
}
