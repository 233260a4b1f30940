/*
 * Prints a study on one fixed printer with one fixed page layout, both given at construction. When
 * triggered, it takes the selected images of the current study, or every image if none is
 * selected, and collects their numbers. It then builds print options from the printer and a copy
 * of the layout's grid, and hands them with a progress model to a DicomPrint job. Any exception is
 * logged and not rethrown. The action is offered only in the HE edition when the "dicomPermission"
 * property is true, and is enabled only once decompression has finished.
 */
package lorratec.om.image.action.window.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.DicomPrint;
import lorratec.om.image.dicomprint.DicomPrintOptions;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelProgressMonitorAdapter;

public class DicomPrintPredefinedAction extends ImageWindowAction {

	  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	DicomPrinterInfo printer;
	DicomPrintLayoutInfo layout;

	public DicomPrintPredefinedAction(ImageWindow iw,
			DicomPrinterInfo printer, DicomPrintLayoutInfo layout) {
		// The id joins the printer and layout names, so two instances with the same pair of names
		// share an id.
		super(iw, "DicomPrint-" + printer.getName() + "-" + layout.getName(),
				Language.translate("DICOM Print on")
						+ " " + printer.getName() + " ("
						+ layout.getName() + " )", "print-dcm_32.png");
		this.printer = printer;
		this.layout = layout;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			DisplayedStudy study = getImageWindow().getCurrentDisplayedStudy();
			List<dicomImage> images = study.getDicomStudy()
					.getSelectedImages();
			// An empty selection falls back to the whole study; for example, with 0 of 40 images
			// selected, all 40 are printed.
			if (images.isEmpty()) {
				images = study.getDicomStudy()
						.getImages();
			}
			// Holds each image's number in list order; these numbers, not the image objects, are
			// what DicomPrint receives.
			List<Integer> slices = new ArrayList<>();
			for (dicomImage img : images) {
				slices.add(img.getNumber());
			}
			DicomPrintOptions options = new DicomPrintOptions();
			options.setPrinterInfo(printer);
			// Only rows, columns and orientation are carried into the new layout object; the name
			// is not passed on.
			options.setLayout(new DicomPrintLayoutInfo(
					layout.getRows(), layout.getColumns(), layout
							.isPortrait()));
			// Images that DicomUtilities reports as mammography switch the options to the "Mammo"
			// lightbox setup.
			if (DicomUtilities.isMG(images)) {
				options.configureForLightbox("Mammo");
			}
			ProgressModel model = new ControlerProgressModelAdapter(getImageWindow());
			// No reference to the adapter is kept; only its construction with the model takes
			// place here.
			new ProgressModelProgressMonitorAdapter(model);
			DicomPrint dicomPrint = new DicomPrint(options, study, slices,
					getImageWindow(), model, getImageWindow().getImageRatioToPrint());
			dicomPrint.print();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public String getToolbarButtonName() {
		return printer.getName() + " (" + layout.getName()
				+ "): " + Language.translate("Print on DICOM printer");
	}

	@Override
	public boolean isValid() {
		// The property defaults to false, so the action stays hidden when "dicomPermission" is not
		// set.
		return (tmr.isTmrHE() && thisLorratecApplication
				.getBooleanProperty("dicomPermission", false));
	}

	@Override
	public boolean isActionEnabled() {
		return getImageWindow().isDecompressionFinished();
	}

}
