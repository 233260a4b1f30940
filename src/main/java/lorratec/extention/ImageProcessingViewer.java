/*
 * Exports the studies of an image viewer window through the inherited export pipeline. A button
 * press first fixes which images are selected, by the "exportScope" setting, and then hands over
 * to the superclass. Before the files are saved, visible overlay objects can be burned into copies
 * of the slices, depending on "burnObjects". After export, an XML description of distance objects
 * can be written, depending on "exportObjects". The window's own study is used directly, so
 * nothing is copied at the start or released at the end. Whenever the cast to ImageWindow
 * succeeds, the selection is cleared afterwards, whatever the outcome.
 */
package lorratec.extention;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import lorratec.awt.MessageDisplayer;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.om.image.layer.ComplexObjectDistance;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;

public class ImageProcessingViewer extends ImageProcessingFile {

	public ImageProcessingViewer(File configFile) {
		super(configFile);
	}

	@Override
	protected boolean onButtonPressed(JFrame f) {
		// The cast runs before the try block, so a frame that is not an ImageWindow throws
		// ClassCastException to the caller, and the finally reset of the selection does not run.
		ImageWindow iw = (ImageWindow)f; 
		try {
			// A false result ends the export before anything is written, but the finally block
			// still clears the selection.
			if (checkUserSelection(iw) == false)
				return false;

			return super.onButtonPressed(f);
		} catch(IllegalArgumentException e) {
		    // This is the exception raised by the "same_location" scope when the slice location is
		    // empty, so the user-facing message reaches the caller. Every other throwable is
		    // logged, and the press reports false.
		    throw e;  //rethrown to the calling code
		} catch(Throwable t) {
			System_Out_Display.addSaveError(t, "ImageProcessingViewer.onButtonPressed: " + t);
			return false;
		} finally {
			// The selection changed by checkUserSelection exists only for this export, so it is
			// cleared on success, on false and on exceptions alike.
			iw.selectAll(false);
		}
	}
	
	@Override
	protected dicomStudy getInstantiatedStudy(dicomStudy ds, JFrame iw) {
		// The window's study is exported as it is, with no copy made, so releaseStudy below has
		// nothing to undo.
		return ds;
	}

	@Override
	protected void releaseStudy(dicomStudy ds) {	}

