package lorratec.om.image.activitycurve;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;

import lorratec.awt.AbstractFrame;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.IActivityCurveAxe;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

/**
	 * Window to display a graph of ROI mean values.
	 */
@SuppressWarnings("serial")
public class ActivityCurveFrame extends JFrame {

	/**
	 * Pane that contains the graph.
	 */
	JPanel graphPane = null;

	/**
	 * <code>JPanel</code> that represents a pane for selecting axis choices.
	 */
	JPanel choicePane = null;

	/**
	 * The window's saved dimension.
	 */
	Dimension savedDimension = new Dimension();

	/**
	 * Represents a JFreeChart panel.
	 */
	private JFreeChart chart;

	/**
	 * Panel that displays the chart.
	 */
	private ChartPanel graph = new ChartPanel(chart);

	/**
	 * Event handler.
	 */
	DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * X-axis on time.
	 */
	IActivityCurveAxe xTimeAxis;

	/**
	 * Y-axis on time.
	 */
	IActivityCurveAxe yTimeAxis;

	/**
	 * X-axis on serie.
	 */
	IActivityCurveAxe xSlicesAxis;

	/**
	 * Y-axis on serie.
	 */
	IActivityCurveAxe ySlicesAxis;

	/**
	 * Constructor. Sets first the ROI activityCurveData and builds the frame component.
	 * 
	 * @param mrads
	 *          The ROI activity curve data: the first one for the time axis, the second one for the image axis.
	 * @param dlabel
	 *          Not used.
	 */
	public ActivityCurveFrame(final List<ActivityCurveData> mrads, final boolean dlabel) {
		// Sets the frame's icon.
		AbstractFrame.setFrameIcon(this);

		// Calls the close method if the window is to be closed.
		addWindowListener(new MyWindowAdapter());

		// Sets the frame's title.
		setTitle(Language.translate("Activity curve"));

		// Assigns a container to <code>pane</code> and adds contentPane to pane.
		final Container pane = getContentPane();
		final JPanel contentPane = new JPanel();

		pane.add(contentPane);
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.setLayout(new BorderLayout());

		// The list must hold at least two entries: index 0 feeds the time axes and index 1 feeds
		// the image axes, and both pairs keep their own data from here on.
		xTimeAxis = new ActivityCurveXAxisSeconds(mrads.get(0));
		yTimeAxis = new ActivityCurveYAxisPercents(mrads.get(0));
		xSlicesAxis = new ActivityCurveXAxisSeries(mrads.get(1));
		ySlicesAxis = new ActivityCurveYAxisPercents(mrads.get(1));

		graphPane = new JPanel();
		graphPane.setLayout(new BorderLayout());
		contentPane.add(graphPane, BorderLayout.CENTER);

		// Creates a panel to hold the axis choice options.
		choicePane = new JPanel();
		choicePane.setLayout(new BorderLayout(50, 5));
		choicePane.setBorder(BorderFactory.createEmptyBorder());

		// Adds the X- and Y-axis components to choicePane.
		addXAxisChoice(mrads.get(0));
		// Both choice panels must exist before setActivityCurveData runs, because createDataset
		// and createChart read secondsButton and percentsButton.
		addYAxisChoice(mrads.get(0));
		
		contentPane.add(choicePane, BorderLayout.SOUTH);
		final JPanel panelWarning = new JPanel();
		panelWarning.setLayout(new BoxLayout(panelWarning, BoxLayout.Y_AXIS));
		final JLabel warningLabel = new JLabel("<HTML><H1  style=\"color:red;text-align:center;margin-left:50px;\">"
				+ Language.translate(
						"The activity curve data has not yet been validated for this type of images. Use them at your own risk.")
				+ "</H1><H3  style=\"color:red;text-align:center;margin-left:50px;\">"
				+ Language.translate("Please contact your Lorratec representative for more information") + "</H3></HTML>");

		// This label is created before setActivityCurveData runs, so
		// setVisibleUnsynchronisedSlicesWarningLabel can be called as soon as the constructor
		// returns; it starts hidden.
		unsynchronisedSlicesWarningLabel = new JLabel(
				"<HTML><H1  style=\"color:red;text-align:center;margin-left:50px;\">"
						+ Language.translate(
								"Attention your viewers are not synchronized and the slides do not seem to be aligned.")
						+ "</H1><H3  style=\"color:red;text-align:center;margin-left:50px;\">"
						+ Language.translate("Launch comparison on the viewer.") + "</H3></HTML>");
		panelWarning.add(warningLabel);
		panelWarning.add(unsynchronisedSlicesWarningLabel);
		unsynchronisedSlicesWarningLabel.setVisible(false);
		contentPane.add(panelWarning, BorderLayout.NORTH);
		final List<String> activityCurvesValidatedModels = thisLorratecApplication
				.getListProperty("activityCurveValidatedManufacturerModels");
		// The warning shows when the first data reports no manufacturer model, or when any
		// reported model is missing from the validated list. The StringComparator(true) argument
		// is passed as is.
		final boolean displayWarning = (mrads.get(0).getManufacturerModels().isEmpty()) ? true
				: (mrads.get(0).getManufacturerModels().isEmpty())
						|| !VectorUtilities.difference(mrads.get(0).getManufacturerModels(), activityCurvesValidatedModels,
								new VectorUtilities.StringComparator(true)).isEmpty();
		warningLabel.setVisible(displayWarning);
		// Only the time data is plotted at first, because Seconds is selected by default.
		setActivityCurveData(mrads.get(0));
		setPreferredSize(new Dimension(800, 600));
		pack();
		repaint();
	}

