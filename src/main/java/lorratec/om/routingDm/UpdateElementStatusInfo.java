/*
 * Holds a status change for one patient's elements on a given medium: a status to add, a status to
 * remove, and a target given either as a series UID or as a list of element ids, chosen by the
 * constructor used. It moves through two formats in fixed field order: tagged Java object
 * serialization framed by start and end TAG objects, and a line-per-value text file. Null strings
 * survive the text form because readObject turns a "null" line back into null. The notification
 * time lives only in memory and in toString.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.TMSerialiser;
import lorratec.db.util_2;
import lorratec.patientModifications.PM_ObjectURL;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class UpdateElementStatusInfo extends PM_ObjectURL {

	static final long serialVersionUID = 123456L;

	/**
	 * Tags are "sUpdateElement" and "eUpdateElement"; streams written under another name are not
	 * found by the seek in readObject.
	 */
	static final String serialTagName = "UpdateElement";

	private String update = null;
	private String remove = null;
	/**
	 * Starts empty but is replaced by whatever the constructors or setters pass, which may be
	 * null.
	 */
	private Vector elIds = new Vector();
	private String seriesIUID = null;
	private String patientName;
	private String patientId;
	private int mediumID;

	// on ne conserve pas l'heure de notification
	private transient Calendar notificationDateTime = null;

	/**
	 * Targets a list of element ids; seriesIUID stays null. Either status string may be null,
	 * meaning no addition or no removal, as toString shows.
	 */
	public UpdateElementStatusInfo(String patientName, String patientId, int mediumID, String update, String remove, Vector elIds) {
		this.update = update;
		this.remove = remove;
		this.patientName = patientName;
		this.patientId = patientId;
		this.mediumID = mediumID;
		this.elIds = elIds;
		notificationDateTime = Calendar.getInstance();
	}

	/**
	 * Targets a series; elIds keeps its empty initial vector, so both formats write an id count of
	 * zero.
	 */
	public UpdateElementStatusInfo(String patientName, String patientId, int mediumID, String update, String remove, String seriesIUID) {
		this.update = update;
		this.remove = remove;
		this.patientName = patientName;
		this.patientId = patientId;
		this.mediumID = mediumID;
		this.seriesIUID = seriesIUID;
		notificationDateTime = Calendar.getInstance();
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public UpdateElementStatusInfo() {
	}

	public int getMediumID() {
		return mediumID;
	}

	public void setMediumID(int mediumID) {
		this.mediumID = mediumID;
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

	public String getSeriesIUID() {
		return seriesIUID;
	}

	public void setElIds(Vector elIds) {
		this.elIds = elIds;
	}

	public void setSeriesIUID(String seriesIUID) {
		this.seriesIUID = seriesIUID;
	}

	public void addElId(String elId) {
		if (elIds == null) {
			elIds = new Vector();
		}
		elIds.addElement(elId);
	}

	public String getRemove() {
		return remove;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public Calendar getNotificationDateTime() {
		return notificationDateTime;
	}

	/**
	 * Strict parse that copies only year, month and day into the timestamp, creating it from now
	 * if absent; with "dd/MM/yyyy", "05/11/2020" sets day 5, month index 10, year 2020. Any parse
	 * failure resets the whole timestamp to null.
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
	 * Copies hour, minute and second the same way, so date and time can be set by separate calls
	 * in either order.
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
	 * Fixed order: start tag, name, id, medium, update, remove, series UID, id count, each id, end
	 * tag; readObject reads exactly this sequence.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
		oos.writeObject(patientName);
		oos.writeObject(patientId);
		// The int is boxed to Integer, which readObject casts back.
		oos.writeObject(mediumID);
		oos.writeObject(update);
		oos.writeObject(remove);
		oos.writeObject(seriesIUID);
		oos.writeObject(elIds.size());
		for (int i = 0; i < elIds.size(); i++) {
			oos.writeObject(elIds.elementAt(i));
		}
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	/**
	 * Each value is read with the end tag as stop marker. An exhausted stream becomes
	 * ClassNotFoundException; an unexpected end tag is accepted silently, leaving later fields at
	 * their previous values; other errors are logged and swallowed.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			TMSerialiser.seek(ois, "s" + serialTagName);
			patientName = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			patientId = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			mediumID = ((Integer) TMSerialiser.getNextObject(ois, "e" + serialTagName)).intValue();
			update = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			remove = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			seriesIUID = (String) TMSerialiser.getNextObject(ois, "e" + serialTagName);
			int size = ((Integer) TMSerialiser.getNextObject(ois, "e" + serialTagName)).intValue();
			// A new vector is built here, so the ids read never mix with earlier contents.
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
	 * Seven fixed lines, then one per element id: a series target with no ids gives 7 lines, a
	 * list of three ids gives 10. A null string is written as the text "null".
	 */
	public void writeObject(DataOutputStream refFile) throws IOException {
		refFile.write((patientName + FileUtilities.lineSeparator).getBytes());
		refFile.write((patientId + FileUtilities.lineSeparator).getBytes());
		refFile.writeBytes(mediumID + FileUtilities.lineSeparator);
		refFile.writeBytes(update + FileUtilities.lineSeparator);
		refFile.writeBytes(remove + FileUtilities.lineSeparator);
		refFile.writeBytes(seriesIUID + FileUtilities.lineSeparator);
		refFile.writeBytes(elIds.size() + FileUtilities.lineSeparator);
		for (int i = 0; i < elIds.size(); i++) {
			refFile.writeBytes(elIds.elementAt(i) + FileUtilities.lineSeparator);
		}
	}

	/**
	 * Mirrors the layout above; the three optional strings map a "null" line, in any letter case,
	 * back to null, so a real value spelled that way also comes back as null. On any failure the
	 * error is logged, elIds is set to null and fields read so far stay.
	 */
	public void readObject(BufferedReader refFile) throws IOException {
		try {
			patientName = refFile.readLine().trim();
			patientId = refFile.readLine().trim();
			mediumID = Integer.parseInt(refFile.readLine().trim());
			String temp = refFile.readLine().trim();
			update = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
			temp = refFile.readLine().trim();
			remove = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
			temp = refFile.readLine().trim();
			seriesIUID = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
			int size = Integer.parseInt(refFile.readLine().trim());
			elIds = new Vector();
			for (int i = 0; i < size; i++) {
				elIds.addElement(refFile.readLine().trim());
			}
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Error while reading UpdateReportStatusReceiver comment");
			elIds = null;
		}
	}

	/**
	 * Leaves out the add or remove part when that status is null, and the timestamp when unset or
	 * cleared by a failed parse.
	 */
	public String toString() {
		return "UpdateElementStatus[" +
		    (update == null ? "" : "add status [" + update + "]") +
		    (remove == null ? "" : "remove status [" + remove + "]") +
		    " for seriesIUID [" + seriesIUID + "] / elIds [" + elIds + "] of patient [" + patientName + " - " + patientId + "] on medium " + mediumID + "]" +
		    (notificationDateTime != null ? " @" + util_2.getStringFromCalendar(notificationDateTime, 0) : "");
	}

}
