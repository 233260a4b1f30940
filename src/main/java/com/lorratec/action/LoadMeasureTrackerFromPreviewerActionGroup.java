/*
 * Builds a toolbar action group for an image previewer that lists the measure follow-ups of the
 * patient whose documents the previewer shows. recomputeSubActionList reads the previewer's
 * original documents and checks that they share one patient. It records that patient, the server
 * name of the first document and each document's first element. It then asks MeasureTrackerClient
 * for the patient's follow-ups and adds one load action per follow-up, or a disabled placeholder.
 * actionPerformed rebuilds the list before acting, and isActionEnabled uses the patient and
 * headers left by the last rebuild.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.db.DocMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.util.LanguageCommon;

/**
 * Class LoadMeasureTrackerFromPreviewerActionGroup handling a group of
 * action to load a measure follow-up
 * 
 */
public class LoadMeasureTrackerFromPreviewerActionGroup extends ActionGroup {

	/** The Constant ID. */
	private static final String ID = "LoadLastMeasureTrackerFromPreviewer";

	/** The previewer. */
	private PreviewFrame previewer = null;
	/** The patient. */
	private Patient patient = null;
	/** The server name. */
	private String serverName = null;

	/** The headers. */
	private List<basicElHeader> headers = new ArrayList<basicElHeader>();

	/**
	 * Instantiates a new load measure tracker from previewer action group.
	 *
	 * @param previewer the previewer
	 */
	public LoadMeasureTrackerFromPreviewerActionGroup(PreviewFrame previewer) {
		super(ID, null, LanguageCommon.translate("Load the only one exist measure follow-up or show a list of all."), "mt_32.png",
				previewer);
		addAction(new LoadMeasureTrackerFromBrowserActionGroup.NoAvailableMeasureTracker());
		// The previewer must be assigned before the rebuild below, which reads its documents.
		this.previewer = previewer;
		this.recomputeSubActionList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Rebuilding first makes the decision below use the previewer's current documents and the
		// server's current list.
		recomputeSubActionList();
		// One real follow-up is loaded straight away without a menu; a lone placeholder or several
		// entries fall through to the group menu.
		if (getActions().size() == 1
				&& !(getActions().get(0) instanceof LoadMeasureTrackerFromBrowserActionGroup.NoAvailableMeasureTracker)) {
			((Action) getActions().get(0)).actionPerformed(e);
		} else {
			super.actionPerformed(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#recomputeSubActionList()
	 */
	@Override
	protected void recomputeSubActionList() {
		clear();
		Patient p = null;
		boolean areAllSamePatient = true;
		final List<DocMM> docs = previewer.getDrawableArea().getOriginalDocuments();
		if (docs != null && !docs.isEmpty()) {
			for (final DocMM doc : docs) {
				headers.add(doc.getFirstElement());
				// The first document fixes the reference patient, so the server name always comes
				// from that document.
				if (p == null) {
					p = doc.getPatients().firstElement();
					serverName = doc.getContainerTms();
				} else if (!p.equals(doc.getPatients().firstElement())) {
					areAllSamePatient = false;
					headers.clear();
					break;
				}
			}
		}
		// p stays null when the previewer has no documents, which also leads to the placeholder.
		if (areAllSamePatient && p != null) {
			patient = p;
			final List<MeasureTrackerDataModel> list = MeasureTrackerClient.getInstance()
					.loadListSumUpMeasureTracker(patient, serverName);
			if (list != null && !list.isEmpty()) {
				for (final MeasureTrackerDataModel tracker : list) {
					addAction(new LoadSpecificMeasureTrackerAction(tracker, serverName));
				}
			} else {
				addAction(new LoadMeasureTrackerFromBrowserActionGroup.NoAvailableMeasureTracker());
			}
		} else {
			addAction(new LoadMeasureTrackerFromBrowserActionGroup.NoAvailableMeasureTracker());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Connection is checked first, so an offline browser disables the group whatever the
		// documents are.
		if (!DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}
		return (patient != null && MeasureTrackerActionUtilities.checkMeasureTrackerAvailability(headers));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#isValid()
	 */
	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorratec.awt.actions.Action#getToolbarButtonName()
	 */
	@Override
	public String getToolbarButtonName() {
		return LanguageCommon.translate("Open");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isUsingNewGenerationIcon()
	 */
	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
}