	/**
	 * Change the visibility of the warning unsynchronized slices
	 * 
	 * @param visible
	 */
	public void setVisibleUnsynchronisedSlicesWarningLabel(final boolean visible) {
		// pack() runs again because showing or hiding this label changes the height of the north
		// panel.
		unsynchronisedSlicesWarningLabel.setVisible(visible);
		pack();
		repaint();
	}

	/**
	 * Inner class that represents the activity frame adapter.
	 */
	public class MyWindowAdapter extends WindowAdapter {
		/**
		 * Calls the onWindowClosed() method to close the ActivityFrame window.
		 * 
		 * @param e
		 *          Event that occurs when we want to close the ActivityFrame window.
		 */
		@Override
		public void windowClosing(final WindowEvent e) {
			onWindowClosed();
		}
	}

	/**
	 * Closes the Activity Frame window.
	 */
	protected void onWindowClosed() {
		// Fire_the_event.
		eventProducer.fireEvent(new ActivityFrameCloseEvent(this));

	}

	/**
	 * (Event) Class that inherits from the Event class and represents the close window event.
	 */
	public static class ActivityFrameCloseEvent extends Event {
		/**
		 * Constructor. Sets window's source.
		 * 
		 * @param source
		 *          event's source
		 */
		public ActivityFrameCloseEvent(final Object source) {
			super(source);
		}
	}

	/**
	 * Creates the data set from the current X and Y axes.
	 * 
	 * @param mrad
	 *          The ROI value.
	 * @return The generated data set.
	 */
	private DefaultXYDataset createDataset(final ActivityCurveData mrad) {
		final DefaultXYDataset dataset = new DefaultXYDataset();
		final double[][] data = new double[2][mrad.getNbValues()];
		for (int i = 0; i < mrad.getNbValues(); i++) {
			if (secondsButton.isSelected()) {
				data[0][i] = this.xTimeAxis.getValue(i); // x
				data[1][i] = this.yTimeAxis.getValue(i); // y
			} else {
				data[0][i] = this.xSlicesAxis.getValue(i); // x
				data[1][i] = this.ySlicesAxis.getValue(i); // y
			}
		}
		dataset.addSeries("Activity curve", data);
		return dataset;
	}

	/**
	 * Creates a JFreeChart object.
	 * 
	 * @param dataset
	 *          The data set to plot.
	 * @return The created JFreeChart object.
	 */
	private JFreeChart createChart(final DefaultXYDataset dataset, final ActivityCurveData mrad) {

		// Legend, tooltips and URLs are all turned off, so the only series name, "Activity curve",
		// never appears on screen.
		final JFreeChart chart = ChartFactory.createXYLineChart("",
				// x axis label
				(secondsButton.isSelected()) ? this.xTimeAxis.getAxisTitleText() : this.xSlicesAxis.getAxisTitleText(),
				// y axis label
				(secondsButton.isSelected()) ? this.yTimeAxis.getAxisTitleText() : this.ySlicesAxis.getAxisTitleText(),
				// first dataset to plot
				dataset,
				PlotOrientation.VERTICAL, false, false, false);

		chart.setBackgroundPaint(UIManager.getColor("Lorratec.table.alternate.color"));
		// If the look and feel gives no foreground colour, black is used, so axis labels and the
		// marker are always drawn in some colour.
		Color foregroundColor = UIManager.getColor("Lorratec.activity.curve.foreground");
		if (foregroundColor == null) {
			foregroundColor = Color.BLACK;
		}
		final XYPlot plot = chart.getXYPlot();
		plot.setRenderer(new XYLineAndShapeRenderer());
		plot.setBackgroundPaint(UIManager.getColor("Lorratec.Toolbar.highlight.backgroundcolor"));
		plot.setRangeGridlinePaint(Color.GRAY);
		plot.setDomainGridlinePaint(Color.GRAY);
		plot.getDomainAxis().setTickLabelPaint(foregroundColor);
		plot.getDomainAxis().setLabelPaint(foregroundColor);
		plot.getRangeAxis().setTickLabelPaint(foregroundColor);
		plot.getRangeAxis().setLabelPaint(foregroundColor);

		// A horizontal line at y = 0, so negative values stand out from positive ones.
		final ValueMarker mark = new ValueMarker(0.0, foregroundColor, new BasicStroke(1.0f));
		plot.addRangeMarker(mark);

		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// With % selected, the auto range always includes zero. With Means selected, it fits the
		// data only. The null check matters only if the chart is built before addYAxisChoice has
		// run.
		if (percentsButton != null) {
			rangeAxis.setAutoRangeIncludesZero(percentsButton.isSelected());
		} else {
			rangeAxis.setAutoRangeIncludesZero(true);
		}

		return chart;

	}

