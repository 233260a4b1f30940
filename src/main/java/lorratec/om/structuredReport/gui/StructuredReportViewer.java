package lorratec.om.structuredReport.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import lorratec.awt.AbstractFrame;
import lorratec.awt.DifferentPatientsWarningGlassPane;
import lorratec.awt.DocumentPrinter;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.DicomInformationTableDialog;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.freezeworkspace.states.StructuredReportFrozenState;
import lorratec.om.structuredReport.StructuredReport;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.Controler;
import lorratec.util.FileTemplateException;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorCancelAdapter;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DecompressionFinishedEventProducer;

/**
 * <pre>
  * This viewer allows to display DICOM-SR documents:
  *	- info html pane displays the report and its links to referenced images
  *	- provides printing utilities
  *	- provides a frozen state holding its bounds
 * </pre>
 */
public class StructuredReportViewer extends Viewer implements Controler {

	/**
	 * Held as the ElMM type but checked in the constructor to be an ElObjects, so
	 * buildStructuredReport can cast it without testing again.
	 */
	protected final ElMM objects;
	private ViewerURL viewerUrl;
	private JPanel mainPanel = new JPanel();
	
	/** The info pane */ 
	protected JEditorPane infoHTMLPane = new JEditorPane();
	
	/** Structured report of this viewer */
	protected StructuredReport structuredReport;
	private final static String templatePropertyName = "localTemplatePath";
	
	/** The html rendered displayed **/
	protected String html = null;
	
	/** Loader that allows to load images referenced by the SR file */
	private ImageInstanceLoader imageInstanceLoader;
	
	/** Utility for document printing */
	private DocumentPrinter dp = new DocumentPrinter();
	 
	
	/**
	 * Order matters here. The argument is checked before anything reads it, and buildGui and
	 * buildViewerUrl both dereference objects. The viewer is registered with ViewerManager only
	 * once its URL exists. Bounds are restored last, so they override the 600x600 size set by
	 * computeSize in buildGui.
	 */
	public StructuredReportViewer(ElMM argument)
	{
		// A null argument, or one that is not an ElObjects, throws IllegalArgumentException before
		// any GUI state is created.
		checkParameterValidity(argument);
		this.objects = argument;
		
		buildGui();
		buildViewerUrl();
		
		ViewerManager.addViewer(this);

		// The print font size comes from "structuredReportPrintFontSize" and falls back to 10 when
		// that property is not set.
		this.dp.setPrintSize(thisLorratecApplication.getIntProperty("structuredReportPrintFontSize", 10));
		
		AbstractFrame.restoreBoundsFromPreferences(StructuredReportViewer.this,
		                                                                   this.getClass(),
		                                                                   thisLorratecApplication.getProperties("lorratecName") + "-SRViewer");
	}
	
	
	/** 
	 * Returns the minimum size for this component. The frame will have
	 * a size not smaller than a screen in height and half of a screen in width.
	 */
	public Dimension getMinimumSize() 
	{
		// The result is never smaller than one full screen in height and half a screen in width.
		// For a 1920x1080 screen and a smaller super size, it gives 960x1080.
		Dimension minimumSize = super.getMinimumSize();
		int height = ScreenUtilities.getOneScreenSize().height;
		int width = ScreenUtilities.getOneScreenSize().width / 2;
		minimumSize.width = Math.max(width, minimumSize.width);
		minimumSize.height = Math.max(height, minimumSize.height);
		return minimumSize;
	}



	/** Controls validity of parameter */
	protected void checkParameterValidity(ElMM argument) throws IllegalArgumentException{
		if (argument == null || !(argument instanceof ElObjects)){
			throw new IllegalArgumentException("Argument of the StructuredReportViewer must be an ElObject");
		}
	}


