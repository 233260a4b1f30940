package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.DefaultProgressModel;

/**
 * Import DICOM CD / files (tmrhe): the patient data goes into a copy of each file with dcmodify before the send; a file
 * that dcmodify cannot modify (a damaged one) makes the send fail, with tmrhe's dicomModifyFailedString.
 */
class DicomStoreTest {

	@TempDir
	Path tmp;

	/** Reaches the table of the values set by the code, so that the test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplication {
		/**
		 * Never instantiated; only the static remove is used.
		 */
		private CodeProperties() throws java.io.IOException {
		}

		static void remove(String key) {
			codeProperties.removeProperty(key);
		}
	}

	@AfterEach
	void removeKeys() {
		// These are the keys set below. Removing them after each test keeps them out of other
		// tests in the same JVM.
		for (String key : new String[] { "dicomModifyCommandLine", "dicomModifyFailedString", "localTempPath" }) {
			CodeProperties.remove(key);
		}
	}

	@Test
	void aFileThatDcmodifyCannotModifyFailsTheSend() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless()); // a failed send opens the DICOM logs window
		assumeTrue(new File("/usr/bin/dcmodify").canExecute(), "dcmtk is missing");
		// -nb tells dcmodify to keep no backup file. {$change$} and {$fileNames$} are filled in by
		// the code.
		thisLorratecApplication.setProperty("dicomModifyCommandLine", "/usr/bin/dcmodify -nb {$change$} {$fileNames$}");
		// Output from dcmodify that contains "error" counts as a failed modification.
		thisLorratecApplication.setProperty("dicomModifyFailedString", "error");
		thisLorratecApplication.setProperty("localTempPath", tmp.toString());
		// This is not DICOM, so dcmodify reports an error on the copy.
		File damaged = Files.writeString(tmp.resolve("IMG1"), "not a DICOM file").toFile();
		dicomHeader patient = new dicomHeader();
		patient.modifyTLV(0x00100010, "IMPORT^Anne");

		// The failure comes from dcmodify before any transfer, so the unreachable port is never
		// the cause.
		DicomStore store = new DicomStore(List.of(damaged.getPath()), new DicomSendInfo("127.0.0.1", "1", "TMRHE", "TMAA", "TMAA", "TMAA"),
				patient, new DefaultProgressModel(), null, false);
		store.run();

		assertFalse(store.isSucceeded());
	}
}
