/*
 * Toolbar action that opens the annotation document client for the viewer it was created with.
 */
package com.lorratec.action;

import com.lorratec.client.AnnotationDocClient;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

public class AnnotateImageAction extends ImageSliceViewerAction {

	public static final String ID = "AnnotateImage";

	private static final long serialVersionUID = -4572150736887185665L;

	public AnnotateImageAction(ImageSliceViewer imageWindow) {
		super(imageWindow, ID, Language.translate("Annotate"), "metadata-add_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AnnotationDocClient.getInstance().loadAnnotationDocClient(getImageSliceViewer());
	}

	@Override
	public boolean isValid() {
		// Validity is left to the parent viewer action; unlike the measure tracker actions, no
		// client permission is checked here.
		return super.isValid();
	}
}