	/**
	 * Sets the ROI activity curve value and changes the displayed values.
	 * 
	 * @param mrad
	 *          The ROI value.
	 */
	public void setActivityCurveData(final ActivityCurveData mrad) {
		// The old ChartPanel is removed and a new one is built each time, so any zoom on the
		// previous chart is lost.
		graphPane.invalidate();
		graphPane.remove(graph);
		// Only the pair of axes for the selected X mode gets the new data. The other pair keeps
		// what it had until refreshGraph(List) updates all four.
		if (secondsButton.isSelected()) {
			this.xTimeAxis.setData(mrad);
			this.yTimeAxis.setData(mrad);
		} else {
			this.xSlicesAxis.setData(mrad);
			this.ySlicesAxis.setData(mrad);
		}
		chart = createChart(createDataset(mrad), mrad);
		graph = new ChartPanel(chart);

		// The first time, the size is set to 800x600, so the 400x300 defaults below are used only
		// if this is a zero size, for example after refreshGraph stored a size of 0x0.
		if (!isSavedDimensionDefined()) {
			savedDimension.setSize(800, 600);
		}

		int dWidth = 400;
		int dHeight = 300;
		if (isSavedDimensionDefined()) {
			dWidth = (int) savedDimension.getWidth();
			dHeight = (int) savedDimension.getHeight();
		}

		graph.setSize(new Dimension(dWidth, dHeight));
		graph.setMinimumSize(new Dimension(dWidth, dHeight));
		graph.setPreferredSize(new Dimension(dWidth, dHeight));

		graphPane.add(graph, BorderLayout.CENTER);
		graphPane.validate();

	}

	/**
	 * Returns true if the savedDimension is defined.
	 * 
	 * @return if saved dimension is defined.
	 */
	private boolean isSavedDimensionDefined() {
		// A size counts as defined when either side is non-zero. For example, 0x300 is still
		// defined.
		return savedDimension != null && (savedDimension.getWidth() != 0 || savedDimension.getHeight() != 0);
	}

