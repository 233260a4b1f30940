package com.lorratec.action;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import org.slf4j.Logger;

import lorratec.measure.tmr.MeasureManager;
import lorratec.util.LanguageCommon;

/**
 * Class OpenCorrespondingSeriesAction handling the opening of corresponding
 * serie of selected lesion
 * 
 * 
 */
public class OpenCorrespondingSeriesAction extends LesionAction {

	/**
	 * Kept fixed so serialized forms of this action stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	/** The Constant ID. */
	private static final String ID = "OpenCorrespondingSeries";

	/**
	 * Instantiates a new open corresponding series action.
	 *
	 * @param lesion the lesion
	 */
	public OpenCorrespondingSeriesAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, LanguageCommon.translate("Open corresponding series"), "mt_open.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The whole open step sits in a try block so that a failure does not reach the caller.
			final MeasureDataModel measure = getLesion().getMeasure();
			// Opens the document that holds the lesion's measure and moves to its slice.
			MeasureManager.getInstance().openDocumentOnSlice(measure, true);
		} catch (Exception ex) {
			// Any error is logged with the lesion and then dropped, so the user sees no error
			// dialog.
			LOGGER.error("An error occured when trying to load document from measure of lesion: " + getLesion(), ex);
		}
	}
}