	private boolean checkUserSelection(ImageWindow iw) {
		// The value is trimmed and lowercased, so " ALL" selects the "all" case. A missing
		// property means "ask".
		String select = getProperties().getProperty("exportScope", "ask").trim().toLowerCase();
		
		switch (select) {
		case "ask":
			// The window's own check decides, and its boolean result goes back to onButtonPressed
			// unchanged. The other cases always return true.
			return iw.checkUserSelection();
		case "all":
			iw.getDicomStudy().selectAll();
			break;
		case "current":
			iw.getDicomStudy().clearSelection();
			// Only the last clicked slice stays selected, and it is identified by its image
			// number.
			iw.getDicomStudy().select(iw.getLastClickedImageSlice().getDicomImage().getNumber(), true);
			break;
		case "same_location":
			iw.getDicomStudy().clearSelection();
			// 2101313 = 0x00201041, the DICOM Slice Location tag
			String sliceLocation = iw.getLastClickedImageSlice().getDicomImage().getDicomHeader().getTLV(2101313).getString();
			// A null or empty location aborts the whole export with an exception that
			// onButtonPressed rethrows.
			if(StringUtils.isEmpty(sliceLocation))
			{
				throw new IllegalArgumentException(Language.translate("A required information is missing in the selected DICOM images (slice location), the operation cannot be performed."));
			}
			
			for (dicomImage di: iw.getDicomImages()) {
				String currentSliceLocation = di.getDicomHeader().getTLV(2101313).getString();
				// Slices are matched by exact text equality with the clicked slice's value, and
				// the clicked slice itself matches too.
				if (currentSliceLocation.equals(sliceLocation)) 
					iw.getDicomStudy().select(di.getNumber(), true);
			}
			break;

		// An unrecognised scope leaves the current selection as it is and goes on with the export.
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected List getSelectedStudies(JFrame iw) {
		if (iw instanceof ImageSliceViewer)
			return VectorUtilities.newVector( ((ImageSliceViewer)iw).getDicomStudyToExport());
		return super.getSelectedStudies(iw);
	}
	
	@Override
	protected boolean saveFiles(dicomStudy ds, JFrame iw, ImageOutputContainer imageOutputContainer) throws IOException {
		// Burning applies only to ImageWindow frames. Other frames save the study unchanged.
		if (iw instanceof ImageWindow) {		
			String select = getProperties().getProperty("burnObjects", "no").trim().toLowerCase();
			
			// With "yes" the burn happens without a prompt. With "ask" the user is asked, but only
			// if something is visible. Any other value, "no" by default, skips burning.
			if ("yes".equals(select) || "ask".equals(select)) {
				boolean burn = false;
				Vector<dicomImage> images = ds.getImages();				
				for (dicomImage dicomImage: images) {
					ImageLayerList layers = dicomImage.getImageLayers();
					// One image with at least one visible layer object is enough to turn burn on.
					// The loop still visits every image.
					if (layers != null && ! layers.getVisibleObjects().isEmpty())
						burn = true;
				}	
				
				// The dialog returns the index of the pressed button, so 0 means the first button,
				// "OK".
				if (burn && "ask".equals(select))
					burn = LorratecDialog.dialog(Language.translate("Merging tools"),
							Language.translate("Are you sure that you want to merge these tools ?"),
							Language.translate("OK"), Language.translate("Cancel"), iw, LorratecDialog.ICON_QUESTION)
							== 0;
				
				if (burn) {
					MessageDisplayer md = new MessageDisplayer(iw);
					md.show();
					md.setInfo(Language.translate("Burning tools"));
					
					// The burned slices are gathered in a new study built from ds with copyFrom,
					// and that study replaces ds only for this save.
					dicomStudy burnedStudy = new dicomStudy();
					burnedStudy.copyFrom(ds);				
					int total = ds.getNbSlices();
					for (int i = 0; i < total;i++) {
						// The counter starts at 0, so a 20-slice study shows "Burning tools ... 0
						// / 20" through "... 19 / 20".
						md.setInfo(Language.translate("Burning tools") +
							" ... " + i + " / " + total);
						// Slices are read by index up to getNbSlices, so ds.data must hold at
						// least that many images.
						dicomImage di = ds.data.get(i).createBurnedImage((ImageWindow)iw, null, true);
						burnedStudy.addThisSliceToStudy(di);
					}
					ds = burnedStudy;
					md.dispose();
				}
			}
		}
		
		// The superclass writes either the burned copy or the original study.
		return super.saveFiles(ds, iw, imageOutputContainer);
	}
	
	
	/**
	 * Writes an XML file describing the selected images and their distance objects.
	 */
	private boolean exportObjects(Vector files, dicomStudy ds, File where, String name) {
		BufferedWriter dos = null; 
		File f;
		
		try {
			f = new File(where, name+".xml");
			// The writer encodes in ISO-8859-1, and the XML declaration written below names the
			// same charset, so the header matches the bytes.
			dos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Charsets.ISO_8859_1));

			List<dicomImage> images = ds.getData();
			
			// The counter advances only for selected images, so the n-th selected image is paired
			// with element n of files. For example, if images 0, 2 and 5 are selected, they use
			// files 0, 1 and 2.
			int imageNb = 0;
			// If there is no current OBJECTS layer, slo is null and each image is written without
			// an OBJECTS section.
			StudyLayerObjects slo =  (StudyLayerObjects)ds.getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
			
			dos.write("<?xml version=\"1.0\" encoding=\"" + Charsets.ISO_8859_1.name() + "\" ?>");
			dos.write("<LORRATEC_SERIES>\n");
			
			for (dicomImage di: images) {
				if (di.isSelected()) {
					dos.write("<LORRATEC_IMAGE>\n");
					
					// String.valueOf turns a null name or identifier into the text "null" before
					// it is escaped.
					dos.write("<PATIENT Name=\"" + StringEscapeUtils.escapeXml10(String.valueOf(ds.getPatient().getName())) + 
							"\" HospitalID=\"" + StringEscapeUtils.escapeXml10(String.valueOf(ds.getPatient().getPrimaryIdentifierValue())) + "\" />\n");
					
					dos.write("<STUDY AccessionNumber=\"" + StringEscapeUtils.escapeXml10(String.valueOf(ds.getExamIndex())) + 
							"\" ExamType=\"" + StringEscapeUtils.escapeXml10(String.valueOf(ds.getExamType())) + 
							"\" Date = \"" + util_2.getStringFromCalendar(ds.getAcquisitionDate(), 0)+ "\" />\n");
					
					// If there are fewer file names than selected images, elementAt throws, and
					// the catch below turns that into false.
					String file = (String)files.elementAt(imageNb);
					dos.write("<IMAGE_FILE>" + file + "</IMAGE_FILE>\n");
					
					if (slo != null) {
						// This picks the image's layer that corresponds to the study's current
						// OBJECTS layer.
						ImageLayerObjects ilo = (ImageLayerObjects)di.getImageLayers().getImageLayer(slo);
						Vector objects = ilo.getObjects();
						
						dos.write("<OBJECTS>\n");
						
						for (int obj = 0; obj < objects.size(); obj++) {
							ObjectOverlay oo = (ObjectOverlay)objects.elementAt(obj);
							// Only distance objects are written, each as the XML returned by
							// buildXMLElement. All other overlay types are skipped.
							if (oo instanceof ComplexObjectDistance) {
								ComplexObjectDistance dist = (ComplexObjectDistance)oo;
								String objXml = dist.buildXMLElement();
								dos.write(objXml);
							}
						}
						
						dos.write("</OBJECTS>\n");
					}
					
					dos.write("</LORRATEC_IMAGE>\n");
					
					imageNb++;
				}
			}
										
			dos.write("</LORRATEC_SERIES>\n");
		} catch (Throwable e) {
			try { if (dos != null) dos.close(); } catch (IOException e1) { }
			return false;
		}
		
		// Closing flushes the buffered output to the file.
		try { dos.close(); } catch (IOException e) { }	
		
		return true;
	}
	