	/**
	 * Creates the radio buttons for the X-axis.
	 * 
	 * @param activityCurve
	 */
	private void addXAxisChoice(final ActivityCurveData activityCurve) {
		secondsButton = new JRadioButton(Language.translate("Seconds"));
		imagesButton = new JRadioButton(Language.translate("Images"));

		// Add the buttons and show.
		makeAxisChoicePanel(secondsButton, imagesButton, Language.translate("X-Axis"), BorderLayout.WEST);

		/* Select Seconds option by default */
		secondsButton.setSelected(true);

		final ActionListener xAxisButtonActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// activityCurve is the data given at construction. When it is null, switching
				// buttons does nothing.
				if (activityCurve != null) {
					changeXAxis();
				}
			}
		};

		// Add the listeners to the action for the two buttons.
		secondsButton.addActionListener(xAxisButtonActionListener);
		imagesButton.addActionListener(xAxisButtonActionListener);

	}

	/**
	 * Compute the graph using new axis
	 */
	public void changeXAxis() {
		if (secondsButton.isSelected()) {
			// The current data of the selected X axis is plotted again. This works only because
			// setActivityCurveData fills just the selected pair, so the other pair may still hold
			// older data.
			refreshGraph(this.xTimeAxis.getData());
		} else {
			refreshGraph(this.xSlicesAxis.getData());
		}
	}

	/**
	 * Radio buttons box to choose axis.
	 * 
	 * @param button1
	 *          First radio button.
	 * @param button2
	 *          Second radio button.
	 * @param axisChoiceTitle
	 *          The title of the axis choice pane.
	 * @param constraints
	 *          Layout constraints of the pane in the choice pane.
	 */
	private void makeAxisChoicePanel(final JRadioButton button1, final JRadioButton button2, final String axisChoiceTitle,
			final Object constraints) {
		// Create a panel to hold the axis choice options.
		final ButtonGroup axisButtonGroup = new ButtonGroup();
		axisButtonGroup.add(button1);
		axisButtonGroup.add(button2);

		final JPanel axisChoicePane = new JPanel();
		axisChoicePane.setLayout(new BorderLayout(50, 5));
		axisChoicePane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), axisChoiceTitle));
		axisChoicePane.add(button1, BorderLayout.WEST);
		axisChoicePane.add(button2, BorderLayout.EAST);

		choicePane.add(axisChoicePane, constraints);
	}

	/**
	 * Creates the radio buttons for the Y-axis
	 * 
	 * @param activityCurve
	 */
	private void addYAxisChoice(final ActivityCurveData activityCurve) {
		percentsButton = new JRadioButton("%");

		// The means button plots the mean values.
		meansButton = new JRadioButton(Language.translate("Means"));

		// Add the buttons and show.
		makeAxisChoicePanel(percentsButton, meansButton, Language.translate("Y-Axis"), BorderLayout.EAST);

		/* Select % option by default */
		percentsButton.setSelected(true);

		final ActionListener yAxisButtonActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (activityCurve != null) {
					if (percentsButton.isSelected()) {
						// The Y axes are rebuilt around their current data, so changing the Y mode
						// never loses the data that was last set.
						yTimeAxis = new ActivityCurveYAxisPercents(yTimeAxis.getData());
						ySlicesAxis = new ActivityCurveYAxisPercents(ySlicesAxis.getData());
					} else {
						yTimeAxis = new ActivityCurveYAxisMeans(yTimeAxis.getData());
						ySlicesAxis = new ActivityCurveYAxisMeans(ySlicesAxis.getData());
					}
					if (secondsButton.isSelected()) {
						refreshGraph(yTimeAxis.getData());
					} else {
						refreshGraph(ySlicesAxis.getData());
					}
				}
			}
		};

		// Add the listeners to the action for the two buttons.
		percentsButton.addActionListener(yAxisButtonActionListener);
		meansButton.addActionListener(yAxisButtonActionListener);

	}

	/**
	 * Sets the data of all axes and replots the graph.
	 * 
	 * @param mrads
	 *          The data for the time axis, then the data for the image axis.
	 */
	public void refreshGraph(final List<ActivityCurveData> mrads) {
		// Index 0 is the time data and index 1 is the image data, the same order as in the
		// constructor.
		this.xTimeAxis.setData(mrads.get(0));
		this.yTimeAxis.setData(mrads.get(0));
		this.xSlicesAxis.setData(mrads.get(1));
		this.ySlicesAxis.setData(mrads.get(1));
		if (secondsButton.isSelected()) {
			refreshGraph(mrads.get(0));
		} else {
			refreshGraph(mrads.get(1));
		}
	}

	/**
	 * Replots the graph of the associated serie series.
	 * 
	 * @param mrad
	 */
	public void refreshGraph(final ActivityCurveData mrad) {
		// Saves the last displayed window size.
		savedDimension = graph.getSize();

		setActivityCurveData(mrad);
		pack();
		repaint();
	}

	/**
	 * Overrides the addNotify() method to enlarge the frame by its insets and shift its components accordingly, once.
	 */
	@Override
	public void addNotify() {
		// The size is read before super.addNotify(), because the insets are only known once the
		// peer exists. For example, an 800x600 frame with insets of 8 on left and right and 30 on
		// top becomes 816x638 wide and high.
		final Dimension d = getSize();
		super.addNotify();

		// Runs only once, so removing and re-adding the peer does not grow the frame or shift its
		// components again.
		if (fComponentsAdjusted) {
			return;
		}

		final Insets ins = getInsets();
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);

		final Component[] components = getComponents();

		for (final Component component : components) {
			final Point p = component.getLocation();
			p.translate(ins.left, ins.top);
			component.setLocation(p);
		}

		fComponentsAdjusted = true;
	}

	/**
	 * Returns eventProducer.
	 * 
	 * @return The eventProducer of DefaultEventProducer class.
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * True once the components have been adjusted to the frame insets.
	 */
	boolean fComponentsAdjusted = false;

	/**
	 * Radio button on images : graph is ploted on image index.
	 */
	private JRadioButton imagesButton;

	/**
	 * Radio button on percents : y values are ploted in percent.
	 */
	private JRadioButton percentsButton;

	/**
	 * Radio button on seconds : graph is ploted on time scale.
	 */
	private JRadioButton secondsButton;

	/**
	 * Radio button on means : y values are ploted as mean values.
	 */
	private JRadioButton meansButton;

	/**
	 * Getter of an imagesButton (ROI serie series)
	 * 
	 * @return the imagesButton
	 */
	public JRadioButton getImagesButton() {
		return imagesButton;
	}

	/**
	 * Warning label when all slices are not synchronized
	 */
	private JLabel unsynchronisedSlicesWarningLabel;
}
