/*
 * Swing action that reruns the dialog's current worklist search against a named query/retrieve
 * preset. Each click looks the preset up and queries it through QueryRetrieveSCU in a worker. A
 * non-null result is then passed to the dialog's displayList.
 */
package lorratec.awt.queryworklist;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import org.slf4j.Logger;

import lorratec.awt.QueryRetrieveSCU;
import lorratec.awt.SwingWorker;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.worklist.WkObject;

public class QueryOtherPresetAction extends AbstractAction {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private final String presetName;
	private QueryWorklist queryWorklist;

	public QueryOtherPresetAction(String label, String presetName, QueryWorklist queryWorklist) {
		super(label);
		this.presetName = presetName;
		this.queryWorklist = queryWorklist;
		// Looked up here only to fail fast: a missing preset throws IllegalStateException when the
		// action is built, and the returned value is discarded.
		getWorklistServer();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final WkObject wkObject = this.queryWorklist.getWkObject();
		QrInfo worklistServer = getWorklistServer();

		SwingWorker<List<WkObject>> worker = new SwingWorker<List<WkObject>>() {
			@Override
			public List<WkObject> construct() {
				try {
					return QueryRetrieveSCU.queryWorklist(wkObject, worklistServer, null);
				}
				catch (Exception e1) {
					LOGGER.error("Problem while constructing", e1);
				}
				// Any query failure is logged and yields null, which finished() treats as nothing
				// to display, so the current list is left as it was.
				return null;
			}

			@Override
			public void finished() {
				if (this.getValue() != null) {
					queryWorklist.displayList(this.getValue(), null);
				}
			}
		};

		worker.start();

	}

	/**
	 * Fetched anew on every call, so a preset removed after construction throws when the action is
	 * performed.
	 */
	private QrInfo getWorklistServer() {
		QrInfo worklistServer = (QrInfo) qrPresetManager.getPresetManager().getPreset(this.presetName);
		if (worklistServer == null) {
			throw new IllegalStateException("Preset " + this.presetName + "not found");
		}
		return worklistServer;
	}

}
