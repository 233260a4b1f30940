/*
 * Checks the browser's patients table model. One test counts the rows that an UPDATE event reports
 * after a second fill adds a patient. The other loads unparsable column and width settings and
 * expects initFromConfigFile to report them rather than throw. That load runs on a thread of its
 * own while the caller closes the error dialog, and the properties it changed are restored in a
 * finally block.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.util.Calendar;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;

/**
 * The browser's patients table is told of the patients that documents added to it bring (the
 * study imported into the local directory while other patients are shown).
 */
class TableModelPatientsTest {

	@Test
	void patientsAddedToTheShownOnesReachTheTable() {
		// The columns must be set before initFromConfigFile, which reads them.
		thisLorratecApplication.getProperties().setProperty(TableModelPatients.COLUMN_LIST, "study.patient.name,study.patient.id");
		thisLorratecApplication.getProperties().setProperty("subList", "study.examindex,study.modality");
		TableModelPatients model = new TableModelPatients();
		model.initFromConfigFile();
		// The model is told of its table before any fill.
		model.setDisplayingTable(new JTable(model));
		// The first fill comes before the listener, so only events from the second fill are
		// recorded.
		model.fillFromDocMMs(List.of(document("1", "IMPORT^QUENTIN", "IMP42")), null);
		// A one-element array lets the lambda write the value; each UPDATE overwrites it, so the
		// last one counts.
		int[] lastEventRows = { -1 };
		model.addTableModelListener(e -> {
			if (e.getType() == TableModelEvent.UPDATE) {
				lastEventRows[0] = model.getRowCount();
			}
		});

		// fillFromDocMMs returns true when the fill changed the shown patients.
		assertTrue(model.fillFromDocMMs(List.of(document("2", "SECOND^SARAH", "SEC77")), null));

		// the [All] row and the two patients
		assertEquals(3, lastEventRows[0]);
	}

	@Test
	void unparsableColumnListAndWidthsAreReported() throws Exception {
		// Saved so the finally block can put back both values, whatever happens.
		String columns = thisLorratecApplication.getProperties(TableModelPatients.COLUMN_LIST, "");
		String widths = thisLorratecApplication.getProperties("columnWidthAllPatients", "");
		thisLorratecApplication.getProperties().setProperty(TableModelPatients.COLUMN_LIST, "study.patient.nosuchcolumn");
		TableModelPatients model = new TableModelPatients();
		try {
			// Null means initFromConfigFile threw nothing; the error is reported by a dialog.
			assertNull(load(model::initFromConfigFile));
			// Bad widths are added on top of the bad columns, so both must be reported without
			// throwing.
			thisLorratecApplication.getProperties().setProperty("columnWidthAllPatients", "wide,narrow");
			assertNull(load(model::initFromConfigFile));
		} finally {
			thisLorratecApplication.getProperties().setProperty(TableModelPatients.COLUMN_LIST, columns);
			thisLorratecApplication.getProperties().setProperty("columnWidthAllPatients", widths);
		}
	}

	/** Runs a configuration load, closing the error dialog that it shows on a screen; returns what it threw. */
	private static Throwable load(Runnable initFromConfigFile) throws InterruptedException {
		// Carries a throwable out of the loader thread.
		Throwable[] thrown = { null };
		Thread load = new Thread(() -> {
			try {
				initFromConfigFile.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		load.start();
		// With a display, the error dialog would block the load. Every 100 ms, each showing dialog
		// is closed until the thread ends. Without a display the loop is skipped.
		while (load.isAlive() && !GraphicsEnvironment.isHeadless()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					// Closed on the event thread, where Swing windows must be handled.
					SwingUtilities.invokeLater(w::dispose);
				}
			}
			load.join(100);
		}
		// Bounded at 10 seconds whatever the loop did.
		load.join(10000);
		return thrown[0];
	}

	/**
	 * One OT series per document. With number "1", the document is tmrgp.hospital.fr.1 and the
	 * series is tmrgp.hospital.fr.1.1.
	 */
	private static DocMM document(String number, String patientName, String patientId) {
		El2D series = new El2D();
		series.setId("tmrgp.hospital.fr." + number + ".1");
		series.setName("Imported");
		series.setCreator("tmrgp.hospital.fr");
		series.setCreationDate(Calendar.getInstance());
		series.setModality("OT");
		series.setAcquisitionDate(Calendar.getInstance());
		series.setPatient(new Patient(patientName, new PersonIdentifier(patientId), null));
		series.setObjectType(false);
		// saved in the local directory
		series.setUrl("saved/header/em/" + number + ".tme");
		DocMM doc = new DocMM();
		doc.setId("tmrgp.hospital.fr." + number);
		doc.setObjectType(false);
		doc.addElement(series);
		return doc;
	}
}
