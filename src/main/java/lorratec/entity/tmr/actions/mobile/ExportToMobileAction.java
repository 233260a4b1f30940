/*
 * Exports the documents supplied by a document provider to a removable mobile device, optionally
 * renaming the patient identity first. The constructor subscribes to the device manager's events
 * through a weak listener, and each event re-evaluates whether the action is enabled; cleanMemory
 * removes that subscription. A click resolves the device and keeps only the documents the browser
 * manager allows to be opened. It then asks the user to confirm, cancel or edit names, and finally
 * hands the list and the progress model to the device.
 */
package lorratec.entity.tmr.actions.mobile;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.mobile.MobileDevice;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.IDocumentProvider;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ExportToMobileAction extends Action implements IEventListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * The same wrapper instance is added in the constructor and removed in cleanMemory, which is
	 * why it is kept in a final field.
	 */
	private final WeakEventListener weakEventListener = new WeakEventListener(this);
	private final IDocumentProvider docProvider;
	private final Frame frame;
	private final ProgressModel progressModel;

	public ExportToMobileAction(Frame frame, IDocumentProvider docProvider, ProgressModel progressModel)
	{
		super("ExportToMobile", Language.translate("Export to mobile device"), "usb_32.png");
		this.frame = frame;
		this.docProvider = docProvider;
		this.progressModel = progressModel;
		MobileDeviceManager.getInstance().getEventProducer().addEventListener(weakEventListener);
	}

	@Override
	public void cleanMemory()
	{
		MobileDeviceManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The device is looked up again on each click; a null result ends the action with an error
		// dialog.
		MobileDevice device = MobileDeviceManager.getInstance().getMobileDevice(frame);
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Action performed by user: {}", e.getActionCommand());
		}

		if (device == null)
		{
			LOGGER.debug("No device found for TM-Mobile");
			LorratecDialog.errorDialog(frame, Language.translate("Export to mobile device"), Language.translate("Insert first a USB key or a removable disk"));
			return;
		}

		// The opening check applies here, so documents the browser manager refuses are dropped
		// without notice; if none remain, the action ends with only a debug log.
		List<DocMM> docMMs = getExportableDocMM(docProvider.getDocMMs(), true);

		if (docMMs.isEmpty())
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("No documents selected");
			}
			return;
		}
		BrowserPatientList bpl = new BrowserPatientList();
		// The patient list serves only to count entries: more than one adds a warning that editing
		// will rename all of them.
		bpl.fillFromDocMMs(docMMs, null);

		boolean severalPatients = false;
		if ((bpl.getData() != null) && (bpl.getData().size() > 1))
		{
			severalPatients = true;
		}

		// Buttons are OK, Cancel and Edit; only answers 1 and 2 are handled below, and any other
		// answer goes straight to the export.
		int exportDialogAnswer = LorratecDialog.dialog(Language.translate("Export to mobile device"),
				Language.translate("Do you want to export these series to your mobile device ?") + "\n" + ((severalPatients) ?
				(Language.translate("Attention") + ": " + Language.translate("Several patients are present in the selection!")
				+ "\n" + Language.translate("If you choose to edit the patients names, all the patients will be renamed with the new identity")) 
				: ""), Language.translate("OK"), Language.translate("Cancel"), Language.translate("Edit patient(s) name(s)..."),
				thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);

		// If cancelled, don't export
		if (exportDialogAnswer == 1)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Export cancelled");
			}
			return;
		}

		// Edit first the patient name
		if (exportDialogAnswer == 2)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Editing the patient's info");
			}
			docMMs = editPatientInfo(docMMs);

			// If still null (cancelled from the dialog) don't export
			if (docMMs == null)
			{
				return;
			}
		}

		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Export start");
			}

			// Only IllegalAccessException is caught, and it is shown as a write-access error
			// naming the device path; other exceptions leave this method.
			device.export(docMMs, progressModel);
		}
		catch (IllegalAccessException e1)
		{
			LOGGER.error("Impossible to export documents to TM-Mobile", e1);
			LorratecDialog.errorDialog(frame, Language.translate("Write access error"), Language.translateMessage("Impossible to write to {0}", device.getPath()));
		}
	}

	/**
	 * Prefills the demographics dialog from the first document's first element and returns the
	 * documents with the entered name, identifier and exam index, or null when the user cancels.
	 * Index 0 is read first, so the list must not be empty; actionPerformed returns earlier on an
	 * empty list.
	 */
	private List<DocMM> editPatientInfo(List<DocMM> docMMs)
	{
		AnonymousInfo anonymousInfo = new AnonymousInfo();
		DocMM firstDocMM = docMMs.get(0);

		try
		{
			anonymousInfo.setPatientName(firstDocMM.getFirstElement().getPatient().getFormattedName());
			anonymousInfo.setPrimaryIdentifier(firstDocMM.getFirstElement().getPatient().getPrimaryIdentifier());
			// The cast expects an El2D; if it fails, the exception is only logged, so the name and
			// identifier set just above stay filled and only the accession number is missing.
			anonymousInfo.setAccessionNumber(((El2D) firstDocMM.getFirstElement()).getExamIndex());
		}
		catch (Exception ef)
		{
			LOGGER.error("Error accessing the patient name when exporting to USB and changing name " + ef.toString());
		}

		ChangeDemographicsDialog dialog = new ChangeDemographicsDialog(thisLorratecApplication.getReferenceFrame());

		// Fields shown in the dialog
		dialog.setDisplayedProperties(new int[]
		{ 0, 1, 3 });

		dialog.setMustShowAnonymisePatientInfoCheckBox(false);
		dialog.setAllowImport(false);

		if (anonymousInfo.getPatientName() != null)
		{
			dialog.setPatientName(anonymousInfo.getPatientName());
		}
		if ((anonymousInfo.getPrimaryIdentifier() != null) && StringUtils.isNotEmpty(anonymousInfo.getPrimaryIdentifier().getValue()))
		{
			dialog.setPatientId(anonymousInfo.getPrimaryIdentifier().getValue());
		}
		if (anonymousInfo.getAccessionNumber() != null)
		{
			dialog.setExamType(anonymousInfo.getAccessionNumber());
		}

		dialog.setVisible(true);

		if (dialog.isCancelResult())
		{
			anonymousInfo = null;
			return null;
		}
		else
		{
			// Construct the new AnonymousInfo
			anonymousInfo = new AnonymousInfo(dialog.getPatientName(), dialog.getPatientId(),
					dialog.getAccessionNumber(), true);
		}

		List<DocMM> newlyChangedDocMMs = new ArrayList<DocMM>();
		DocMM changedDoc = null;

		for (DocMM doc : docMMs)
		{
			// Each document goes through the copy constructor, and the new identity is written
			// through the copy's first element; the returned list holds only these copies.
			changedDoc = new DocMM(doc);

			changedDoc.getFirstElement().getPatient().setName(anonymousInfo.getPatientName());
			changedDoc.getFirstElement().getPatient().setPrimaryId(anonymousInfo.getPrimaryIdentifier());
			((El2D) changedDoc.getFirstElement()).setExamIndex(anonymousInfo.getAccessionNumber());

			newlyChangedDocMMs.add(changedDoc);
		}

		docMMs = newlyChangedDocMMs;

		return docMMs;
	}

	/**
	 * When checkIfVip is false, every document is kept; when it is true, only those the browser
	 * manager says can be opened are kept. Input order is preserved either way.
	 */
	protected Vector<DocMM> getExportableDocMM(List<DocMM> docMMs, boolean checkIfVip)
	{
		Vector<DocMM> filteredDocMMs = new Vector<DocMM>();
		for (DocMM doc : docMMs)
		{
			if (checkIfVip)
			{
				if (DMManager.getBrowserDMManager().canBeOpened(doc))
				{
					filteredDocMMs.add(doc);
				}
				continue;
			}

			filteredDocMMs.add(doc);
		}

		return filteredDocMMs;
	}

	@Override
	public boolean isValid()
	{
		return MobileDeviceManager.getInstance().areMobileDevicesAllowed();
	}

	@Override
	public boolean isActionEnabled()
	{
		// Enablement counts documents without the opening check, so the action can be enabled and
		// still export nothing; it is also disabled while the device manager reports itself busy.
		List<DocMM> docToExport = getExportableDocMM(docProvider.getDocMMs(), false);

		return !docToExport.isEmpty() && !MobileDeviceManager.getInstance().isBusy();
	}

	@Override
	public void eventReceived(Event event)
	{
		// Any event from the device manager, whatever its kind, recomputes enablement, which picks
		// up a change in the busy state.
		reevaluateEnabledAction();
	}
}
