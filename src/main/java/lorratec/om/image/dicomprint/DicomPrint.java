/*
 * Prints a DICOM study or prepared filmer pages on a DICOM printer and can also save the composed
 * pages as DICOM images. Either constructor sets the options and then print() runs run() on its
 * own thread. For each page, run() renders a configuration file from a template into a fresh temp
 * directory and writes the page's DICOM files there. It then runs the external dcmpsprt tool to
 * make a single "SP_" stored print file and runs dcmprscu to send that file. The command lines and
 * the configuration file are filled in by a FileTemplate that reads its values back from this
 * object through getPropertyValue. Progress, cancellation and the end callback all go through the
 * shared ProgressModel and the finishedSuccessfully flag.
 */
package lorratec.om.image.dicomprint;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.enums.FilmSize;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.exception.DicomPrintCancelException;
import lorratec.om.image.dicomprint.ui.component.FilmerImage;
import lorratec.om.image.dicomprint.ui.component.FilmerPage;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Implements IProperties so the template engine can read values from this object, and Runnable so
 * printing runs on its own thread.
 */
public class DicomPrint implements IProperties, Runnable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Separate logger category for print-specific messages: the commands run, their output on
	 * failure, and the final outcome.
	 */
	private static final Logger DICOM_PRINT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_PRINT);
	/**
	 * External tool process that is currently running. It is set by launchProcess and cleared by
	 * waitResult, so run() only finds it non-null if a wait was interrupted by an exception.
	 */
	private Process myProcess;
	
	private DicomPrinterInfo printerInfo;
	private DicomPrintOptions printOptions;
	private DisplayedStudy study;
	private List<Integer>  slicesToPrint;
	private List<FilmerPage> pages; // List with a FilmerPage for every print layout.

	private File tempDir;
	
	/**
	 * Stays -1 until a page loop starts. setProgressNote adds a page prefix only when it is 0 or
	 * more, and prePrintPage and createDicomFiles use it to pick the current page.
	 */
	private int currentPageNb = -1;
	
	// list of all DICOM snapshots in the film (input parameter for dcmpsprt)
	private List<String> dicomImageNames;
	
	/**
	 * Absolute path of each DICOM file written for the current page, mapped to its source filmer
	 * image. In DEFAULT size the value is null, because no per-box preview is used.
	 */
	private Map<String, FilmerImage> fileNameToDicomImage;
	
	// name of the stored print file (output of dcmpsprt, input for dcmprtscu)
	// TODO : here we assume that there is a single print batch !
	// If there are more than one, an exception will occur.
	
	private File storedPrintFile;
		
	/**
	 * Set by generateConfigurationFile for each page and returned by getPropertyValue, so it must
	 * be generated before any command template is rendered.
	 */
	private File configurationFile;
	
	/**
	 * Parent for error dialogs. When it is a FilmerWindow, run() does not show its own dialog.
	 */
	private Frame referenceFrame;
	
	// Properties of this objects used in the template engine
	private PropertiesObjects context = new PropertiesObjects("" , this);
	/**
	 * The template resolves its placeholders through the context, which wraps this object, so
	 * rendering calls getPropertyValue here.
	 */
	private FileTemplate template = new FileTemplate(context);
	
	// Configuration template used as source for generating the command files
	private File configurationTemplateFile = new File(thisLorratecApplication.getProperties("localCfgPath"), "printCfg.cfg");
	
	// Management of the progression of the generation of the film	
	private int currentProgress;
	/**
	 * run() calls stop() on it in its finally block without a null check, so a model must always
	 * be supplied.
	 */
	private ProgressModel progressModel;

	/**
	 * Kept at -1 on the filmer path. It is passed to preview generation only when pages are built
	 * from the study.
	 */
	private float imageRatio = -1f;

	/**
	 * Font size passed to FilmerImage.computeImage when each box is drawn into a composed page.
	 */
	private int DEFAULT_FONT_SIZE = 45;

	private DicomPringEndedCallback   callback;
	
	/**
	 * Starts true and is cleared by either catch block in run(); the end callback receives it.
	 */
	private boolean finishedSuccessfully = true;
	
	// Constructor called from the image window in automatic print
	
	public DicomPrint(DicomPrintOptions printOptions, DisplayedStudy study, List<Integer> slicesToPrint, Frame referenceFrame, ProgressModel controler, float imageRatio) {
		
		// Keeps the caller's options object itself, so the layout changes made in run() and
		// saveFilms() are visible to the caller.
		this.printOptions = printOptions;
		this.printerInfo = this.printOptions.getPrinterInfo();
		this.study = study;	
		this.slicesToPrint = slicesToPrint;	
		this.referenceFrame = referenceFrame;		
		this.progressModel = controler;
		this.imageRatio = imageRatio;
	}
	
	// Constructor from the image filmer window
	public DicomPrint(DicomPrintOptions printOptions, List<FilmerPage> printPreviewImages, Frame referenceFrame, ProgressModel controler) {
		// In this case, we don't need to manage any illustrated DicomPrintImage: we already have what we need
		this.pages = printPreviewImages;
		// Fills a fresh DicomPrintOptions through copy(), so the layout changes made later by
		// run() and saveFilms() apply to this instance.
		this.printOptions = new DicomPrintOptions();
		this.printOptions.copy(printOptions);
		this.printerInfo = this.printOptions.getPrinterInfo();
		this.referenceFrame = referenceFrame;		
		this.progressModel = controler;
	}

	/**
	 * The thread name includes the study name when there is one; on the filmer path study is null,
	 * so the name suffix is empty.
	 */
	public void print() {
		String name = "";
		if( study != null && study.getDicomStudy() !=null && study.getDicomStudy().getName()!= null) {
			name = study.getDicomStudy().getName();
		}
		
		new Thread(this, "Dicom Print " + name).start();
	}

	public void run() {
		try {
			// TRUE_SIZE and REAL_SIZE print each image at physical size, so any multi-image layout
			// is replaced by a 1x1 layout and the filmer pages are regrouped to match.
			if ((printOptions.getPrinteImageSize() == PrintedImageSize.TRUE_SIZE || printOptions.getPrinteImageSize() == PrintedImageSize.REAL_SIZE) &&
					(printOptions.getLayoutRows()!=1 || printOptions.getLayoutColumns()!=1)) {
				// In this case: force a layout with a single image per page
				LOGGER.info("DicomPrint: print with TRUE SIZE can only be performed with 1 image per slide. Force this layout.");
				
				printOptions.setLayout(new DicomPrintLayoutInfo(1, 1, printOptions.isLayoutPortrait()));
				
				// Convert the pages of the filmer to the forced layout
				if (pages!=null) {
					pages = FilmerPage.convertToLayout(printOptions.getLayout(), pages);
				}
			}
			
			// Read after the possible 1x1 change, so the number of images per page reflects the
			// forced layout.
			List<DicomPrintLayoutBox> boxes = printOptions.getLayout().getBoxes();
			int nbOfImagesPerPage = boxes.size();
			if (nbOfImagesPerPage==0) {
				throw new Exception(Language.translate("A page must contain at least one image"));				
			}
			
			// Study path: build preview images for the chosen slices and group them into pages.
			// For example, 10 previews with 4 boxes per page give ceil(2.5)=3 pages holding
			// sublists [0,4), [4,8) and [8,10).
			if (pages==null) {
				pages = new ArrayList<FilmerPage>();
				
			
				DisplayedStudy displayedStudy = study;
				
				ImageWindow imageWindow = FilmerImage.createSliceGeneratorForPreviewImages(displayedStudy , printOptions != null ? printOptions.getImageWindowParam() : null);
				
				List<FilmerImage> printPreviewImages = FilmerImage.computePrintPreviewImages(imageWindow, displayedStudy, slicesToPrint, printOptions, progressModel, currentProgress, "", false, imageRatio);
				
				for (int i=0;i<Math.ceil((float)printPreviewImages.size()/nbOfImagesPerPage);i++) {
					FilmerPage page = new FilmerPage(printOptions.getLayout());
					page.fill(printPreviewImages.subList(i*nbOfImagesPerPage, Math.min((i+1)*nbOfImagesPerPage, printPreviewImages.size())));
					pages.add(page);
				}
			}
			
			
			// if no image to print -> stop
			
			boolean empty = true;
			// Printing stops if every page is empty, even when some pages exist.
			for (FilmerPage page : this.pages) {
				if (!page.isEmpty()) {
					empty = false;
				}
			}
		
			if( empty ) {
				throw new Exception(Language.translate("No image to print"));
			}
			
			int nbOfPages = pages.size();
			// Allows 5 progress steps per box. For example, 2 pages with a 2x2 layout give
			// 2*4*5=40. In DEFAULT size each page is composed into a single image, so the options
			// layout becomes 1x1 while the pages keep their own layouts, and the maximum is 5 per
			// page.
			int progressMax = nbOfPages * boxes.size() * 5; // 5 steps are considered per image to print
			if (printOptions.getPrinteImageSize() == PrintedImageSize.DEFAULT) {
				printOptions.setLayout( new DicomPrintLayoutInfo(1, 1, printOptions.getLayout().isPortrait())); // Only one window per page
				progressMax = nbOfPages * 5;				
			}
			
			String msg = StringUtilities.formatMessage(Language.translate("Printing {0} film(s)..."), new String[] { nbOfPages + "" });
			progressModel.setMessage(msg);
			progressModel.setMinimum(0);
			progressModel.setMaximum(progressMax);
			
			// Order matters: the temp directory must exist before the config file is written
			// there, dcmpsprt needs both the config file and the DICOM files, and dcmprscu needs
			// the SP_ file that dcmpsprt produces.
			for (currentPageNb = 0; currentPageNb < nbOfPages; currentPageNb++) {
				try {
					tempDir = FileUtilities.createTempDirectory("prt" + currentPageNb);
					
					// Generate a configuration file
					generateConfigurationFile();				
					createDicomFiles();					
					String dcmpsprtCommand = generateDcmpsprtCommand();
					executeDcmpsprtCommand(dcmpsprtCommand);		
					String dcmprtscuCommand = generateDcmprtscuCommand();
					executeDcmprtscuCommand(dcmprtscuCommand);
					
				} finally {
					try {
						if( tempDir != null && thisLorratecApplication.getBooleanProperty("deleteDicomPrintFiles", true)) {
							FileUtilities.deleteDir(tempDir.getAbsolutePath());
							tempDir = null;
						}
							
					} catch (Throwable e) {
						LOGGER.error("DicomPrint.Run: error while deleting '" + tempDir + "'", e);
					}
				}
			}
			
			if (progressModel!=null) {
				progressModel.setMessage(Language.translate("Dicom Print succeeded"));
				DICOM_PRINT_LOGGER .info("Dicom Print succeeded");			
			}
			
		} catch (DicomPrintCancelException e) {
			finishedSuccessfully = false;
			if (progressModel!=null) {
				progressModel.setMessage(Language.translate("Dicom Print canceled"));
				DICOM_PRINT_LOGGER.info("Dicom Print canceled");			
			}
			return;
		} catch (Throwable e) {
			finishedSuccessfully = false;
			// The error dialog is shown only when the reference frame is not a FilmerWindow.
			if (!(referenceFrame instanceof FilmerWindow)) {
				// if the save comes from the filmer, the error will popup anyway.
				
				LorratecDialog.dialog(Language.translate("Dicom Print problem"), 
						Language.translate("Problem while sending the DICOM files to the printer.")+"\n"+
						Language.translate("See logs for more informations."), Language.translate("OK"),
						null, referenceFrame, LorratecDialog.ICON_ERROR);
			}
			DICOM_PRINT_LOGGER.error("Dicom Print: Error while printing", e);
			if (myProcess!=null) {
				myProcess.destroy();
			}
			if (progressModel!=null) {
				progressModel.setMessage(Language.translate("Dicom Print failed"));
			}
			return;
		} finally {
			progressModel.stop();
			// Destroy the dcmprs process
			if (myProcess!=null) {
				myProcess.destroy();
			}
			
			if (callback!=null) {
				callback.onDicomPrintEnded(finishedSuccessfully);
			}
		}
	}

	
	/** Builds and returns the image to be printed for one page. */
	private dicomImage prePrintPage() throws DicomPrintCancelException {
		// The canvas is sized at the options' maximum resolution, and all boxes of the current
		// page are drawn onto this one image.
		Dimension dim = printOptions.getImageMaximumResolution();		
		BufferedImage singleImage = new BufferedImage(dim.width, dim.height, ImageUtilities.SnapshotTarget.DICOM_PRINT.getImageType());
		
		// Fallback density used when no film size is known. Otherwise the density is pixels
		// divided by film inches, so a 4000-pixel width on a 10-inch film gives resX 400.
		float resX = 500; // optimal width in dpi (dots per inch)
		float resY = 500; // optimal height in dpi (dots per inch)

		FilmSize filmSize = DicomPrinterInfo.DEFAULT_FILM_SIZE;

		if( printOptions.getPrinterInfo() != null ) {
			filmSize = printOptions.getPrinterInfo().getFilmSize();
		}
		
		if( filmSize != null ) {
			resX = dim.width / ((float) filmSize.getWidthInInches());
			resY = dim.height / ((float) filmSize.getHeightInInches());
		}
		
		Graphics2D graphics = (Graphics2D) singleImage.getGraphics();
		
		graphics.setClip(0, 0, dim.width, dim.height);
		graphics.setColor(Color.WHITE);
		
		
		// 1mm margin (converted in dpi -> optimal width or height in dpi)
		
		int margin = (int) Math.ceil(resX * 1f / 25.4d);
		
		int strokeWidth = (int)Math.ceil( margin / 4f);
		
		graphics.setStroke(new BasicStroke(strokeWidth));
		
		FilmerPage page = pages.get(currentPageNb);
		List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
		
		// The footer is 20 mm high; at resY 400 that is 314 pixels. If the footer is drawn, it
		// gets a white frame and the image area shrinks by the footer plus half a margin, so the
		// boxes are laid out above it.
		if( printOptions.isPrintText()) {
			// Footer with 20 mm
			int footerHeight = (int) (20 * resY / 25.4d);
	
			Rectangle footerRect = new Rectangle(margin/2, dim.height - footerHeight, dim.width - margin, footerHeight);
	
			String printFooter = thisLorratecApplication.getProperties("dicomPrintFooter", "");
	
			boolean plotted = FilmerWindow.printFooter((Graphics2D) graphics.create(footerRect.x, footerRect.y, footerRect.width, footerRect.height),
					footerRect.getSize(), page, resX / 300.0f, printFooter, "dicomPrintLogo.gif");
			if( plotted ) {
				graphics.drawRect(footerRect.x - strokeWidth/2, footerRect.y - strokeWidth/2, footerRect.width + strokeWidth, footerRect.height);
	
				// Change the size of the image to print
				dim = new Dimension(dim.width, dim.height - footerHeight - margin/2);
			}
		}

		// The header of the first non-empty box is used for the composed DICOM image.
		FilmerImage firstImage = null; // Put the header of the first image in the new image to print

		int i = 0;
		for (DicomPrintLayoutBox box : boxes) { // Each pre-printed window
			setProgressNote(Language.translate("Generating layout")+" "+i++ +"/"+boxes.size());
			FilmerImage previewImage = page.get(box);
			if (previewImage==null) {
				continue;
			}
			// Box bounds come from the page's own layout within the reduced area. Each image is
			// shrunk by one margin and shifted by half a margin, and a white frame one stroke wide
			// is drawn around it.
			Rectangle imageBounds = page.getLayout().getBounds(box, dim);
			
			// Reduce size of each image with margin
			BufferedImage image = previewImage.computeImage(new Dimension(imageBounds.width - margin, imageBounds.height - margin), DEFAULT_FONT_SIZE, printOptions); 
			graphics.drawImage(image, imageBounds.x + margin/2, imageBounds.y + margin/2, imageBounds.width - margin, imageBounds.height - margin, null);
			if (firstImage==null) {
				firstImage = previewImage;
			}
			
			graphics.drawRect(imageBounds.x+margin/2 - strokeWidth/2, imageBounds.y+margin/2 - strokeWidth/2, imageBounds.width - margin + strokeWidth, imageBounds.height - margin + strokeWidth);
		}
				
		// Create DICOM image from the header of the first image : 
		dicomImage prePrintedImage = ImageUtilities.createDicomImage(singleImage, firstImage.getHeader(), ImageUtilities.SnapshotTarget.DICOM_PRINT, false);
		// The composed page does not share the geometry of its source slice, so position,
		// orientation and spacing copied from that header are removed.
		prePrintedImage.getDicomHeader().removeTLV(0x0020_0032); // Image Position (Patient)
		prePrintedImage.getDicomHeader().removeTLV(0x0020_0037); // Image Orientation (Patient)
		prePrintedImage.getDicomHeader().removeTLV(0x0028_0030); // Pixel Spacing
		
		return prePrintedImage;
	}
	
	
	/** Saves the films in DICOM format, without sending them to the printer. */
	public List<dicomImage> saveFilms() throws DicomPrintCancelException {
		List<dicomImage> list = new ArrayList<dicomImage>();
		// Each page is composed into one image by prePrintPage, whatever the size mode. pages must
		// already be set, either by the filmer constructor or by an earlier run().
		printOptions.setLayout(new DicomPrintLayoutInfo(1, 1, printOptions.getLayout().isPortrait())); // Only one window per page
		int nbOfPages = pages.size();
		for (currentPageNb = 0; currentPageNb < nbOfPages; currentPageNb++) {
			dicomImage prePrintPage = prePrintPage();
				
			// Add Modality (TLV 0008,0060): OT (Other)
			prePrintPage.getDicomHeader().addTextTLV(0x0008_0060, "OT");
			
			// Add SOPClassUID (TLV 0008,0016): Secondary Capture Image Storage
			prePrintPage.getDicomHeader().addUidTLV(0x0008_0016, "1.2.840.10008.5.1.4.1.1.7");
			
			// Add Conversion Type (TLV 0008,0064): WSD (Workstation)
			prePrintPage.getDicomHeader().addTextTLV(0x0008_0064, "WSD");
			list.add(prePrintPage);
			
			
			
		}
		
		return list;
	}

	
	/**
	 * In DEFAULT size the composed page is reused for every box of the options layout, which is
	 * 1x1 at this point, so one file is written. Otherwise each box's preview is converted to
	 * DICOM at the maximum resolution.
	 */
	private void createDicomFiles()  throws DicomPrintCancelException{
		dicomImage prePrintPage = null;
		if (printOptions.getPrinteImageSize()==PrintedImageSize.DEFAULT) {
			prePrintPage = prePrintPage();
			incrementProgress(1);
		}
		
		// counter is incremented both in the progress note and at the end of the loop, so the
		// index used in the file name and passed to save() is 1, 3, 5 and so on.
		int counter = 0;
		String name = "toPrint";
		dicomImageNames = new Vector<String>();
		fileNameToDicomImage = new HashMap<String, FilmerImage>();
		List<DicomPrintLayoutBox> boxes = printOptions.getLayout().getBoxes();
		
		for (DicomPrintLayoutBox box : boxes) { // Each pre-printed window
			setProgressNote(Language.translate("Generating Dicom file")+" "+counter++ +"/"+boxes.size());
			dicomImage burnedImage = prePrintPage;
			FilmerImage previewImage = null;
			if (burnedImage==null) {
				previewImage = pages.get(currentPageNb).get(box);
				if (previewImage!=null) {
					burnedImage = previewImage.getDicomPrintImage(printOptions.getImageMaximumResolution(), printOptions);
					Dimension size = burnedImage.getDisplayedDimension();
					// For physical-size printing, a converted image larger than the printer's
					// maximum resolution is only logged, and printing continues.
					if ((printOptions.getPrinteImageSize() == PrintedImageSize.REAL_SIZE || printOptions.getPrinteImageSize() == PrintedImageSize.TRUE_SIZE) && 
							 (size.width > getMaxPrintResolutionWidth() || size.height > getMaxPrintResolutionHeight())) {
						
						LOGGER.error("Dicom Print: Printing in "+printOptions.getPrinteImageSize()+" size, but resolution of the printer is too small. "+
								 "Check in the dicom printer advanced properties. "+
								 "("+size.width+","+size.height+") > ("+getMaxPrintResolutionWidth()+","+getMaxPrintResolutionHeight()+").");
					}
				}
				incrementProgress(1);				
			}

			if (burnedImage!=null) {
				// Only files that save() reports as written are listed for dcmpsprt and added to
				// the path-to-image map.
				File out = new File(tempDir.getAbsolutePath(), name+"_"+util_2.zeroPrepend(counter, 5)+".dcm");
			
			if (burnedImage.getDicomSaver().save(null, out, counter, true, (short)-1, null, null)) {				
					dicomImageNames.add(out.getAbsolutePath());
					fileNameToDicomImage.put(out.getAbsolutePath(), previewImage);
				};
			}

			counter++;
		}
	}

	
	/**
	 * Renders printCfg.cfg from the localCfgPath directory into config.txt in the page's temp
	 * directory. A template error is logged with the template path and rethrown, which fails the
	 * whole print.
	 */
	private void generateConfigurationFile() throws FileTemplateException, DicomPrintCancelException {
		try {
			
			setProgressNote(Language.translate("Generating configuration file"));
			
			// Generate the temporary configuration file
			File configFile = new File(this.tempDir, "config.txt");
			template.generateFromFileToFile(configFile, configurationTemplateFile);
			
			configurationFile = configFile;
			
			incrementProgress(1);
			
		} catch (lorratec.util.FileTemplateException e) {
			LOGGER.error("Error in DicomPrint configuration template File '" + this.configurationTemplateFile.getAbsolutePath() + "'", e);
			throw e;
		}
	}
	
	
	/**
	 * Uses the dcmpsprtCommandLine property when it is set, otherwise a built-in template. The
	 * macOS variant leaves the paths unquoted. Placeholders are resolved by the template through
	 * getPropertyValue and the print options.
	 */
	private String generateDcmpsprtCommand() throws Exception {
		
		setProgressNote(Language.translate("Generating print files"));
		
		String command  = thisLorratecApplication.getProperties("dcmpsprtCommandLine");
		
		if( command.isEmpty() ) {  
		
			if( thisLorratecApplication.isMacOsX() ) {
				
				command = "{$tooldir$}dcmpsprt -v -c {$configfile$} -p {$dicomprinter.printersection$} {$if portrait$}--portrait{$else$}--landscape{$endif$} {$if filmSize$}--filmsize {$filmsize$}{$endif$} {$if minDensity$}--min-density {$minDensity$}{$endif$} {$if maxDensity$}--max-density {$maxDensity$}{$endif$} " +
						"{$if illumination$}--illumination {$illumination$}{$endif$} {$if magnificationType$}--magnification {$magnificationType$}{$endif$} {$if magnificationType$}--img-magnification {$magnificationType$}{$endif$} {$if reflection$}--reflection {$reflection$}{$endif$} " +
						"--layout {$columns$} {$rows$} "+
						(printOptions.getPrinteImageSize()==PrintedImageSize.TRUE_SIZE? "--img-request-size {$imgRequestSize$} ": "") +
						"{$dicomprinter.psprtOptions$} {$foreach file in dicomfiles$} {$file$} {$next$} ";  // Command line parameter for dcmpsprt
			} else {
				
				command = "\"{$tooldir$}dcmpsprt\" -v -c \"{$configfile$}\" -p \"{$dicomprinter.printersection$}\" {$if portrait$}--portrait{$else$}--landscape{$endif$} {$if filmSize$}--filmsize {$filmsize$}{$endif$} {$if minDensity$}--min-density {$minDensity$}{$endif$} {$if maxDensity$}--max-density {$maxDensity$}{$endif$} " +
						"{$if illumination$}--illumination {$illumination$}{$endif$} {$if magnificationType$}--magnification {$magnificationType$}{$endif$} {$if magnificationType$}--img-magnification {$magnificationType$}{$endif$} {$if reflection$}--reflection {$reflection$}{$endif$} " +
						"--layout {$columns$} {$rows$} "+
						(printOptions.getPrinteImageSize()==PrintedImageSize.TRUE_SIZE? "--img-request-size {$imgRequestSize$} ": "") +
						"{$dicomprinter.psprtOptions$} {$foreach file in dicomfiles$}\"{$file$}\" {$next$} ";  // Command line parameter for dcmpsprt
			}
			
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("DicomPrint.generateDcmpsprtCommand : use default command line : "+command);
			}
		} else {
			// A custom command line loses its image request size option unless printing in
			// TRUE_SIZE. Only that exact text, with its trailing space, is removed.
			if (printOptions.getPrinteImageSize()!=PrintedImageSize.TRUE_SIZE) {
				// The image request size is only passed when printing in true size
				command = StringUtils.remove(command, "--img-request-size {$imgRequestSize$} "); 
			} 				
		}
	
		return template.generateFromString(command);

	}
	
	/**
	 * dcmpsprt must leave exactly one file whose name starts with SP_ in the temp directory; zero
	 * or several such files fail the page. The file found is remembered for the dcmprscu command.
	 */
	private void executeDcmpsprtCommand(String command) throws Exception {
		DICOM_PRINT_LOGGER.info(" DicomPrint : " + command);
		launchProcess(command);
		waitResult("dcmpsprt");
		
		// Retrieve the name of the stored print file
		String storedPrintFiles[] = tempDir.list(new FilenameFilter() {
			public boolean accept(File dir, String file) {
				return file.startsWith("SP_");
		}});
		if( storedPrintFiles.length < 1 ) {
			throw new Exception("No stored print file found in" + tempDir);
		} else if( storedPrintFiles.length > 1 ) {
			throw new Exception("More than one stored print file found in" + tempDir);
		}
		
		this.storedPrintFile = new File(this.tempDir, storedPrintFiles[0]);
		
		incrementProgress(1);
		
	}

	/**
	 * Uses the dcmprscuCommandLine property or a built-in template that sends the stored print
	 * file with the requested number of copies.
	 */
	private String generateDcmprtscuCommand() throws Exception {
		
		setProgressNote(Language.translate("Print"));

		String  command = thisLorratecApplication.getProperties("dcmprscuCommandLine");
		
		if( command.isEmpty() ) {
			if( thisLorratecApplication.isMacOsX() ) {
				command = "{$tooldir$}dcmprscu -v -c {$configfile$} -p {$dicomprinter.printersection$} --copies {$copies$} {$dicomprinter.prscuOptions$} {$storedprintfile$}";
			} else {
				command = "\"{$tooldir$}dcmprscu\" -v -c \"{$configfile$}\" -p \"{$dicomprinter.printersection$}\" --copies {$copies$} {$dicomprinter.prscuOptions$} \"{$storedprintfile$}\"";
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("DicomPrint.printTheStoredPrintFile : use default command line : "+command);
			}
		}
		
		return template.generateFromString(command);		
	}
	
	private void executeDcmprtscuCommand(String command) throws Exception {
		DICOM_PRINT_LOGGER.info(" DicomPrint : " + command);
		launchProcess(command);
		waitResult("dcmprtscu");
		
		incrementProgress(1);
	}	
	
	
	   
	/**
	 * Collects the tool's output through a reader thread. Lines that start with "E: ", "F: " or
	 * "error:", or that contain "printer communication failed", count as errors. A nonzero exit
	 * code or any error line logs the full output and throws.
	 */
	private void waitResult(String command) throws Exception {    
		
		try {
			final StringBuffer output = new StringBuffer();
			final StringBuilder errors = new StringBuilder();
			
			ProcessOutputStreamReader reader = new ProcessOutputStreamReader(command, myProcess, false);
			reader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
	
				public void onNewLine(ProcessOutputStreamReader reader, String line) {			
					output.append(line).append(FileUtilities.lineSeparator);					
					// Lines reporting an error or a fatal problem
					if( line.startsWith("E: ") || line.startsWith("F: ") || line.startsWith("error:") || line.contains("printer communication failed") ) {
						errors.append(line).append(FileUtilities.lineSeparator);

					}
				}
				
			});
			reader.start();
			
			myProcess.waitFor();
			// Joining the reader after the process ends makes sure every output line has been
			// collected before the exit code and error lines are checked.
			reader.join();
			
			String string = output.toString();
			if( myProcess.exitValue() != 0 ) {
				DICOM_PRINT_LOGGER.error("DicomPrint "+command+":" + string);				
				throw new Exception("Impossible to send...");
			}
			
			if( errors.length() != 0 ) {
				DICOM_PRINT_LOGGER.error("DicomPrint "+command+" reported:" + string);
				
				throw new Exception("Impossible to send...");			
			}
			
		} finally {
			// The process is destroyed and the field cleared even when the wait fails, so run()
			// does not destroy a finished process again.
			try {
				myProcess.destroy();
			} catch (Throwable e) {
				LOGGER.error("Problem while destroying", e);
			}
			myProcess = null;			
		}		
	}

	public String getCategory() {
		return "dicomprint";
	}
	
	/**
	 * The template engine passes a path of integer codes and the current position in it; once the
	 * position passes the end of the path, this object itself is returned. Code 733 continues at
	 * the next position through the file-name list, 735 advances into the printer info while 764
	 * passes the same position, and any code not listed falls through to the print options.
	 */
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
	
		// Recursion end
		if (position >= propertyDescription.length) {
			return this;
		}
	
		switch (propertyDescription[position]) {
		case 732:
			return this.configurationFile.getAbsolutePath();
		case 733:
			return (new VectorPropertiesAdapter<String>(this.dicomImageNames)).getPropertyValue(propertyDescription, position + 1);
		case 734:
			return this.storedPrintFile.getAbsolutePath();
		case 735:
			return this.printerInfo.getPropertyValue(propertyDescription, position + 1);
		case 764:
			return this.printerInfo.getPropertyValue(propertyDescription, position);
		case 730:
			return tempDir.getAbsolutePath();
		case 731:
				return thisLorratecApplication.getProperties("localToolPath") + File.separator; 

		case 769:
			return this.getImageMaximumResolution();
		case 775:
			return this.computeImageRequestSize();			
			
		}
	
		// In case this is a "pass-through" node list, 
		// we pass the query to the underlying objects,
		// starting with the same propertyDescription and position params
		return this.printOptions.getPropertyValue(propertyDescription, position);
	
	}	
	
	/**
	 * Image width equals columns times the horizontal pixel spacing; for example, 512 columns at
	 * 0.5 spacing give 256. TRUE_SIZE forces one image per page, so the map holds one entry. A
	 * missing tag shows a dialog and throws.
	 */
	private double computeImageRequestSize() {
		try {
			dicomHeader header = fileNameToDicomImage.values().toArray(new FilmerImage[0])[0].getHeader();	
			Double columns = Double.valueOf(header.getTLV(0x0028_0011).getValueAsString()); // Columns
			Double pixelSpacing = header.getPixelSpacing(0).getX();			
			return columns * pixelSpacing;
		} catch (Exception e) {			
			LorratecDialog.dialog(Language.translate("Dicom Print problem"), 
					Language.translate("Some informations are missing in DICOM image ('columns' or 'pixelSpacing'), the software cannot print in true size."),
					Language.translate("OK"),
					null, referenceFrame, LorratecDialog.ICON_ERROR);
			
			throw new IllegalStateException("Some information are missing in DICOM image, the software can not print any measurements without error", e);
		}
	}	
	
	
	/**
	 * Progress accumulates across all pages. Cancellation is checked after the new value is shown.
	 */
	private void incrementProgress(int value) throws DicomPrintCancelException {
		currentProgress += value;
    	progressModel.setValue(currentProgress);
    	
    	if (progressModel.isCanceled()) {
    		throw new DicomPrintCancelException();
    	}    	
	}
	
	


	/**
	 * With currentPageNb 0, the note "Print" becomes "Page 1 : Print". Cancellation is checked
	 * after the message is set.
	 */
	private void setProgressNote(String note) throws DicomPrintCancelException{
		String message;
		if (currentPageNb>=0) {
			message = Language.translate("Page")+" "+(currentPageNb+1)+" : "+note;
		} else {
			message = note;
		}
		progressModel.setMessage(message);
		
    	if (progressModel.isCanceled()) {
    		throw new DicomPrintCancelException();
    	}    
	}


	/**
	 * Returns "width\height" with the smaller side as width in portrait and the larger in
	 * landscape. For example, a 3000x4000 printer in landscape gives "4000\3000".
	 */
	private String getImageMaximumResolution() {
	
		int maxPrintResolutionWidth = getMaxPrintResolutionWidth();
		int maxPrintResolutionHeight = getMaxPrintResolutionHeight();
		
		boolean isPortrait = printOptions.isLayoutPortrait();
		int maxFilmWidth = isPortrait? Math.min(maxPrintResolutionHeight, maxPrintResolutionWidth) : Math.max(maxPrintResolutionHeight, maxPrintResolutionWidth);
		int maxFilmHeight = isPortrait? Math.max(maxPrintResolutionHeight, maxPrintResolutionWidth) : Math.min(maxPrintResolutionHeight, maxPrintResolutionWidth);
		return maxFilmWidth + "\\" + maxFilmHeight;
	}


	/**
	 * A printer value of -1 means no limit is configured, and 8192 is used instead.
	 */
	private int getMaxPrintResolutionHeight() {
		int maxPrintResolutionHeight = printerInfo.getMaxPrintResolutionHeight();
		if( maxPrintResolutionHeight == -1 ) {
			maxPrintResolutionHeight = 8192;
		}
		return maxPrintResolutionHeight;
	}


	/**
	 * Same -1 fallback to 8192 as for the height.
	 */
	private int getMaxPrintResolutionWidth() {
		int maxPrintResolutionWidth = printerInfo.getMaxPrintResolutionWidth();
		if( maxPrintResolutionWidth == -1 ) {
			maxPrintResolutionWidth = 8192;
		}
		return maxPrintResolutionWidth;
	}
	
	
	/**
	 * On macOS the command runs with the environment from DicomUtilities. A launch failure is only
	 * logged here.
	 */
	private void launchProcess(String command) {
		try {
			if (thisLorratecApplication.isMacOsX()) {
				myProcess = Runtime.getRuntime().exec(command , DicomUtilities.getMacEnvironment()); 
			} else {		
				myProcess = Runtime.getRuntime().exec(command);
			}
		} catch (Throwable e) {
			LOGGER.error("Problem while launching process", e);
		}
	}
	

	/**
	 * Must be set before print() for the end notification to be delivered.
	 */
	public void setCallback( DicomPringEndedCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Called once, from run()'s finally block, after success, cancellation or failure.
	 */
	public interface DicomPringEndedCallback {
		void onDicomPrintEnded(boolean isFinisedSuccessfully);
	}

	
}
