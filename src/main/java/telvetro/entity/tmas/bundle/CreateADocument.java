/*
 * Turns a batch of rough file descriptions into documents, each holding one bundle element that
 * points at the original file. It can also open those files in an external viewer or build a
 * preview image for one file. createDocuments makes one document per input entry, in the same
 * order, so loadAndDisplay can pair document i with file i. Failures while filling a bundle are
 * logged, and the bundle is still attached.
 */
package telvetro.entity.tmas.bundle;

import java.awt.Image;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;

import lorratec.awt.ImageIconManager;
import lorratec.db.ElBundle;
import lorratec.db.ElUserAccess;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;

import telvetro.video2.utils.VideoSizeAndPreview;
import telvetro.video2.utils.VideoUtils;

public class CreateADocument extends AbstractCreatorManager implements Extension {
	/** Extension stuff */
	@Override
	public Object execute(Object o) {
		// The extension entry point does no work and always returns null.
		return null;
	}

	/**
	 * 
	 * @param files Vector of RoughInfo objects
	 * @param dil DicomImageDocumentCreator object which will contain images
	 * @param p Patient
	 * @param worklist WkObject
	 * @return Vector of lorratec.om.dm objects constructed, or null
	 */
	@Override
	public Vector<dm> loadAndDisplay(Vector files, DicomImageDocumentCreator dil, Patient p, WkObject worklist) {
		try {
			// createDocuments throws on a null vector, which lands in the catch below, so this
			// method returns null.
			Vector<dm> documents = createDocuments(files, dil, worklist);
			modifyDocumentsWithWorklist(documents, worklist, p);

			if (documents == null) {
				return null;
			}

			for (int i = 0; i < documents.size(); i++) {
				dm thisDm = documents.elementAt(i);

				// Reads back, from index 0, the bundle that createDocuments added to each
				// document.
				ElBundle elBundle = (ElBundle) (thisDm.getElementsVector().elementAt(0));

				// Relies on documents and files sharing indices, which holds because
				// createDocuments adds one document per file in order.
				RoughInfo roughInfo = (RoughInfo) (files.elementAt(i));

				String filename = roughInfo.getRealName();

				elBundle.openInExternalViewer(dil.getFrame(), new File(filename), p, null);
			}

			return documents;
		} // try
		catch (Throwable e) {
			System_Out_Display.addSaveError(e, "tmx.entity.tmas.dicom.CreateADocument Exception "+e.toString());

			return null;
		}
	}

	@Override
	public Vector<dm> createDocuments(Vector files, DicomImageDocumentCreator dil, WkObject wko) {
		// A null input is rejected up front, while an empty vector yields an empty result.
		if (files == null) {
			throw new NullPointerException("files");
		}

		Vector<dm> documents = new Vector<dm>();

		// Every document is created before any is filled, so document i belongs to files element
		// i.
		for (int i = 0; i < files.size(); i++) {
			documents.addElement(dil.createTheTMDocument());
		}

		for (int i = 0; i < files.size(); i++) {
			dm thisDm = documents.elementAt(i);

			RoughInfo roughInfo = (RoughInfo) (files.elementAt(i));

			String filename = roughInfo.getRealName();

			File file = new File(filename);

			ElBundle elBundle = new ElBundle();

			try { // fill the element
				// The suffix is the element count before this bundle is added, so a document with
				// id D and no elements gives D.0.
				elBundle.setId(thisDm.getId() + "." + thisDm.getNumberElements());
				elBundle.setPatient(new Patient(roughInfo.getPatientName(), roughInfo.getPrimaryId(), null));
				elBundle.setOriginalFileName(file.getName());
				elBundle.setOriginalFileSize(file.length());
				elBundle.setOriginalFullPathFile(file);
				dil.slicePercentageChanged(100);
				elBundle.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
				elBundle.setCreatorSignature(util_2.cloneByteArray(thisDm.getCreatorSignature()));
				elBundle.setName("TMRHE created element ...");
				elBundle.setDescription(filename);
				elBundle.setCreationDate(Calendar.getInstance());
				// A new bundle normally has no acquisition date. It starts as a copy of the
				// creation time and is then moved to the file's last-modified time. If that step
				// throws, the creation time stays.
				if (elBundle.getAcquisitionDate() == null) {
					elBundle.setAcquisitionDate((Calendar) elBundle.getCreationDate().clone());
					try {
						elBundle.getAcquisitionDate().setTime(new Date(file.lastModified()));
					} catch (Throwable t) {
						System_Out_Display.addSaveError(t, "Impossible to read the lastModification time of file ["+elBundle.getDescription()+"]. Using NOW instead");
					}
				}

				Vector<ElUserAccess> temp = new Vector<ElUserAccess>();

				// Each pending recipient address becomes one access entry, and a null recipient
				// list gives an empty one.
				for (int k = 0; ((thisDm.recipientsStillToDeliver != null) && (k < thisDm.recipientsStillToDeliver.size())); k++) {
					ElUserAccess eua = new ElUserAccess();
					eua.setUserTmAddress(thisDm.recipientsStillToDeliver.elementAt(k));
					temp.addElement(eua);
				} // for

				elBundle.setRecipients(temp);

				elBundle.setObjectType(false); // isIndirect

				elBundle.setInstantiated(true);
			} // try
			catch (Exception e) {
				System_Out_Display.addSaveError(e, "fill the element "+e.toString());
			}

			thisDm.addElement(elBundle);

			elBundle.setDmRef(thisDm);
		} // for

		return documents;
	}

	@Override
	public Image getPreview(RoughInfo ri, int maxWidth, int maxHeight) {

		try {
			VideoSizeAndPreview sizeAndPreview = null;
			
			// The video preview result is stored; the bundle icon is used when no preview is available.
			if(VideoUtils.isVideoFileByInspectingExtension(ri.getFile())) {
				// Only files whose extension marks them as video are probed for a frame preview.
				sizeAndPreview = tryToExtractPreviewFromVideo(ri);
			}
			
			ImageIcon previewIcon = null;
			if(sizeAndPreview != null) {
				previewIcon = sizeAndPreview.getPreviewIcon();
			}
			
			// Falls back to the generic bundle icon when no preview icon was obtained.
			if(previewIcon == null) {
				previewIcon = ImageIconManager.getInstance().retrieveIconFromName("bundle.gif");
			}
			
			return scalePreview(previewIcon, maxWidth, maxHeight);
		}
		catch(RuntimeException ex) {
			System_Out_Display.addSaveError(ex);
			return null;
		}
	}

}
