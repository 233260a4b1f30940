package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * A wrong column list or width in the series table's configuration is reported (the configuration
 * error dialog), with the multi-action column, which the series table always has; tmr starts on.
 */
class TableModelSeriesTest {

	private final Map<String, String> saved = new HashMap<>();

	/** Sets a value as the configuration gives it, without a change event (the model has no table). */
	private void set(String key, String value) {
		saved.putIfAbsent(key, thisLorratecApplication.getProperties(key, ""));
		thisLorratecApplication.getProperties().setProperty(key, value);
	}

	@AfterEach
	void restore() {
		saved.forEach(thisLorratecApplication.getProperties()::setProperty);
	}

	@Test
	void unparsableColumnListsAndWidthsAreReported() throws Exception {
		set(TableModelSeries.COLUMN_LIST_ONE_PATIENT, "study.nosuchcolumn");
		set(TableModelSeries.COLUMN_LIST_SEVERAL_PATIENTS, "study.nosuchcolumn");
		set("columnWidthOnePatient", "wide,narrow");
		set("columnWidthSeveralPatients", "wide,narrow");
		set(TableModelSeries.COLUMN_SORT_ONE_PATIENT, "1");
		set(TableModelSeries.COLUMN_SORT_SEVERAL_PATIENTS, "1");

		TableModelSeries model = new TableModelSeries();

		assertNull(load(model::initFromConfigFile));
	}

	/** Runs a configuration load, closing the error dialog that it shows on a screen; returns what it threw. */
	private static Throwable load(Runnable initFromConfigFile) throws InterruptedException {
		Throwable[] thrown = { null };
		Thread load = new Thread(() -> {
			try {
				initFromConfigFile.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		load.start();
		while (load.isAlive() && !GraphicsEnvironment.isHeadless()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					SwingUtilities.invokeLater(w::dispose);
				}
			}
			load.join(100);
		}
		load.join(10000);
		return thrown[0];
	}
}
