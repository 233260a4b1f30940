package lorratec.om.image.activitycurve;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ClipboardImage;
import lorratec.awt.ImageIconManager;
import lorratec.awt.UndecoratedButton;
import lorratec.dicom.DicomModalityType;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.IEnhancementCurveAxe;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.layer.LayerSender;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.worklist.WkObject;

import telvetro.entity.tmaa.extension.ImageToDicomDcmtk;

class EnhancementCurveFrame extends JFrame {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * A pool of available colors
	 */
	private List<Color> colorPool = new ArrayList<>();
	
	/**
	 * The panel containing the send and copy buttons
	 */
	private JPanel actionPane;
	
	/**
	 * The panel containing the graph
	 */
	private JPanel graphPane;
	
	/**
	 * The panel containing all the choices
	 */
	private JPanel choicePane;
	
	/**
	 * The reference dimension used to reset the graph dimensions
	 * to the correct dimensions
	 */
	private Dimension savedDimension = new Dimension();
	
	/**
	 * The chart object
	 */
	private JFreeChart chart;
	
	/**
	 * The chart field is still null when this initializer runs, so this panel starts with no
	 * chart; updateActivityCurveData replaces it with a panel holding the real chart before
	 * anything is laid out.
	 */
	private ChartPanel graph = new LorratecChartPanel(chart);

	/**
	 * The dataset object
	 */
	private DefaultXYDataset dataset = new DefaultXYDataset();
	
	/**
	 * The X-Axis object
	 */
	private IEnhancementCurveAxe xAxis;
	
	/**
	 * The Y-Axis object
	 * 
	 */
	private IEnhancementCurveAxe yAxis;
	
	/**
	 * Flag indicating if the components have already been adjusted to the insets
	 */
	private boolean fComponentsAdjusted;
	
	/**
	 * Radiobuttons to choice the Yaxe = %IRC or Means
	 */
	private JRadioButton percentsButton;
	private JRadioButton meansButton;
	
	/**
	 * The displayer owning this frame
	 */
	private EnhancementCurveDisplayer displayer;
	
	/**
	 * Constructor of the EnhancementCurveFrame
	 * 
	 * @param mrad		EnhancementCurveData : the datas
	 * @param owner	EnhancementCurveDisplayer : notified when the frame is closed
	 */
	public EnhancementCurveFrame(EnhancementCurveData mrad, EnhancementCurveDisplayer owner) {
		
		// Save the displayer
		this.displayer = owner;
		
		// Some colors
		colorPool.add(new Color(0xff, 0, 0));
		// Eight colors are available in all; removeSerie puts a color back at the front so the
		// next new series reuses it first.
		colorPool.add(new Color(0, 0xff, 0));
		colorPool.add(new Color(0, 0, 0xff));
		colorPool.add(new Color(0xff, 0, 0xff));
		colorPool.add(new Color(0, 0xff, 0xff));
		colorPool.add(new Color(0x88, 0, 0x88));
		colorPool.add(new Color(0, 0x88, 0x88));
		colorPool.add(new Color(0x88, 0x88, 0));
		
		// Set the frame icon
		AbstractFrame.setFrameIcon(this);

		// Handle window closing
		addWindowListener(new MyWindowAdapter());
		
		// Set title
		setTitle(Language.translate("Enhancement curve"));
		
        // Content pane
        Container pane = getContentPane();
        JPanel contentPane = new JPanel(); 
        pane.add(contentPane);
        
        // Margins
        contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPane.setLayout(new BorderLayout(20,20));
        
        // The axe
        xAxis = new EnhancementCurveXAxisSeconds(mrad);
        yAxis = new EnhancementCurveYAxisPercents(mrad);
        
        // The action pane
        actionPane = new JPanel();
        actionPane.setLayout(new BorderLayout());
        JPanel actionGroupPane = new JPanel();
        UndecoratedButton dicomSend = new UndecoratedButton(ImageIconManager.getInstance().retrieveDefaultIcon("dicom-send_32.png"));
        dicomSend.addMouseListener(new DicomSendAction());
        dicomSend.setToolTipText(Language.translate("Create an OT dicom based on the graph and send it"));
        actionGroupPane.add(dicomSend);
        UndecoratedButton copy = new UndecoratedButton(ImageIconManager.getInstance().retrieveDefaultIcon("copy_32.png"));
        copy.addMouseListener(new CopyAction());
        copy.setToolTipText(Language.translate("Copy the graph in the clipboard"));
        actionGroupPane.add(copy);
        actionPane.add(actionGroupPane, BorderLayout.EAST);
        contentPane.add(actionPane, BorderLayout.NORTH);

        // The graph pane
        graphPane = new JPanel();
        graphPane.setLayout(new BorderLayout());
        updateActivityCurveData(mrad);
        contentPane.add(graphPane, BorderLayout.CENTER);
        
        // The choice pane
        choicePane = new JPanel();
        choicePane.setLayout(new BorderLayout(50,5));
        choicePane.setBorder(BorderFactory.createEmptyBorder());
        addYAxisChoice(mrad);
        contentPane.add(choicePane, BorderLayout.SOUTH);
        
		// Pack it
		setPreferredSize(new Dimension(800,600));
		pack();
        
        // Repaint
        repaint();
	}
	
