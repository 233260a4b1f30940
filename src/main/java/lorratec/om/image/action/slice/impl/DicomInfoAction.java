/*
 * Opens a table dialog listing the DICOM header of every image shown in the viewer. The dialog is
 * built from a list of headers collected in the same order as the viewer's images, and is bound to
 * Ctrl+Shift+F3.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.DicomInformationTableDialog;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;

public class DicomInfoAction extends ImageSliceViewerAction {

	public DicomInfoAction(ImageSliceViewer iw) {
		super(iw, "DicomInfo", Language.translate("Display Dicom Info"), "dicom-info_32.png");
		// The two masks are separate bits, so adding them gives the same value as combining them
		// with OR.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK
				+ InputEvent.SHIFT_MASK));
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The list holds one header per image in the viewer's order; with no images the dialog
		// gets an empty list.
		final List<dicomHeader> headers = new ArrayList<dicomHeader>();
		final List<dicomImage> images = getImageSliceViewer().getDicomImages();
		for (dicomImage image : images) {
			headers.add(image.getDicomHeader());
		}
		DicomInformationTableDialog informationDialog = new DicomInformationTableDialog(
				headers, getImageSliceViewer(), getImageSliceViewer());
		informationDialog.setVisible(true);
	}
}