	/**
	 * Event called when decompression is finished. It will build the structured
	 * report and readjust the bounds. Propagate this information through the event 
	 * system.
	 */
	public void onCompressionFinished() 
	{
		// build the structured report
		buildStructuredReport();

		// The document reference is captured before the event is fired, so listeners receive the
		// document of this viewer's objects.
		DocMM dmRef = objects.getDmRef();
		// restore bounds from preferences
		AbstractFrame.restoreBoundsFromPreferences(StructuredReportViewer.this,
		                                                                   this.getClass(),
		                                                                   thisLorratecApplication.getProperties("lorratecName") + "-SRViewer");
	      
		
		// notify listeners
		DecompressionFinishedEventProducer.getInstance().fireEvent(new DecompressionFinishedEventProducer.DecompressionFinishedEvent(dmRef));
		
	}


	/**
	 * This returns a fresh dm copy of the document reference, so callers cannot modify the
	 * viewer's own reference. If there is no reference, the vector is empty, never null.
	 */
	@Override
	public Vector<DocMM> getConcernedDocuments() 
	{
		Vector<DocMM> docs = new Vector<DocMM>();
		if (objects!=null && objects.getDmRef()!=null)
		{
			DocMM dmRef = new dm();
			dmRef.copyFrom(objects.getDmRef());
			docs.addElement(dmRef);
		}
		return docs;
	}



	/** Initialize the structuredReport member from the loaded instance */
	protected void buildStructuredReport() {
		
    	// Only the first element of the data is read. An empty vector makes firstElement throw
    	// NoSuchElementException.
    	Vector data = ((ElObjects) objects).getData();
    	DicomInstance dicomInstance = (DicomInstance) data.firstElement();
    	dicomHeader dicomHeader = dicomInstance.getDicomHeader();
    	// createFromHeader may return null. fillText handles this by rendering an error page, and
    	// the title is then left unchanged.
    	structuredReport = StructuredReport.createFromHeader(dicomHeader);
    	fillText();
    	if (structuredReport != null) 
    	{
    		this.setTitle("SR: "+structuredReport.getPatientsName().getFormatedName());
    	}    	
    	
    	// computeSize resets the frame to 600x600. The caller onCompressionFinished restores the
    	// saved bounds afterwards.
    	computeSize();
    }
	
	

	/** Builds the html that represents the structured report and displays it */
	protected void fillText() {
		// Every branch assigns html before setText, so the pane always leaves the "Loading..."
		// state even when the report failed to load.
		if (structuredReport == null) 
		{
			html = "<h1>Error while loading structured report</h1>"
				+"<p>See log files for more information";
		}
		else 
		{
			try {
				File template = getTemplateFile();
			    
			    // The template's parent folder becomes the document base below, so relative image
			    // paths in the generated HTML resolve against the template folder.
			    StructuredReport2Html htmlGenerator = new StructuredReport2Html(structuredReport, template);
			    html = htmlGenerator.getHtml();
			    
			    // set the document base to the sr template folder - needed for images	   
			    URL baseURL = new File(template.getParent()).getAbsoluteFile().toURI().toURL();
			    ((HTMLDocument)infoHTMLPane.getDocument()).setBase(baseURL);
		    } catch (LorratecProperties.NoSuchPropertyException e) {
				html = "<h1>Configuration Error</h1>"
						+ "<p> property <i>"+e.getProperty()+"</i> not defined</p>";
			} catch (FileTemplateException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();
				html = "<h1>Template Exception</h1>"
						+ "<p>"+e.toString()+"</p>"
						+"<pre>"+stackTrace+"</pre>";
			} 
			catch (Throwable e)
			{
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();
				html = "<h1>Unexpected Error</h1>"
						+ "<p>"+e.toString()+"</p>"
						+"<pre>"+stackTrace+"</pre>";
			}
		}
		
		infoHTMLPane.setText(html);
	}


	public File getTemplateFile() 
		throws LorratecProperties.NoSuchPropertyException{
	
		File directory = getTemplateDirectory();
		// The template path is <localTemplatePath>/sr/sr.html. For "C:\tpl" on Windows this gives
		// C:\tpl\sr\sr.html.
		return new File(directory,"sr"+File.separator+"sr.html");
	}



