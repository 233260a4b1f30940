/*
 * A Swing button that, when clicked, finds which of the given elements cannot be anonymized, warns
 * the user and asks what to do with them, then opens a demographics dialog. The dialog is
 * prefilled from the last confirmed anonymization values, or from the patient when there are none.
 * On confirmation the button stores a new AnonymousInfo and passes it to the listener, with the
 * ids of the elements to leave off the medium. On any cancellation it clears the stored info and
 * calls the listener with two nulls. The stored values survive between clicks, so a later click
 * starts from what was entered before.
 */
package lorratec.entity.tmpc;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.generic.AnonymousInfo;
import lorratec.util.CalendarUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

public class AnonymizeButton extends JButton {
	/**
	 * Last confirmed anonymization values, also settable from outside; null until the dialog is
	 * confirmed and reset to null on every cancel.
	 */
	private AnonymousInfo anonymousInfo = null;

	/**
	 * Raw input list whose items may be basicElHeader or DocMM; a null list produces an empty
	 * unanonymizable list.
	 */
	private List elementsToAnonymize = null;

	/**
	 * Receives the outcome of each click: the info and the ids on confirmation, or (null, null) on
	 * cancel.
	 */
	private IAnonymizeButtonListener listener = null;

	public AnonymizeButton(final IAnonymizeButtonListener anonymizationListener, final Patient patient,
					final String accessionNumber, final Frame parentFrame, final List elements) {
		super();
		this.setText(Language.translate("Anonymization") + " ...");
		this.listener = anonymizationListener;
		elementsToAnonymize = elements;

		// A click runs three stages in order: classify the elements, ask what to do with the
		// unanonymizable ones, then collect the replacement demographics.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<basicElHeader> unAnomizableElements = getUnAnomizableElements();

				// Nothing needs removing, so only an informational warning is shown and the flow
				// goes on with an empty removal list.
				if (unAnomizableElements.isEmpty()) {
					LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("Anonymization cannot be guaranteed.") + "\n\n" +
									Language.translate("If the patient name is burned in the images, it will be impossible to anonymize it.") + "\n" +
									Language.translate("Check the content of the medium after publication."), parentFrame, LorratecDialog.ICON_WARNING);
				} else if (unAnomizableElements.size() == elementsToAnonymize.size()) {
					// Every element is unanonymizable, so the prompt offers only to go on or to
					// cancel.
					int ret = LorratecDialog.dialog(Language.translate("Warning"), Language.translate("Images might contain patient info and, therefore, it is possible that the selected series cannot be totally anonymized.") + "\n" +
									Language.translate("Please indicate what to do with these series"), Language.translate("Anonymize anyway, even partially"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_WARNING);
					switch (ret) {
						case 0:
							// With the list cleared, no element id is passed to the listener for
							// removal.
							unAnomizableElements.clear();
							break;
						case 1:
							// Cancelling also discards any values stored by an earlier
							// confirmation.
							anonymousInfo = null;
							listener.anonymizeStatusChanged(null, null);
							return;
						default:
							break;
					}
				} else {
					// Mixed case: each unanonymizable element is listed as " - " plus modality,
					// description and date, where an empty modality or description is left out
					// together with its trailing space. For example, modality "CT" with an empty
					// description gives " - CT " followed by the date.
					List<String> docDescriptions = new ArrayList<String>();
					for (Object object : unAnomizableElements) {
						// Each entry must be an ElMM here, or the cast throws ClassCastException.
						ElMM elMM = (ElMM) object;
						String mod = "";
						if (elMM instanceof IModality) {
							mod = ((IModality) elMM).getModality();
							if (!mod.isEmpty()) mod += " ";
						}
						String desc = "";
						if (!elMM.getDescription().isEmpty()) desc = elMM.getDescription() + " ";
						docDescriptions.add(" - " + mod + desc + CalendarUtilities.getStringFromCalendar(elMM.getAcquisitionDate(), 1));
					}
					int ret = LorratecDialog.dialog(Language.translate("Warning"),
									Language.translate("Anonymization cannot be guaranteed.") + "\n" +
													Language.translate("If the patient name is burned in the images, it will be impossible to anonymize it.") + "\n" +
													Language.translate("Check the content of the medium after publication.") + "\n\n" +
													Language.translate("The content of the following series cannot be anonymized:") + "\n"
													+
													StringUtilities.concatenateStrings(docDescriptions, "\n") + "\n\n" +
													Language.translate("Please indicate what to do with these series"), Language.translate("Remove them"),
									Language.translate("Keep them unanonymized"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_WARNING);
					// Result 0 keeps the list, so those ids go to the listener for removal; result
					// 1 clears it, so they are kept unanonymized; result 2 cancels.
					switch (ret) {
						case 1:
							unAnomizableElements.clear();
							break;
						case 2:
							anonymousInfo = null;
							listener.anonymizeStatusChanged(null, null);
							return;
						default:
							break;
					}
				}
				ChangeDemographicsDialog dialog = new ChangeDemographicsDialog(parentFrame);
				dialog.setDisplayedProperties(new int[]{0, 1, 3});
				dialog.setMustShowAnonymisePatientInfoCheckBox(false);
				dialog.setAllowImport(false);
				// Values stored by a previous confirmation take priority over the patient's own
				// data; the patient is used only when nothing is stored.
				if (anonymousInfo != null) {
					if (anonymousInfo.getPatientName() != null) {
						dialog.setPatientName(anonymousInfo.getPatientName());
					}
					// An identifier with an empty value is not copied, so the field keeps the
					// dialog's default.
					if (anonymousInfo.getPrimaryIdentifier() != null && StringUtils.isNotEmpty(anonymousInfo.getPrimaryIdentifier().getValue())) {
						dialog.setPatientId(anonymousInfo.getPrimaryIdentifier().getValue());
					}
					if (anonymousInfo.getAccessionNumber() != null) {
						dialog.setExamType(anonymousInfo.getAccessionNumber());
					}
				} else if (patient != null) {
					if (patient.getName() != null) {
						dialog.setPatientName(patient.getName());
					}
					if (StringUtils.isNotEmpty(patient.getPrimaryIdentifierValue())) {
						dialog.setPatientId(patient.getPrimaryIdentifierValue());
					}
					if (accessionNumber != null) {
						dialog.setExamType(accessionNumber);
					}
				}

				dialog.setVisible(true);
				if (dialog.isCancelResult()) {
					anonymousInfo = null;
					listener.anonymizeStatusChanged(null, null);
				} else {
					// The ids come from whichever list survived the prompts: empty if the user
					// chose to go on or keep the series, otherwise the unanonymizable elements.
					List<String> elementIdsToRemoveFromAnonymizeMedium = VectorUtilities.collect(unAnomizableElements, new Operation<basicElHeader, String>() {
						public String perform(basicElHeader object) {
							return object.getId();
						}
					});

					// A fresh AnonymousInfo replaces any earlier one; getAnonymousInfo returns it
					// until the next cancel.
					anonymousInfo = new AnonymousInfo(dialog.getPatientName(), dialog.getPatientId(), dialog.getAccessionNumber(), true);
					listener.anonymizeStatusChanged(anonymousInfo, elementIdsToRemoveFromAnonymizeMedium);
				}
			}
		});

	}

	public AnonymousInfo getAnonymousInfo() {
		return anonymousInfo;
	}

	public void setAnonymousInfo(AnonymousInfo anonymousInfo) {
		this.anonymousInfo = anonymousInfo;
	}

	/**
	 * Returns the unanonymizable elements in input order, in a new Vector that callers may clear.
	 * A basicElHeader is used directly, a DocMM contributes its first element, and any other
	 * object is ignored. An element counts when it does not implement IAnonymisable or when
	 * isAnonymizable() returns false.
	 */
	List<basicElHeader> getUnAnomizableElements() {
		List<basicElHeader> elementToRemoveFromAnonymizeMedium = new Vector<basicElHeader>();
		if (elementsToAnonymize != null) {
			for (Object o : elementsToAnonymize) {
				basicElHeader element = null;
				if (o instanceof basicElHeader) {
					element = (basicElHeader) o;
				} else if (o instanceof DocMM) {
					element = ((DocMM) o).getFirstElement();
				}
				if (element != null && (!(element instanceof IAnonymisable) || !((IAnonymisable) element).isAnonymizable())) {
					elementToRemoveFromAnonymizeMedium.add(element);
				}
			}
		}
		return elementToRemoveFromAnonymizeMedium;
	}

	/**
	 * Callback through which the button reports each click's result.
	 */
	public interface IAnonymizeButtonListener {
		void anonymizeStatusChanged(AnonymousInfo anonymousInfo, List<String> elementIdsToRemoveFromMedium);
	}
}