	private class DicomSendAction extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			// A fresh temporary directory holds the JPEG and the converted DICOM files. The
			// finally block deletes it as soon as the chooser is shown, so this relies on the
			// chooser finishing its work before setVisible returns.
			File dir = FileUtilities.getTempFileName(null, "send", "");
			dir.mkdir();
			try {
				File jpegFile = new File(dir.getAbsolutePath() + File.separator + "temp.jpeg");
				// Renders at the on-screen panel size, so the exported image matches what the user
				// sees.
				ChartUtilities.saveChartAsJPEG(jpegFile, chart, graph.getWidth(), graph.getHeight());
				LayerSender.MySendPresetChooser pc = new LayerSender.MySendPresetChooser(EnhancementCurveFrame.this, dir) {
					@Override
					protected void send(DicomSendInfo dsi) {
						WkObject wkObject = WkObject.createWkObjectFromBasicElHeader(displayer.getStudy());
						wkObject.setModality(DicomModalityType.OT.getAcronym());
						List<File> dicomFiles = ImageToDicomDcmtk.getInstance().file2dicom(Collections.singletonList(jpegFile), "enhancementCurve", wkObject, thisLorratecApplication.getCurrentUserInstance().getLogin());
						for (File dicomFile : dicomFiles) {
							try {
								File oldRef = dicomFile;
								// The converted file replaces the generated one in the send
								// directory. The source JPEG and the unconverted DICOM are
								// removed, so only converted files remain to be sent.
								dicomFile = dicomFileManager.convertToLittleImplicit(dicomFile);
								FileUtils.moveFileToDirectory(dicomFile, dir, false);
								FileUtils.deleteQuietly(jpegFile);
								FileUtils.deleteQuietly(oldRef);
							} catch (Throwable throwable) {
								LOGGER.error(throwable.getMessage(), throwable);
							}
						}
						super.send(dsi);
					}
				};
				pc.setVisible(true);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				try {
					FileUtils.deleteDirectory(dir);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	private class CopyAction extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			File dir = FileUtilities.getTempFileName(null, "send", "");
			dir.mkdir();
			try {
				File jpegFile = new File(dir.getAbsolutePath() + File.separator + "temp.jpeg");
				ChartUtilities.saveChartAsJPEG(jpegFile, chart, graph.getWidth(), graph.getHeight());
				// The chart goes through a temporary JPEG and is read back as an image for the
				// clipboard, so the copy is the same as the sent picture.
				BufferedImage image = ImageIO.read(jpegFile);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				ClipboardImage clipboardImage = new ClipboardImage(image);
				clipboard.setContents(clipboardImage, null);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				try {
					FileUtils.deleteDirectory(dir);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	private class MyWindowAdapter extends WindowAdapter {

		/**
		 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
		 **/
		@Override
		public void windowClosing(WindowEvent e) {
			onWindowClosed();
		}
	}
	
	private void onWindowClosed() {
		// Only closing from the window is reported; hiding the frame in code does not notify the
		// displayer.
		displayer.onEnhancementCurveFrameFinish();
	}
	
	/**
	 * Update the dataset with the series from the given data
	 * 
	 * @param acd
	 */
	private void updateSerieInDataSet(EnhancementCurveData acd) {
		double[][] data = new double[2][acd.getNbValues()];
		for (int i = 0; i < acd.getNbValues(); i++) {
			data[0][i] = xAxis.getValue(acd.getName(),i);
			data[1][i] = yAxis.getValue(acd.getName(),i);
		}
		dataset.addSeries(acd.getName(), data);
	}
	
	/**
	 * Add a color renderer
	 */
	private void addColorRenderer() {
		// Assumes the series just added is the last one in the dataset. Takes the first free
		// color; when the pool is empty the renderer's next default color is set instead.
		XYItemRenderer renderer = chart.getXYPlot().getRenderer();
		int index = dataset.getSeriesCount() - 1;
		renderer.setSeriesPaint(index, colorPool.isEmpty() ? renderer.getItemPaint(index, 0) : colorPool.remove(0));
	}
	
	public void removeSerie(String seriesName) {
		int index = getSeriesIndexFromName(seriesName);
		XYItemRenderer renderer = chart.getXYPlot().getRenderer();
		
		// Give the color back to the pool
		colorPool.add(0, (Color)renderer.getSeriesPaint(index));
		
		// Shift remaining Renderer
		for (int i = index; i < dataset.getSeriesCount() - 1; i++) {
			// Renderer paints are indexed by position, so once the series is removed every later
			// series moves down one slot and its color has to move with it. This runs before the
			// removal while getSeriesCount still includes the removed series.
			renderer.setSeriesPaint(i, renderer.getSeriesPaint(i + 1));
		}
		
		// Remove series
		dataset.removeSeries(seriesName);
	}
	
	/**
	 * Creates the chart from the provided dataset
	 * 
	 * @param dataset	XYDataset
	 * @return		Chart
	 */
	private JFreeChart createChart(DefaultXYDataset dataset) {
		// Axis titles come from the current axis objects; later changes only update the labels in
		// updateActivityCurveData, they do not rebuild the chart.
		JFreeChart chart = ChartFactory.createXYLineChart("", xAxis.getAxisTitleText(), yAxis.getAxisTitleText(), dataset, PlotOrientation.VERTICAL, false, false, false);
		chart.setBackgroundPaint(UIManager.getColor("Lorratec.table.alternate.color"));
		Color foregroundColor = UIManager.getColor("Lorratec.activity.curve.foreground");
		if (foregroundColor == null) {
			foregroundColor = Color.BLACK;
		}
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		XYPlot plot = chart.getXYPlot();
		plot.setRenderer(renderer);
		plot.setBackgroundPaint(UIManager.getColor("Lorratec.Toolbar.highlight.backgroundcolor"));
		plot.setRangeGridlinePaint(Color.GRAY);
		plot.setDomainGridlinePaint(Color.GRAY);
		plot.getDomainAxis().setTickLabelPaint(foregroundColor);
		plot.getDomainAxis().setLabelPaint(foregroundColor);
		plot.getDomainAxis().setAutoRange(true);
		plot.getRangeAxis().setTickLabelPaint(foregroundColor);
		plot.getRangeAxis().setLabelPaint(foregroundColor);
		plot.getRangeAxis().setAutoRange(true);
		ValueMarker mark = new ValueMarker(0, foregroundColor, new BasicStroke(1));
		plot.addRangeMarker(mark);
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		if (percentsButton != null) {
			// The percentsButton is null during the first build, so the range starts with zero
			// included. After that zero is forced into the range only in percent mode, so mean
			// values are not squashed against a zero baseline.
			rangeAxis.setAutoRangeIncludesZero(percentsButton.isSelected());
		} else {
			rangeAxis.setAutoRangeIncludesZero(true);
		}
		return chart;
	}
	
	/**
	 * Create the activity curve from the data
	 * 
	 * @param mrad	EnhancementCurveData that contains the data to display
	 */
	private void updateActivityCurveData(EnhancementCurveData mrad) {
		
		// Invalidate
		graphPane.invalidate();
		
		// Remove old graph
		graphPane.remove(graph);
		
		// Update the axis
		xAxis.addData(mrad);
		yAxis.addData(mrad);
		
		// Verify if it already exist
		boolean alreadyExist = getSeriesIndexFromName(mrad.getName()) != -1;
		
        // Update the dataset
		updateSerieInDataSet(mrad);
		
		// Check if the chart already exist or not
		if (chart == null) {
			
			// First graph, create it
			chart = createChart(dataset);
		} else {
			
			// Just update it
			chart.getXYPlot().getRangeAxis().setLabel(yAxis.getAxisTitleText());
			chart.getXYPlot().getDomainAxis().setLabel(xAxis.getAxisTitleText());
		}
		
		// Add a color renderer if they don't exist
		if (!alreadyExist) {
			addColorRenderer();
		}
		
		// Change the size of the graph depending on the savedDimension value
		graph = new ChartPanel(chart);
		// On the first build the saved size is empty, so it is set to 800x600 here. That makes the
		// 400x300 defaults below unreachable whenever this method runs.
		if (!isSavedDimensionDefined()) {
			savedDimension.setSize(800, 600);
		}
		
        int dWidth = 400;
        int dHeight = 300;
        if (isSavedDimensionDefined()) {
        	dWidth = (int)savedDimension.getWidth();
        	dHeight = (int)savedDimension.getHeight();
        }
		graph.setSize(new Dimension(dWidth,dHeight));
		graph.setMinimumSize(new Dimension(dWidth,dHeight));
		graph.setPreferredSize(new Dimension(dWidth,dHeight));
        
        // Disable all series shapes
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)chart.getXYPlot().getRenderer();
        // Shapes are turned off for every series index the x axis knows about, so a color renderer
        // added later also draws lines only.
        for (int i = 0; i < xAxis.getDatas().size(); i++) {
        	renderer.setSeriesShapesVisible(i, false);
        }
		
		// Add the graph
		graphPane.add(graph, BorderLayout.CENTER);
		
		// Revalidate
		graphPane.validate();
	}
	
	private boolean isSavedDimensionDefined() {
		// A size of 0x0 counts as undefined. A panel that has never been shown reports that size,
		// so refreshGraph falls back to the default.
		return savedDimension != null && (savedDimension.getWidth() != 0 || savedDimension.getHeight() != 0);
	}
	
	/**
	 * Add to the choice pane a titled panel containing the 2 given buttons
	 * 
	 * @param button1
	 * @param button2
	 * @param axisChoiceTitle
	 */
	private void makeAxisChoicePanel(JRadioButton button1, JRadioButton button2, String axisChoiceTitle) {
		ButtonGroup axisButtonGroup = new ButtonGroup();
		axisButtonGroup.add(button1);
		axisButtonGroup.add(button2);
		JPanel axisChoicePane = new JPanel();
		axisChoicePane.setLayout(new BorderLayout(50,5));
		axisChoicePane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),axisChoiceTitle));
		axisChoicePane.add(button1, BorderLayout.WEST);
		axisChoicePane.add(button2, BorderLayout.EAST);
		choicePane.add(axisChoicePane, BorderLayout.EAST);
	}
	