	public static File getTemplateDirectory() 
		throws LorratecProperties.NoSuchPropertyException{
		// This throws NoSuchPropertyException when "localTemplatePath" is not configured. fillText
		// turns that into a configuration error page.
		String templateProperty = thisLorratecApplication.getMandatoryProperty(templatePropertyName);
		return new File(templateProperty);
	}



	/**
	 * Build the information to reference this viewer with the ViewerURL
	 * structure.
	 */
	private void buildViewerUrl() 
	{
		// Each viewer takes the next value of the dicomStudy increment as its instance number,
		// which also appears in the URL title. num is fixed at 1.
		String inst = ""+dicomStudy.getIncrement();
		int num = 1;
		viewerUrl = new ViewerURL(
			thisLorratecApplication.getName(), 
			objects.getDmRef().getId(),
			objects.getId(), 
			inst, 
			objects.getDmRef().getName()+" me "+num+" (n°"+inst+")");
	} // end of buildViewerUrl() 

	
	public ViewerURL getURL()
	{
		return viewerUrl;
	} // end of getURL() 
	
	
	/** Create the GUI of this dialog box */
	private void buildGui() 
	{
		infoHTMLPane.setEditable(false);
		infoHTMLPane.setContentType("text/html");
		infoHTMLPane.setText("<h1>"
				+ Language.translate("Loading") + "...</h1>");
		
		JScrollPane scrollPane = new JScrollPane(infoHTMLPane);
		mainPanel.setLayout(new BorderLayout(0, 0));
		// The glass pane receives the labels of the element, so it can warn when the labels belong
		// to different patients.
		this.setGlassPane(new DifferentPatientsWarningGlassPane(objects.getLabels()));
		mainPanel.add("Center", scrollPane);
		JPanel buttonsPanel = new JPanel();
		
		
		// build the buttons
		// ok
		JButton ok = new JButton(Language.translate("Close"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				StructuredReportViewer.this.dispose();
			}
		});
		ok.setDefaultCapable(true);
		
