package telvetro.entity.tmpTool.printtool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IExportable;
import lorratec.entity.tmpTool.IPrintable;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmpTool.Session;
import lorratec.entity.tmpTool.SessionPrintFormat;
import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.sun.PageableDoc;
import lorratec.util.FileTemplateException;
import lorratec.util.LayoutParsingException;
import lorratec.util.Print;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.ThreadSynchronisationQueue;
import lorratec.util.Unit;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class PrintSession  extends Thread implements IProperties, PrintJobListener, IPrintable {
	private Session toolSession;
	private ThreadSynchronisationQueue threadQueue=null;
	private	PrintLayout layout;
	private DocPrintJob printJob;
	private Book  printBook;
	private boolean isSucceeded = false;
	private String errorMessage = "";
	private int    resolution=-1;
	
	private Vector printAdapters = new Vector();
	private int status= STATUS_INITIAL;
	public final static int STATUS_INITIAL=0;
	public final static int STATUS_STARTED=1;
	public final static int STATUS_PRINTING=2;
	private final static int STATUS_DONE=3;
	
	public static String getStatusString(int status) {
		switch(status){
		case STATUS_INITIAL: return "Initial";
		case STATUS_STARTED: return "Started";
		case STATUS_PRINTING: return "Printing";
		case STATUS_DONE: return "Done";
		}
		return "???????";
	}
	
	public String getStatusString(){
		return PrintSession.getStatusString(getStatus());
	}
	private Vector listeners=new Vector();

	
	public PrintSession(Session toolsession, ThreadSynchronisationQueue threadQueue) {
		this(toolsession);
		this.threadQueue=threadQueue;
	}
	private PrintSession(Session toolsession) {
		super("PrintTool session "+toolsession.getId());
		this.toolSession= toolsession;
	}
	private String getLayoutName(){
		return toolSession.getLayoutName();
	}
	public  Session getSession() {
		return toolSession;
	}
	private int getTotalPageCount() {return printBook.getNumberOfPages();}
	 
	private void loadLayout() throws LayoutParsingException{
		layout=PrintLayout.getLayout(this, getLayoutName());
	}
	private IProperties getDoctor()  {return toolSession.getDoctor();}
	private Vector getDocuments()  {return toolSession.getDocuments();}
	private String getThreadId() {return toolSession.getId();}
	public int getStatus(){return status;};

	@Override
	public String toString() {
		return "CD Session "+getThreadId()+"-"+getLayoutName();
	}

	/**
	 * @param relativePathname: a pathname relative to the layout files
	 * @return the absolute file built by the layout
	 */
	private File buildLayoutAbsolutePath(String relativePathname){
		return layout.buildLayoutAbsolutePath(relativePathname);
		
	}

	/**
	 * A position past the end of the description returns this object; codes 128 and 506 give the
	 * category and total page count, and all other codes go to the tool session.
	 */
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		if(position>=propertyDescription.length){ 
			return this;
		}
		switch (propertyDescription[position]) {
		case  128 : return getCategory();
		case  506:   return Integer.toString(this.getTotalPageCount());
		default:
			return toolSession.getPropertyValue(propertyDescription, position);
		}
	}
	
	public String getCategory() {
	return "session";
	}
	/**
	 * A session has no sub elements, so an empty vector is returned
	 */
	public Vector getSubElements() {
	return new Vector(); // there is no sub element
	}
	/**
	 * Each outcome is reported exactly once, onSessionEnded runs only if the job succeeded, and
	 * the finally block always sets STATUS_DONE and drops its references, so the session cannot be
	 * run again.
	 */
	private void perform() {
		try {
			try {
				onSessionStarted();
				onStatusChanged(STATUS_STARTED);
				loadLayout();
				print();
			} catch (LayoutParsingException e) {
				onSessionFailed(e);
			} catch (SessionProgressModel.SessionCanceledException e) {
				onSessionCanceled(e);
			} catch (Throwable e) {
				onSessionFailed(e);
			} 
			// isSucceeded is set by the print job callbacks or by the nothing-to-print paths.
			if(isSucceeded){
				onSessionEnded();
			}
		} catch (Exception e) {
			this.warn(e.toString());
		} finally{
			onStatusChanged(STATUS_DONE);
			toolSession=null;
			listeners.clear();
			printAdapters.clear();
			printBook=null;
			printJob=null;
		}									
	}
	// Call back broadcasting to the listeners
	private  synchronized void onSessionStarted(){
		for(int i=0;i< listeners.size();i++){
			((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionStarted(this);
		}
		toolSession.onSessionStarted();
	}
	private synchronized void onSessionEnded(){
		for(int i=0;i<listeners.size();i++) {
			((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionSucceeded(this);
		}
		toolSession.onSessionEnded();
	}
	private synchronized void onSessionFailed(Throwable e){
		System_Out_Display.addSaveError(e, "PrintSession.onSessionFailed: exception \n\t" + e.toString());
		String message = e.getMessage();
		for(int i=0;i<listeners.size();i++){
			((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionFailed(this, message);
		}
		toolSession.onSessionFailed(message);
		isSucceeded=false;
	}
	private synchronized void onSessionCanceled(Throwable e){
		System_Out_Display.addSaveError(e, "PrintSession.onSessionFailed: exception \n\t" + e.toString());
		String message = e.getMessage();
		for(int i=0;i<listeners.size();i++){
			((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionCanceled(this);
		}
		toolSession.onSessionFailed(message);
		isSucceeded=false;
	}
	private synchronized void warn(String warning){
		for(int i=0;i<listeners.size();i++) {
			((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionWarning(this, warning);
		}
		toolSession.warn(warning);
	}
	/**
	 * @param newStatus : one of STATUS_*
	 */
	private synchronized void onStatusChanged(int newStatus){
		status= newStatus;
		toolSession.onStatusChanged(PrintSession.getStatusString(newStatus));
	    for(int i=0;i<listeners.size();i++){
	    	((IPrintSessionStatusListener)listeners.elementAt(i)).onSessionStatusChanged(this, status);
	    }
	}
	
/**
 * Registers a listener notified of each status change of this session
 * @param listener 
 */
	public synchronized  void registerListener(IPrintSessionStatusListener listener){
		listeners.addElement(listener);
	}

	public void run() {
		thisLorratecApplication.setThreadPriority(5);
		perform();
		
	}

	private void print() throws PublisherException, PrinterException {
		
	
		
		if(toolSession.mustBeAnonymized()){
			toolSession.anonymize();
		}
		PropertiesObjects context=new PropertiesObjects();
		context.put(getCategory(), this);
		context.put("", this);
		context.put("doctor", getDoctor());
		
		try {
			int pageNb = 0;    
			
			PrintRequestAttributeSet attributes;
			Doc doc;
			
			
		try {
			if(threadQueue!=null){
				threadQueue.addAndWaitIfNeeded();
			}
			this.onStatusChanged(STATUS_PRINTING);
			this.toolSession.getProgressModel().setMaximum(100); 

			// add this to the document list
			Vector docs= new Vector();
			// The session itself comes first, so its summary page (page 0 of its own print) comes
			// before the documents.
			docs.addElement(this);// first the session
			docs.addAll(getDocuments());// then the documents
			
			//build a flatten list of the Printable elements of this session (it may contain lists)
			Vector printableDocuments=getAllPrintableObjects(docs);

			printBook = new Book();


			// Create the print attribute set for printJob and pageformat (attributes).
			attributes = new HashPrintRequestAttributeSet();
			String paperSize = layout.getPaperSize();
			MediaSizeName mediaSizeName = null;
			// Sizes other than the three common names are looked up by reflection as a
			// MediaSizeName field name; any lookup failure leaves the value null.
			if (paperSize.equalsIgnoreCase("ISO_A4")) {
				mediaSizeName = MediaSizeName.ISO_A4;
			} else if (paperSize.equalsIgnoreCase("NA_LETTER")) {
				mediaSizeName = MediaSizeName.NA_LETTER;
			} else if (paperSize.equalsIgnoreCase("NA_LEGAL")) {
				mediaSizeName = MediaSizeName.NA_LEGAL;
			} else
				try {
					mediaSizeName = (MediaSizeName) MediaSizeName.class.getField(paperSize).get(MediaSizeName.class); 
				} catch (ClassCastException e) {
				} catch (IllegalAccessException e) {
				} catch (SecurityException e) {
				} catch (java.lang.NoSuchFieldException e) {
				};

				if (mediaSizeName == null) 
					throw new PublisherException("Unknown paper size in layout "+layout.getName());

				MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);
				attributes.add(mediaSizeName);

				// find the printers capable to print.
				DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
				PrintService printService = null;
				PrintService printServices[] = PrintServiceLookup.lookupPrintServices(flavor, null);
				// An empty printer name selects the first service found, otherwise the name must
				// match case-insensitively.
				if (!layout.getPrinterName().equals("")) {
					for (int i = 0; i < printServices.length && printService == null; i++) 
						if (printServices[i].getName().equalsIgnoreCase(layout.getPrinterName())) {
							printService = printServices[i];
							System_Out_Display.addSaveMsg("Selected printer : "+ printService.getName());
						}
				} else if (printServices.length != 0) {
					printService = printServices[0];
					System_Out_Display.addSaveMsg("Selected default printer : "+ printService.getName());
				}
				if (printService == null) {
					if(!layout.getPrinterName().equals("")) {
						for(int i=0;i<printServices.length && printService==null;i++)
							System_Out_Display.addSaveMsg("Available printer : "+printServices[i].getName());
						throw new PublisherException("Invalid printer name '"+layout.getPrinterName()+"' in layout " +layout.getName()+".");
					} else throw new PublisherException("No print service found");
				}
				
				printJob = printService.createPrintJob();

				// get the printable areas supported by the printer
				MediaPrintableArea[] mediaPrintableAreasTab = 
					(MediaPrintableArea[])
						printService.getSupportedAttributeValues (
							MediaPrintableArea.class,
							flavor,
							attributes);
				// The first supported printable area is read here but is not used afterwards.
				MediaPrintableArea defaultMediaPrintableArea = mediaPrintableAreasTab[0];


				attributes.add(new Copies(this.toolSession.getNbCopies())); 	// set the number of copies
				// set the job name and the requesting user
				attributes.add(new JobName(getThreadId(),null));
				attributes.add(new RequestingUserName(thisLorratecApplication.getName(),null));
				// A chromaticity of 0 means color and any other value means monochrome; a sides
				// value of 1 means duplex, otherwise pages are one-sided.
				attributes.add(layout.getChromaticity()==0 ?  Chromaticity.COLOR : Chromaticity.MONOCHROME); 
				attributes.add(layout.getSides() == 1 ? Sides.DUPLEX: Sides.ONE_SIDED );
				Vector pageFormats = new Vector();
				Vector printAreas = new Vector();
				Vector layoutElts = new Vector();
				Vector documentsToPrint = new Vector();

				for(int i=0;i<printableDocuments.size();i++){
					IPrintable object =(IPrintable) printableDocuments.elementAt(i);
					PrintLayout.ElementLayout eltLayout = layout.FindElementLayout(object);
					if(eltLayout==null){
						throw new PublisherException("No layout element found for "+object);
					}
					if(!eltLayout.getIgnoreElement()) {
						documentsToPrint.addElement(object);

						//create the printer paper format for each element
						PageFormat pageFormat = new PageFormat();
						Paper paper = pageFormat.getPaper();

						// build and set the pageFormat of the document part
						// set the orientation of the pageFormat
						pageFormat.setOrientation(eltLayout.getOrientation()==1? PageFormat.LANDSCAPE: PageFormat.PORTRAIT);
						// build the paper size of the pageFormat, in points
						paper.setSize(mediaSize.getX(MediaSize.INCH)* 72.0f , mediaSize.getY(MediaSize.INCH) *72f );
						// build the imageable area of the pageFormat from the margins
						paper.setImageableArea(
								Unit.mmToInch(eltLayout.getLeftMargin()) * 72.0,
								Unit.mmToInch(eltLayout.getTopMargin()) * 72.0,
								paper.getWidth() -  Unit.mmToInch(eltLayout.getLeftMargin()) * 72.0 - Unit.mmToInch(eltLayout.getRightMargin()) * 72.0, 
								paper.getHeight() -  Unit.mmToInch(eltLayout.getTopMargin()) * 72.0 - Unit.mmToInch(eltLayout.getBottomMargin()) * 72.0
						);
						pageFormat.setPaper(paper);
						
						int height= (int) pageFormat.getImageableHeight();
						int width= (int) pageFormat.getImageableWidth();
						// Header and footer heights are subtracted from the points height as they
						// are stored, without converting them from millimetres.
						if(eltLayout.getHeaderFile()!=null) {
							height -=eltLayout.getHeaderHeight() ;
						}
						if(eltLayout.getFooterFile()!=null) {
							height -=eltLayout.getFooterHeight() ;
						}
						//create an initial printArea
						Dimension printDimension= new Dimension(width, height);
						// The resolution is reset to 100 for every element, so after the loop it
						// holds only the value of the last element that is not ignored.
						resolution=100;
						if (layout.isAutoResolution()){
							// allows the element to choose automatically its resolution according the print area
							int optimalResolution= object.getOptimalResolution(printDimension, eltLayout.getExportFormat());
							if(optimalResolution>=0){
								// Optimal resolutions below 100 are raised to 100; a negative
								// value means the element has no preference.
								resolution=Math.max(optimalResolution, 100); // automatically setup the resolution at 100 or more
							}  
						} 
						
						layoutElts.addElement(eltLayout);
						pageFormats.addElement(pageFormat);
						printAreas.addElement(printDimension);
					}
				}

				// With nothing to print the session is marked done and successful without choosing
				// a resolution or creating a print job.
				if(documentsToPrint.isEmpty()) {
					System_Out_Display.addSaveError("Nothing to print for "+toolSession.getId());
					this.toolSession.getProgressModel().setValue(100);
					isSucceeded=true;
					status=STATUS_DONE;
					return;
				}
				
				// select final resolution
				if(resolution<0){
					resolution=layout.getResolution(); 
				} else  resolution= Math.min(resolution, layout.getResolution());
			
				
				PrinterResolution  printerResolution = new PrinterResolution(resolution, resolution, PrinterResolution.DPI);
				if(printerResolution==null){
					throw new PublisherException("No printer resolution available in the printer "+ printService.getName()+".");
				}
				//ensure that the maximum resolution of the printer is never overtaken
				PrinterResolution maxResolution=getPrintServiceMaximumResolution(printService);
				// If the requested resolution is at or above the printer maximum, the printer
				// maximum is used instead.
				if(maxResolution.lessThanOrEquals(printerResolution)){
					printerResolution=maxResolution;
				}
				
				if(printerResolution.getCrossFeedResolution(PrinterResolution.DPI) !=
					printerResolution.getFeedResolution(PrinterResolution.DPI)){
					System_Out_Display.addSaveError("Asymmetric printer resolution="+printerResolution);
				}
				// The cross-feed value becomes the single resolution used for both axes when pages
				// are scaled.
				resolution=printerResolution.getCrossFeedResolution(PrinterResolution.DPI);
				attributes.add(printerResolution);
				System_Out_Display.addSaveMsg("Print Resolution "+printerResolution);
				for(int i=0;i<documentsToPrint.size();i++){
					IPrintable object =(IPrintable) documentsToPrint.elementAt(i);
					PrintLayout.ElementLayout eltLayout = (PrintLayout.ElementLayout) layoutElts.elementAt(i);
					PageFormat pageFormat = (PageFormat) pageFormats.elementAt(i);
					Dimension printDimension =(Dimension) printAreas.elementAt(i);
					PropertiesObjects objectContext= new PropertiesObjects(context);
					objectContext.put(object.getCategory(), object);
					objectContext.put("", object);
					
					// Page counts are computed at 72 DPI over the imageable area, minus the header
					// and footer heights.
					int pageCount= object.getPrintedPagesCount(printDimension,72,eltLayout.getExportFormat());
					PrintAdapter adapter= new PrintAdapter(object, eltLayout, objectContext ,pageNb, pageCount);
					printAdapters.addElement(adapter);
			    	// Elements with zero pages get an adapter, which stays visible through
			    	// PrintedDocs, but they add nothing to the Book.
			    	if(pageCount>0) {printBook.append(adapter, pageFormat, pageCount);}
					// pageNb is the running start page of the next adapter, so adapters number
					// their pages one after another across the whole session.
					pageNb+=pageCount;
				}
				
				// create the doc to print.
				doc = new PageableDoc(printBook);

				// listen to the events of the print job
				printJob.addPrintJobListener(this);
				
			} finally {
				// The queue slot is released once the job is prepared, before printing and
				// waiting, so other sessions can prepare their own jobs meanwhile.
				if(threadQueue != null){
					threadQueue.remove();
				}
			}
				
				// print the job
			if(pageNb>0) { // only print when the book is really necessary
				printJob.print(doc, attributes);
			} else { // no page to print: done, as when there is no document to print
				isSucceeded=true;
				status=STATUS_DONE;
			}
			// wait in this thread until the end of the printing
			 
			WaitForEndOfPrinting();
			printJob.removePrintJobListener(this);
		} catch (PrintException e) {
			System_Out_Display.addSaveError(e,"PrintException");
			throw new PublisherException(e);
		} catch (PropertiesException e) {
				throw new PrinterException(e.getMessage());
		} catch(InterruptedException e){
				throw new PrinterException(e.getMessage());
		} finally{
			printBook=null;
			layout=null;
		}
		
	}
	/**
	 * @param printService
	 * @return the highest resolution supported by the print service, or 300 DPI if none is reported
	 */
	private static PrinterResolution getPrintServiceMaximumResolution(
			PrintService printService) {
		// With no supported resolutions reported, 300x300 DPI is used; otherwise the loop keeps
		// the largest resolution according to lessThanOrEquals.
		PrinterResolution[] printerResolutions = (PrinterResolution[]) printService.getSupportedAttributeValues(
				PrinterResolution.class, null, null);
		if(printerResolutions==null){
			return new PrinterResolution(300, 300, PrinterResolution.DPI);
		}
		PrinterResolution printerResolution=null;
		for(PrinterResolution res : printerResolutions){
			if(printerResolution==null) {
				printerResolution=res; 
				continue;
			}
			if (printerResolution.lessThanOrEquals(res)) {
				printerResolution= res;
			}
		}
		return printerResolution;
	}
	/**
	 * @param objects
	 * @return the printable objects of the list and, recursively, of their sub elements
	 */
	private static Vector getAllPrintableObjects(List objects) {
		Vector result=new Vector();
		for(int i=0;i<objects.size();i++){
			Object object=objects.get(i);
			if(object instanceof IPrintable){
				result.addElement(object);
			}

			if(object instanceof IExportable){
				IExportable obj= (IExportable)object;
				List subObjects= obj.getSubElements();
				Vector printableGroup =	getAllPrintableObjects( subObjects);
				result.addAll(printableGroup);
			}
		}
		return result;
	}
	/**
	 * Adapts an IPrintable object to a Printable of the Book
	 *
	 */
	private class PrintAdapter implements Printable , IProperties {
		private IPrintable object ;
		private PrintLayout.ElementLayout layoutElt;
		private PropertiesObjects objectContext;
		private boolean isFirstPage=true;
		private int currentPageIndex=-1;
		private int firstPageNb=-1;
		private int pageCount=0;
		
		PrintAdapter(IPrintable object, PrintLayout.ElementLayout layoutElt,  PropertiesObjects context,int startPage, int pageCount) {
			this.object = object;
			this.layoutElt = layoutElt;
			this.objectContext = context;
			this.pageCount=pageCount;
			this.firstPageNb=startPage;
		}
		/**
		 * 
		 * @param g : the graphics context
		 * @param pageFormat : the page format given by Book for this page
		 * @param pageIndex : the page index asked by the Job to the Doc object (warning: it is not restricted to the current document)
		 */
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
			PropertiesObjects context= new PropertiesObjects(this.objectContext);
			context.put("Page", pageIndex+1);
			context.put("PrintedDocs", printAdapters);
			context.put("copyrightyear",Calendar.getInstance().get(Calendar.YEAR));
			System_Out_Display.addMsg("Print page "+pageIndex+ " of session "+ getThreadId()+ " for object "+object );
			try {
				int thisPageNumber=pageIndex-firstPageNb;
				
				// thisPageNumber is relative to this adapter's first page, so with firstPageNb=3 a
				// pageIndex of 4 gives page 1 of this document.
				boolean isFirstCallToPrint= currentPageIndex!= thisPageNumber;
				
				// The Book asks each page twice: the first call only draws frames and starts the
				// export, the second call prints the real content.
				boolean printDocuments= !isFirstCallToPrint; // the same page is asked twice, the content is printed on the second call
				
				currentPageIndex=thisPageNumber;
				
				int xPos = (int)pageFormat.getImageableX();
				int yPos = (int)pageFormat.getImageableY();
				int width = (int)pageFormat.getImageableWidth();
				int height = (int)pageFormat.getImageableHeight();
																	// Compute real exportable area
				int headerHeight = (int)(Unit.mmToInch(this.layoutElt.getHeaderHeight()) * 72.0);
				int footerHeight = (int)(Unit.mmToInch(this.layoutElt.getFooterHeight()) * 72.0);
				int contentHeight= height - headerHeight - footerHeight;
				Graphics2D g2 =(Graphics2D) g;

				//translate page content depending on orientation and printer resolution
				// Obtain the maximum resolution (DPI)
				PrinterResolution maximumResolution = PrintSession.getPrintServiceMaximumResolution(printJob.getPrintService());
				double maxResolution = Math.min(600.0, maximumResolution.getCrossFeedResolution(PrinterResolution.DPI));
				System_Out_Display.addSaveMsg("PrintSession: computed max resolution :"+ maxResolution);
				 // a property may override the max resolution
				try{
					maxResolution= thisLorratecApplication.getIntProperty("printerMaxResolution");
					System_Out_Display.addSaveMsg("PrintSession: use max resolution :"+ maxResolution);
				} catch( LorratecProperties.PropertyNumberFormatException e){
				} catch (LorratecProperties.NoSuchPropertyException e) {
				}

				// Both factors are maxResolution/resolution; with maxResolution 600 and resolution
				// 150 the drawing is scaled by 4.
				double xCorrectionFactor = maxResolution / resolution;
				double yCorrectionFactor = maxResolution / resolution;
				// In landscape the scaled content is shifted horizontally by width*(1-factor) so
				// that it stays on the page after scaling.
				if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
					g2.translate(pageFormat.getWidth() * (1-xCorrectionFactor), 0);
				}
				g2.scale(xCorrectionFactor, yCorrectionFactor);

	

				// translate and clip the printer paper area
				g.translate(xPos, yPos);
				g2.setClip(-1, -1, width + 1, height + 1);

				// draw a cross upon the pageFormat printable area DEBUG to check the printable area

				if(layout.getPrintBorders() || ! printDocuments){
					drawFrame(g2, Color.red, 0, 0, width, height);
				}
				//Notify the first page and the first call to print 
				if(isFirstPage && isFirstCallToPrint){
					object.startOfExport();
				}
				
				// printHeader
 				if (layoutElt.getHeaderFile()!=null) {
 					Dimension headerDimension= new Dimension(width, headerHeight);
					if(printDocuments){
						this.printHeader(g, headerDimension, layoutElt.getHeaderFile() , pageIndex, context);
					}
					// DEBUG to check the printable area
					if(layout.getPrintBorders()|| ! printDocuments) {drawFrame(g2, Color.green, 0, 0, headerDimension.width, headerDimension.height);}
				}
				// The content area starts below the header; the footer is drawn at header+content
				// height, and afterwards the translation goes back to the content origin.
				g.translate(0, headerHeight);

				g.translate(0, contentHeight);
				// print the footer
				if (layoutElt.getFooterFile()!=null){
					Dimension footerDimension = new Dimension(width, footerHeight);
					if(printDocuments){
						this.printHeader(g, footerDimension, layoutElt.getFooterFile() , pageIndex, context);
					}
					// DEBUG to check the printable area
					if(layout.getPrintBorders()|| ! printDocuments) {drawFrame(g2, Color.green, 0, 0, footerDimension.width, footerDimension.height);}
				}
				g.translate(0, -contentHeight);
				
				ExportFormat exportFormat= layoutElt.getExportFormat();
				
				// Rescale the graphics context to match the resolution
				double factor=(72.0) / resolution;
				
				g2.scale(factor, factor);	
			
				// The content size is converted from points to pixels at that resolution, so 480
				// points at 0.48 gives 1000 pixels.
				Dimension pageContentDimension= new Dimension((int)(width/factor), (int)(contentHeight/factor));
				
				// DEBUG to check the printable area
				if(layout.getPrintBorders() || ! printDocuments) {
					drawFrame(g2, Color.blue, 1, 1, pageContentDimension.width - 2 , pageContentDimension.height -2);
				}
				int rc=0;
				if(printDocuments){
					rc= object.print(g, pageContentDimension, resolution,  currentPageIndex, exportFormat,context);
				}	

				// This scale and translate undo the content transform so the magenta frame is
				// drawn in paper coordinates again.
				g2.scale(1/factor,1/factor);
				g2.translate(0,-headerHeight);
				g2.setClip(-1, -1, width + 2, height + 2);
				g2.drawRect(0,0,0,0);
				// DEBUG to check the printable area
				if(layout.getPrintBorders() || ! printDocuments) {
					g.setColor(Color.magenta);
					g.drawRect(-1, -1, width +2, height +2);
				}
				//Notify the end of the export 
				if(rc==1 && !isFirstCallToPrint){
					object.endOfExport();
				}
				if(rc==1){
					System_Out_Display.addMsg("Print page "+pageIndex+ ": no such page" );
				} else System_Out_Display.addMsg("Print page "+pageIndex+ ": page printed" );
				
				// Progress is the percentage of the total page count; page index 4 of 10 gives 50.
				PrintSession.this.toolSession.getProgressModel().setValue(100*(pageIndex+1)/getTotalPageCount());
				// Object return code 1 means the object has no such page; any other value is
				// treated as a printed page.
				return rc==1 ? Printable.NO_SUCH_PAGE : Printable.PAGE_EXISTS;
			
			} catch (PropertiesException e) {
				throw new PrinterException(e.getMessage());
			} catch (PublisherException e) {
				throw new PrinterException(e.getMessage());
			} catch (FileTemplateException e) {
				throw new PrinterException(e.getMessage());
			} finally {
				isFirstPage=false;
			}
		}
		private void drawFrame(Graphics2D g2, Color color, int x, int y, int width,int height) {
			g2.setColor(color);
			g2.drawRect(x, y, width, height); 
			g2.drawLine(x, y, x + width, y + height);
			g2.drawLine(x + width, x, y , y + height);
		}

		/**
		 * print in the head/foot of the page the file 
		 * @param g: the graphic context 
		 * @param boundary : the dimension of the printable area  
		 * @param htmlTemplate: the template file to print
		 */
		public void printHeader(Graphics g, Dimension boundary, File htmlTemplate, int pageIndex, PropertiesObjects context) throws FileTemplateException, PropertiesException{
			Print.printHtmlTemplate(g, boundary,buildLayoutAbsolutePath(htmlTemplate.getPath()), context);
		}
		public String getCategory() {
	
				return "PrintedDoc";
		}
		public Object getPropertyValue(int[] propertyDescription, int position)
				throws PropertiesException {
			if(position>=propertyDescription.length){ 
				return this;
			}
			switch (propertyDescription[position]) {
			// Page numbers shown to the template are one-based, so firstPageNb 0 is shown as 1.
			case  505 : return Integer.toString(firstPageNb+1);
			case  506:   return Integer.toString(pageCount);
			default:
				return object.getPropertyValue(propertyDescription, position);
			}
		}
		

	}
	// PrintJobListener implementation
	public synchronized void printDataTransferCompleted(PrintJobEvent event) {
		// do nothing
	}

	public synchronized void printJobCanceled(PrintJobEvent event) {
		isSucceeded = false;
		errorMessage = "Print Job canceled";
		status= STATUS_DONE;
		notifyAll();
	}

	public synchronized void printJobCompleted(PrintJobEvent event) {
		System_Out_Display.addSaveError("Succeeded" +event);
		isSucceeded = true;
		status= STATUS_DONE;
		notifyAll();
	}

	public synchronized void printJobFailed(PrintJobEvent evt) {
		isSucceeded = false;
		errorMessage = "Print job Failed";
		status= STATUS_DONE;
		notifyAll();
	}

	/**
	 * printJobNoMoreEvents marks the job as succeeded, so a service that reports only this event
	 * still lets WaitForEndOfPrinting return normally.
	 */
	public synchronized void printJobNoMoreEvents(PrintJobEvent event) {
		isSucceeded = true;
		status= STATUS_DONE;
		notifyAll();
	}
	public synchronized void printJobRequiresAttention(PrintJobEvent event) {
		// do nothing
	}
/**
 * Waits while printing, then throws if the job did not succeed
 */
	private synchronized void WaitForEndOfPrinting() throws PublisherException, InterruptedException {
		// The check and wait run under this monitor, and the listener callbacks are
		// synchronized on the same object, so a callback cannot change status between the check
		// and the wait.
		while(status==STATUS_PRINTING){
			// wait releases the monitor until a PrintJobListener callback calls notifyAll; if the
			// job ends before this check, status is no longer STATUS_PRINTING and the thread does
			// not wait.
			wait();  // wait for the end of the print job
		}
		if(!isSucceeded) throw new PublisherException(errorMessage.equals("")?"Print Job failed (unknown reason)": errorMessage);
	}
	/**
	 * Conform to any IPrintable Objects
	 * print the first page for viewing only
	 */
	public int print(Graphics graphics, Dimension clipDimension, int resolution1Inch,
			int pageIndex, ExportFormat exportFormat, PropertiesObjects context) 
		throws PublisherException {
		// Only page 0 exists for the session itself; any other page returns 1 (no such page).
		if(pageIndex!=0) return 1;
			if(exportFormat instanceof SessionPrintFormat){
				SessionPrintFormat format=(SessionPrintFormat)exportFormat;
				try {
					Graphics2D g2 = (Graphics2D)graphics;
					double factor=(72.0) / resolution1Inch;
					// The template is drawn in points, so the pixel scale set by the caller is
					// undone here and put back afterwards.
					g2.scale(1/factor, 1/factor);	
					Dimension dim =new Dimension((int)(clipDimension.width * factor), (int)(clipDimension.height * factor));
					Print.printHtmlTemplate(	graphics, dim ,format.getTemplateFile(), context);
					g2.scale(factor, factor);	
					return 0;
				} catch (FileTemplateException e) {
					throw new PublisherException("Error while printing first page "+e.toString(),e);
				}
			} 
				throw new PublisherException("Unknown export format "+exportFormat);
	}
	public int getPrintedPagesCount(Dimension clipDimension, int defaultResolution, ExportFormat exportFormat)
			throws  PublisherException {
		return 1;
	}
	public int getOptimalResolution(Dimension printDimension,
			ExportFormat exportFormat) {
		return -1;
	}
	public void endOfExport() {
		//nothing to do
	}
	public void startOfExport() throws PublisherException {
		//nothing to do
	}
}