	/**
	 * Build the panel for the y-axys choice to the frame
	 */
	private void addYAxisChoice(final EnhancementCurveData enhancementCurve) {
		
		// Create the buttons
		percentsButton = new JRadioButton("%");
		meansButton = new JRadioButton(Language.translate("Means"));
		makeAxisChoicePanel(percentsButton,meansButton,Language.translate("Y-Axis"));
		
		// Select the percents by default
		percentsButton.setSelected(true);
		
		// Add the listenners
		ActionListener yAxisButtonActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
	            // If we have the serie
	            if (enhancementCurve != null) {
	            	
	            	// Change the yaxe accordingly
	            	if (percentsButton.isSelected()) {
	            		// Both axis types are rebuilt from the same data list, so switching the
	            		// mode keeps every loaded series. Each series is then re-added under its
	            		// name and replaces its old values without using up a color.
	            		yAxis = new EnhancementCurveYAxisPercents(yAxis.getDatas());
	            	} else {
	            		yAxis = new EnhancementCurveYAxisMeans(yAxis.getDatas());
	            	}
	            	for (EnhancementCurveData acd : yAxis.getDatas()) {
						refreshGraph(acd);
	            	}
				}
			}
		};
		percentsButton.addActionListener(yAxisButtonActionListener);
		meansButton.addActionListener(yAxisButtonActionListener);
	}
	
	/**
	 * This method make the changes to the graph and to the frame after the user change one the two axis
	 */
	public void refreshGraph(EnhancementCurveData mrad) {

		// Keep the current graph size
		savedDimension = graph.getSize();
		updateActivityCurveData(mrad);
		
		// Pack & repaint
		pack();
		repaint();
	}
	
	/**
	 * Tests and changes the frame's size before it is displayed.
	 * 
	 * This method is called by the pack() method just before the 
	 * frame is made visible.
	 */
	@Override
	public void addNotify() {
		
		// Record the size of the window prior to calling parent's addNotify.
		Dimension d = getSize();
		// The size is read before the native peer exists, when the insets are still zero. The
		// frame is then grown by the real insets once, and the flag stops this from running again
		// on later calls.
		super.addNotify();
		if (fComponentsAdjusted)
			return;
		// Adjust components according to the insets
		Insets ins = getInsets();
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component components[] = getComponents();
		for (Component component : components) {
			Point p = component.getLocation();
			p.translate(ins.left, ins.top);
			component.setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	public Color getColorSerie(String seriesName) {
		int index = getSeriesIndexFromName(seriesName);
		if (index != -1) {
			return (Color)chart.getXYPlot().getRenderer().getSeriesPaint(index);
		}
		return null;
	}

	public void setColorSerie(String seriesName, Color color) {
		int index = getSeriesIndexFromName(seriesName);
		if (index != -1) {
			chart.getXYPlot().getRenderer().setSeriesPaint(index, color);
		}
	}
	
	/**
	 * Return the index of the serie for the given name, or -1 if not found
	 * 
	 * @param seriesName	String
	 */
	private int getSeriesIndexFromName(String seriesName) {
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			if (dataset.getSeriesKey(i).equals(seriesName)) {
				return i;
			}
		}
		return -1;
	}
}