		// print
		JButton print = new JButton(Language.translate("Print"));
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				print();
			}
		});
		
		// print slider 
		final JSlider slider = new JSlider(50,100);
		// The slider covers 50 to 100 percent, and the scale is written back from the slider
		// value. A printer scale outside that range is therefore clamped, for example 1.2 becomes
		// 100 and then 1.0.
		slider.setValue((int)(dp.getResizeScale()*100));
		dp.setResizeScale(slider.getValue()/100.0);
		slider.addChangeListener(
				new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						JSlider source = (JSlider)e.getSource();
						dp.setResizeScale(source.getValue()/100.0);
					}
				});
		
		JPanel commandPanel = new JPanel();
		commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.Y_AXIS));
		 
		JPanel sliderPanel = new JPanel();
		sliderPanel.add(new JLabel(Language.translate("Print scale")+" : "));
		sliderPanel.add(slider);
		
		buttonsPanel.add(print);
		buttonsPanel.add(ok);
		commandPanel.add(buttonsPanel);
		
		// The print-scale slider and the raw-HTML toggle are only offered in dev mode. Otherwise
		// the default resize scale of the printer is used.
		if (thisLorratecApplication.isDevModeEnabled()) {
			commandPanel.add(sliderPanel);
			final JCheckBox showSourceButton = new JCheckBox(Language.translate("Show source"));
			showSourceButton.setSelected(false);
			showSourceButton.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					showSource(showSourceButton.isSelected());
				} });
			buttonsPanel.add(showSourceButton);
		}
		
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(mainPanel);
		
		computeSize();
		
		// listen to the events of the info pane
		infoHTMLPane.addHyperlinkListener(new HyperlinkListener(){
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
					onHyperlinkedClicked(e.getURL());
				}

			}
			
		});
		
		// add a mouse pop up listener to have the dicom info option
		infoHTMLPane.addMouseListener(new MouseAdapter(){
			// The popup is checked on release only. On platforms that raise the popup trigger on
			// press, no menu appears.
			public void mouseReleased(MouseEvent e){
                if(e.isPopupTrigger())
                	showPopup(e);
			}
		});
		
	    // add a listener to catch the " closing " event
	    this.addWindowListener(new WindowAdapter() {
		// dispose must run here so the bounds are saved and the viewer is removed from
		// ViewerManager.
		public void windowClosing(WindowEvent evt) {
		    super.windowClosing(evt);
		    StructuredReportViewer.this.dispose();
		}});
	    AbstractFrame.setFrameIcon(this);
	    
		// build the menu
	    JMenuBar menuBar = new JMenuBar();
		JMenu report = new JMenu(Language.translate("File"));
	
		
		Action previewAction = new PreviewAction();
		Action printAction = new PrintAction();
		Action closeAction = new CloseAction();

		JMenuItem previewItem = new JMenuItem(previewAction);
		JMenuItem printItem = new JMenuItem(printAction);
		JMenuItem closeItem = new JMenuItem(closeAction);
	
		addSpecificMenuEntries(report);
		report.add(previewItem);
		report.add(printItem);
		report.addSeparator();
		report.add(closeItem);
		menuBar.add(report);
		this.setJMenuBar(menuBar);
	}
	
	
	/**
	 * Add menu entries that are specific to this 
	 * viewer. These menus are just call backs
	 * @param image2D the menu receiving the entries
	 */
	protected void addSpecificMenuEntries(JMenu image2D) {
		Action dicomInfoAction 	= new DicomInfoAction();
		
		JMenuItem dicomInfoItem = new JMenuItem(dicomInfoAction);
		 
		image2D.add(dicomInfoItem);
		image2D.addSeparator();								
	}

	
	/**
	 * Appelé à la sélection de l'action aperçu avant impression
	 */
	protected void printPreview()
	{
		dp.preview(this,infoHTMLPane, null, null);
	} // end printPreview

	protected void print()
	{
		dp.print(infoHTMLPane);
	} // end print 
	
	/**
	 * Pop-up.
	 * Affiche les informations DICOM du rapport
	 */
	protected void showPopup(MouseEvent evt)
	{			
		JPopupMenu m = new JPopupMenu();		
		
		// only show this option when a report is loaded
		if (structuredReport != null)
		{
			JMenuItem menuItem = new JMenuItem(Language.translate("Display Dicom Info"));
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					showDicomInfo();
				}
			});
			m.add(menuItem);		
		}
		
		// The menu is empty when no report is loaded, and an empty popup is not shown.
		if (m.getComponentCount()>0)
			m.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	/** Show dicom attribute VRs */
	protected void showDicomInfo() 
	{
		DicomInformationTableDialog di = new DicomInformationTableDialog(VectorUtilities.newVector(structuredReport.getHeader()), this, this); 
		di.setVisible(true);
	}

	protected void showSource(boolean b) {
		if (b) {
			// Switching the content type to plain text makes the pane show the HTML markup instead
			// of rendering it. Both branches reset the text, because changing the content type
			// replaces the document.
			infoHTMLPane.setContentType("text/text");
			infoHTMLPane.setText(html);
		} else {
			infoHTMLPane.setContentType("text/html");
			infoHTMLPane.setText(html);
		}
		
	}
	
	protected void onHyperlinkedClicked(URL url) {
		String urlString = url.toString();
		// Only links of the form file:/image?... open images. Any other link just shows a dialog
		// with its URL.
		if (urlString.startsWith("file:/image?")) {
			openImageFromUrl(urlString);
		}
		else {
			LorratecDialog.okDialog("Hyperlink selected", "Hyperlink clicked: " + url, this, LorratecDialog.ICON_INFORMATION);
		}
	}
	
	private void openImageFromUrl(String url) {
		if (imageInstanceLoader == null) {
			System_Out_Display.addSaveError("StructuredReportViewer: Impossible to open link. (No image instance loader defined)");
			return;
		}
		
		String urlSubstring = url.substring("file:/image?".length());
		// The SOPInstanceUID value may be wrapped in single quotes, and getUrlVarValue strips
		// them.
		String sopInstanceUid = getUrlVarValue(urlSubstring, "SOPInstanceUID");
		
		if (sopInstanceUid == null) {
			System_Out_Display.addSaveError("StructuredReportViewer.openImageFromUrl: SOPInstanceUid not found in URL");
			return;
		}
		
		openImagesFromSOPInstanceUid(null, null, sopInstanceUid);
	}
	
	/**
	 * Download/open the image with the given SOPInstanceUID, of the SR or of the corresponding
	 * study/series of the SR (if "this" instance is not found in the SR).
	 */
	private void openImagesFromSOPInstanceUid(String studyUid, String seriesUid, String sopInstanceUid) {
		// A study or series UID passed in by the caller takes priority over the lookup. If several
		// references match, the last one wins.
		if (seriesUid == null || studyUid == null) {
			// check if the SR instance specifies the instance to open
			Vector referencedUids = structuredReport.getReferencedUids();
			for (int i = 0; i < referencedUids.size(); i++) {
				StructuredReport.ReferencedUid ids = (StructuredReport.ReferencedUid) referencedUids.elementAt(i);
				if (ids.getInstanceUid().equals(sopInstanceUid)) {
					studyUid = ids.getStudyUid();
					seriesUid = ids.getSeriesUid();
				}
			}
		}
		// open this sr series/study if not found yet
		if (seriesUid == null || studyUid == null) {
			studyUid = this.objects.getStudyInstanceUID();
			seriesUid = this.objects.getSeriesInstanceUID();
		}
		
		dicomHeader dh = new dicomHeader();
		dh.addUidTLV(0x00080018, sopInstanceUid);
		if (studyUid != null) {
			dh.addUidTLV(0x0020000D, studyUid);
		}
		if (seriesUid != null) {
			dh.addUidTLV(0x0020000E, seriesUid);
		}
		
		downloadAndOpenInstances(VectorUtilities.newVector(dh));
	}


	/**
	 * Download the given images, and open them.
	 * @param dicomHeaders 
	 */
	protected void downloadAndOpenInstances(final Vector dicomHeaders) {
		// The download runs off the event thread so the viewer does not freeze while it works. The
		// error dialog is sent back to the event thread with invokeLater.
		new Thread(new Runnable() {
			public void run() {
				ProgressMonitor pm = new ProgressMonitor(StructuredReportViewer.this, Language.translate("Open images")+"...", "", 0, dicomHeaders.size());
				// Both delays are 0, so the progress monitor appears at once.
				pm.setMillisToPopup(0);
				pm.setMillisToDecideToPopup(0);
				pm.setProgress(0);
				try {
					ProgressMonitorProgressModelAdaptor boundedRange = new ProgressMonitorProgressModelAdaptor(pm);
					BoundedRangeModelComposition progressComposition = new BoundedRangeModelComposition(boundedRange);
					// Download and opening each take half of the progress bar.
					ProgressModel downloadSubprogressModel = progressComposition.getNewSubprogressModel(50);
					ProgressModel openSubprogressModel = progressComposition.getNewSubprogressModel(50);
					ICancelMonitor cancelMonitor = new ProgressMonitorCancelAdapter(pm);
					boolean result = false;
					result = imageInstanceLoader.download(dicomHeaders, downloadSubprogressModel, cancelMonitor);
					// Images are opened only when the download succeeded. Either failure reports
					// one error dialog.
					if (result) {
						result = imageInstanceLoader.open(dicomHeaders, openSubprogressModel, cancelMonitor);
					}
					if (!result) {
						SwingUtilities.invokeLater(new Runnable() {
					        public void run() {
					        	LorratecDialog.okDialog(
					        		Language.translate("Error"), 
					        		Language.translate("Failed to load the documents"),
					        		StructuredReportViewer.this, LorratecDialog.ICON_ERROR);
					        }
					    });
					}
				}
				finally {
					// The finally block closes the monitor even when the loader throws, so no
					// progress dialog is left open.
					pm.setProgress(pm.getMaximum());
					pm.close();
				}
			}
		}, "Open SR Images").start();
		
	}
	
	
	/**
	 * Action used to create the preview menu
	 */
	private final class PreviewAction extends AbstractAction 
	{	
		public PreviewAction()
		{
			super(Language.translate("Print preview") + "...");
		}
		public void actionPerformed(ActionEvent e) 
		{			
			printPreview();
		}
	} // end of class PreviewAction 
	
	/**
	 * Action used to create the print menu
	 */
	private final class PrintAction extends AbstractAction 
	{	
		public PrintAction()
		{
			super(Language.translate("Print") + "...");
		}
		public void actionPerformed(ActionEvent e) 
		{			
			print();
		}
	} // end of class PrintAction 
	
	
	/**
	 * Action responsible for the Close operation
	 */
	private final class CloseAction extends AbstractAction
	{
		public CloseAction()
		{
			super(Language.translate("Close"));
		}
		public void actionPerformed(ActionEvent e)
		{
   			// close the window
   			closeViewersForThisElement(true);
		}
	}

	
	/**
	 * Action to display dicom info
	 */
	private final class DicomInfoAction extends AbstractAction
	{
		public DicomInfoAction()
		{
			super(Language.translate("Display Dicom Info"));
			// no icon
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// headers is built but not passed on. showDicomInfo reads the header of the report
			// directly.
			Vector headers = new Vector();
			headers.addElement(structuredReport.getHeader());
			showDicomInfo();
		}
	}
	
  	 
	
	/**
	 * The input is the query part only, with pairs separated by '&' and split on '='. The name
	 * matches by contains, so "UID" would also match "SOPInstanceUID". For example,
	 * "SOPInstanceUID='1.2'&x=3" gives 1.2. Returns null when no pair matches.
	 */
	public static String getUrlVarValue(String url, String var) {
		// get each of the variable string
		String [] varAndValues = StringUtilities.getTokens(url, "&", false);
		for (String varAndValue : varAndValues) {
			String [] elts = StringUtilities.getTokens(varAndValue, "=", false);
			if (elts.length >= 2 && elts[0].contains(var)) {
				String value = elts[1];
				// if the value starts and finishes by quotes, remove them
				if (value.startsWith("'") && value.endsWith("'") && value.length()>=2) {
					value = value.substring(1, value.length()-1);
				}
				return value;
			}
		}
		return null;
	}
	
	
	protected void computeSize()
	{
		// This width only bounds the pane's minimum size. The frame size is set separately, just
		// below.
		infoHTMLPane.setMinimumSize(new Dimension(1800,800));
		setSize(600, 600);
	} // end computeSize 
	
	/**
	 * Bounds are saved before super.dispose, while the frame still reports them.
	 */
	public void dispose() {
		AbstractFrame.saveBoundsInpreferences(StructuredReportViewer.this, 
			    this.getClass(), 
			    thisLorratecApplication.getProperties("lorratecName") + "-SRViewer");
		super.dispose();
		ViewerManager.removeViewer(this);
	}



	public void setImageInstanceLoader(ImageInstanceLoader imageInstanceLoader) {
		this.imageInstanceLoader = imageInstanceLoader;
	}

	public ImageInstanceLoader getImageInstanceLoader() {
		return imageInstanceLoader;
	}
	  
	/** Returns the structuredReport displayed in this Frame */
	public StructuredReport getStructuredReport() {
		return structuredReport;
	}



	public basicElHeader getCurrentEm() {
		return this.objects;
	}


	public FrozenStateRestorable getFrozenState() {
		// The frozen state keeps only the frame bounds and the element id.
		return new StructuredReportFrozenState(getBounds(), objects.getId());
	}

	public String getViewerType() {
		return "2D";
	}
}