	@Override
	protected boolean exportRelatedInformation(Vector exported, dicomStudy ds, File where, String name) {
		// When the setting is off, the method returns true, so the export still counts as
		// successful without the XML.
		if (getProperties().getBooleanProperty("exportObjects", false))
			return exportObjects(exported, ds, where, name);
		
		return true;
	}

	/**
	 * Builds one instance for each *.plugin.lorratec.cfg file in the configured plugin folder, and
	 * none if that folder does not exist.
	 */
	public static Vector getExtentions() {
		Vector exts = new Vector();
		// The folder comes from the "localImageProcessingPluginsPath" application property. A
		// missing folder yields an empty vector.
		File cfgFolder = new File(thisLorratecApplication.getProperties("localImageProcessingPluginsPath"));		
		if (!cfgFolder.exists()) {
			return exts;
		}
		String[] files = cfgFolder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".plugin.lorratec.cfg");
			}
		});

		for (String file : files) {
			ImageProcessingViewer ip = new ImageProcessingViewer(new File(cfgFolder, file));		
			exts.addElement(ip);
		}
		return exts;
	}
	

	@Override
	protected void cleanMemory() {
		super.cleanMemory();
		// The superclass cleanup runs first, and then the viewer is marked closed.
		viewerOpen = false;
	}

	@Override
	protected boolean isDataLostIfWindowClosed() {
		// Closing the window is reported as losing data while the pluginRunning counter is above
		// zero.
		if (pluginRunning > 0)
			return true;
		return false;
	}

}
