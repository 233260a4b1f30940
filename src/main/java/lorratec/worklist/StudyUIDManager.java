/*
 * Keeps a lasting mapping from accession numbers to study instance UIDs, so that each accession
 * number is given the same UID across runs. A single lazily created instance reads the
 * tab-separated file named by the studyUIDFile property into an in-memory table, then opens that
 * file through LimitedSizeFile with the configured limits. getStudyUID answers from the table and,
 * on a miss, derives a UID, stores it in the table and writes it as a new line to the file. finish
 * closes the file and drops the instance, so the next getManager call reloads from disk.
 */
package lorratec.worklist;

import com.lorratec.core.LorratecOid;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LimitedSizeFile;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

public class StudyUIDManager {
	private static StudyUIDManager instance = null;
	private Hashtable idToUid = new Hashtable();
	private LimitedSizeFile file = null;

	public static synchronized StudyUIDManager getManager() throws IOException {
		if (instance == null)
			instance = new StudyUIDManager();
		return instance;
	}

	private StudyUIDManager() throws IOException {
		init();
	}

	private void init() throws IOException {
		String studyUIDFile = thisLorratecApplication.getProperties("studyUIDFile").trim();
		// The file is read before LimitedSizeFile opens it, so the table holds only what earlier
		// runs wrote.
		loadFromFile(studyUIDFile);
		// Both limits default to -1 when the property is not set.
		int lowerLimit = thisLorratecApplication.getProperties().getIntProperty("studyUIDFileLowerLimit", -1);
		int upperLimit = thisLorratecApplication.getProperties().getIntProperty("studyUIDFileUpperLimit", -1);
		file = new LimitedSizeFile(studyUIDFile, lowerLimit, upperLimit);
	}

	private void loadFromFile(String studyUIDFile) throws IOException {
		// A missing file is created empty so that opening it in read mode below does not throw.
		if (!new File(studyUIDFile).exists()) {
			RandomAccessFile raf = new SentinelRandomAccessFile(studyUIDFile, "rw");
			raf.close();
		}
		RandomAccessFile raf = new SentinelRandomAccessFile(studyUIDFile, "r");
		String line = null;
		while ((line = raf.readLine()) != null) {
			try {
				// Each line is "accession<TAB>uid". A line with fewer than two tokens, such as a
				// blank line, is logged and skipped, extra tokens are ignored, and a repeated
				// accession number keeps its last UID.
				StringTokenizer st = new StringTokenizer(line, "\t", false);
				String accNumber = st.nextToken().trim();
				String studyUID = st.nextToken().trim();
				idToUid.put(accNumber, studyUID);
			} catch (NoSuchElementException e) {
				System_Out_Display.addSaveError("StudyUIDManager.loadFromFile: error in line " + line + " : " + e);
			}
		}
		raf.close();
	}

	/**
	 * Synchronized so that two callers asking for the same new accession number cannot both write
	 * a line for it.
	 */
	public synchronized String getStudyUID(String accessionNumber) throws IOException {
		String studyUID = (String) idToUid.get(accessionNumber);
		if (studyUID == null) {
			studyUID = getNewStudyInstanceUID(accessionNumber);
			idToUid.put(accessionNumber, studyUID);
			saveToFile(accessionNumber, studyUID);
		}
		return studyUID;
	}

	public static String getNewStudyInstanceUID(String accessionNumber) {
		String uid = LorratecOid.DICOM_STUDY.toString();
		String name = thisLorratecApplication.getName();
		// The site name is the application name after its first dot, so "a.b" gives "b"; with no
		// dot, indexOf returns -1 and the whole name is used.
		String siteName = name.substring(name.indexOf(".") + 1);
		CRC32 checksumSiteName = new CRC32();
		CRC32 checksumAccessionNumber = new CRC32();
		checksumSiteName.update(siteName.getBytes());
		checksumAccessionNumber.update(accessionNumber.getBytes());
		// CRC32.getValue returns an unsigned 32-bit value as a long, so each part is a decimal
		// number from 0 to 4294967295. The result depends only on site name and accession number,
		// which lets it be rebuilt identically.
		uid += "." + checksumSiteName.getValue() + "." + checksumAccessionNumber.getValue();
		// Cut to 64 characters, the DICOM maximum length for a UID.
		if (uid.length() > 64)
			uid = uid.substring(0, 64);
		return uid;
	}

	private void saveToFile(String accNumber, String studyUID) throws IOException {
		file.writeLine(accNumber + "\t" + studyUID);
	}

	public static synchronized void finish() throws IOException {
		if (instance != null) {
			instance.file.close();
			instance = null;
		}
	}

}
