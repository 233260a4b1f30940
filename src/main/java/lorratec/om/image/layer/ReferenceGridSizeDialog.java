/*
 * Lets the user size a grid over the image, either as a centimeter spacing with an option to paint
 * labels, or as a reference grid of a given number of lines and columns. The constructor takes the
 * object references of the viewer's first slice, and initDialog uses that image's unit to choose
 * between the two-option layout for millimeter images and a lines/columns-only layout.
 * validateInput parses and checks only the fields of the selected option and stores them; the
 * getters then report the result. The old* values only prefill the form and pick the initial
 * option.
 */
package lorratec.om.image.layer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.SpringUtilities;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.StringUtilities;

public class ReferenceGridSizeDialog extends AbstractOkCancelDialog {
	private JPanel contentPane;
	private SpringLayout springLayout;
	
	protected JTextField linesValue = new JTextField(5);
	protected JTextField columnsValue = new JTextField(5);
	protected JTextField centimetersValue = new JTextField(5);
	final JRadioButton centimeterButton = new JRadioButton(Language.translate("Centimeter grid"));
	final JRadioButton referenceButton = new JRadioButton(Language.translate("Reference grid"));
	final JCheckBox labelsButton = new JCheckBox(Language.translate("Display labels"));
	
	final JLabel labelCentimeters = new JLabel(StringUtilities.formatMessage(Language.translate("centimeters"), null));
	final JLabel labelLines = new JLabel(StringUtilities.formatMessage(Language.translate("lines"), null));
	final JLabel labelColumns = new JLabel(StringUtilities.formatMessage(Language.translate("columns"), null));
	
	/**
	 * Previous settings from the constructors, used only to prefill the form; zero means none was
	 * given.
	 */
	private int oldLines = 0, oldColumns = 0;
	private float oldCentimeters = 0;
	private boolean oldLabelsPainted = true;
	/**
	 * Results, set only by validateInput; the fields of the option not chosen keep their earlier
	 * values, 0 at first.
	 */
	private int lines = 0, columns = 0;
	private float centimeters = 0;
	private ObjectReferences objectReferences;
	private boolean labelsPainted = true;
	
	/**
	 * The base constructor runs first, so the old values are stored after objectReferences has
	 * been looked up.
	 */
	public ReferenceGridSizeDialog(ImageSliceViewer imageSliceViewer, int oldLines, int oldColumns) {
		this(imageSliceViewer);
		this.oldLines = oldLines;
		this.oldColumns = oldColumns;
	}
	
	public ReferenceGridSizeDialog(ImageSliceViewer imageSliceViewer, float oldCentimeters, boolean oldLabelsPainted) {
		this(imageSliceViewer);
		this.oldCentimeters = oldCentimeters;
		this.oldLabelsPainted = oldLabelsPainted;
	}
	
	public ReferenceGridSizeDialog(ImageSliceViewer imageSliceViewer) {
		super(imageSliceViewer, Language.translate("Grid size"));
		// initDialog dereferences objectReferences, so the viewer must hold at least one slice
		// before the dialog is built.
		if (!imageSliceViewer.getImageSlices().isEmpty()) {
			objectReferences = ((ImageSlice) imageSliceViewer.getImageSlices().get(0)).getObjectReferences();
		}
	}
	
	public void initDialog() {
		super.initDialog();
		contentPane = getMainPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		springLayout = new SpringLayout();
		contentPane.setLayout(springLayout);
		
		// An explicit unit wins; otherwise isInMillimeters gives "mm" or "pix". Only "mm" offers
		// the centimeter option; "pix" or any other unit gives lines and columns only.
		String unit = objectReferences.getDicomImage().getUnit();
		if (unit == null) {
			if (!objectReferences.getDicomImage().isInMillimeters) {
				unit = "pix";
			} else {
				unit = "mm";
			}
		}
		
		if ("mm".equals(unit)) {
			buildDialogWithCentimeter();
		} else {
			buildDialogWithoutCentimeter();
		}
		
		pack();
	}
	
	/**
	 * Greys out the reference fields; the centimeter field needs no call here since it starts
	 * enabled.
	 */
	private void initConfigWithCentimeters() {
		centimeterButton.setSelected(true);
		linesValue.setEnabled(false);
		labelLines.setEnabled(false);
		columnsValue.setEnabled(false);
		labelColumns.setEnabled(false);
		labelsButton.setEnabled(true);
		labelsButton.setSelected(oldLabelsPainted);
	}
	
	private void initConfigWithReference() {
		referenceButton.setSelected(true);
		centimetersValue.setEnabled(false);
		labelCentimeters.setEnabled(false);
	}
	
	private void buildDialogWithCentimeter() {
		// The group keeps the two options exclusive, so centimeterButton's state alone tells which
		// option holds; validateInput and getGridType rely on that.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(centimeterButton);
		buttonGroup.add(referenceButton);
		
		contentPane.add(centimeterButton);
		contentPane.add(centimetersValue);
		contentPane.add(labelCentimeters);
		contentPane.add(labelsButton);
		
		contentPane.add(referenceButton);
		contentPane.add(linesValue);
		contentPane.add(labelLines);
		contentPane.add(columnsValue);
		contentPane.add(labelColumns);
		
		// Prefill precedence: a positive centimeter value wins, then lines and columns both at
		// least 1, else the centimeter option with an empty field; for example (viewer, 3, 4)
		// leaves oldCentimeters at 0 and opens on a 3 by 4 reference grid.
		if (oldCentimeters > 0) {
			centimetersValue.setText(MathTools.limitDecimals(oldCentimeters, 1));
			labelsButton.setSelected(oldLabelsPainted);
			initConfigWithCentimeters();
		} else if (oldLines >= 1 && oldColumns >= 1) {
			linesValue.setText(oldLines + "");
			columnsValue.setText(oldColumns + "");
			initConfigWithReference();
		} else {
			initConfigWithCentimeters();
		}
		
		// Added after the initial selection, so it does not fire for it and the init methods set
		// the enabled states themselves; selecting referenceButton deselects this button, so this
		// one listener handles both options.
		centimeterButton.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (centimeterButton.isSelected()) {
					centimetersValue.setEnabled(true);
					labelCentimeters.setEnabled(true);
					linesValue.setEnabled(false);
					labelLines.setEnabled(false);
					columnsValue.setEnabled(false);
					labelColumns.setEnabled(false);
					labelsButton.setEnabled(true);
				} else {
					centimetersValue.setEnabled(false);
					labelCentimeters.setEnabled(false);
					linesValue.setEnabled(true);
					labelLines.setEnabled(true);
					columnsValue.setEnabled(true);
					labelColumns.setEnabled(true);
					labelsButton.setEnabled(false);
				}
			}
		});
		
		// Components stack top to bottom; each value field is indented 40 px from the left edge
		// and its label sits 10 px to its right.
		springLayout.putConstraint(SpringLayout.WEST, centimeterButton, 5, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, centimeterButton, 5, SpringLayout.NORTH, contentPane);
		
		springLayout.putConstraint(SpringLayout.WEST, centimetersValue, 40, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, centimetersValue, 10, SpringLayout.SOUTH, centimeterButton);
		
		springLayout.putConstraint(SpringLayout.WEST, labelCentimeters, 10, SpringLayout.EAST, centimetersValue);
		springLayout.putConstraint(SpringLayout.NORTH, labelCentimeters, 10, SpringLayout.SOUTH, centimeterButton);
		
		springLayout.putConstraint(SpringLayout.WEST, labelsButton, 40, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, labelsButton, 10, SpringLayout.SOUTH, centimetersValue);
		
		springLayout.putConstraint(SpringLayout.WEST, referenceButton, 5, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, referenceButton, 20, SpringLayout.SOUTH, labelsButton);
		
		springLayout.putConstraint(SpringLayout.WEST, linesValue, 40, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, linesValue, 10, SpringLayout.SOUTH, referenceButton);
		
		springLayout.putConstraint(SpringLayout.WEST, labelLines, 10, SpringLayout.EAST, linesValue);
		springLayout.putConstraint(SpringLayout.NORTH, labelLines, 10, SpringLayout.SOUTH, referenceButton);
		
		springLayout.putConstraint(SpringLayout.WEST, columnsValue, 40, SpringLayout.WEST, contentPane);
		springLayout.putConstraint(SpringLayout.NORTH, columnsValue, 5, SpringLayout.SOUTH, linesValue);
		
		springLayout.putConstraint(SpringLayout.WEST, labelColumns, 10, SpringLayout.EAST, columnsValue);
		springLayout.putConstraint(SpringLayout.NORTH, labelColumns, 5, SpringLayout.SOUTH, linesValue);
		
		// Tying the pane's east and south edges to components gives pack() a preferred size: width
		// follows labelCentimeters, height follows labelColumns.
		springLayout.putConstraint(SpringLayout.EAST, contentPane, 10, SpringLayout.EAST, labelCentimeters);
		springLayout.putConstraint(SpringLayout.SOUTH, contentPane, 20, SpringLayout.SOUTH, labelColumns);
		
	}
	
	/**
	 * The radio buttons are never added here and centimeterButton stays unselected, so getGridType
	 * returns REFERENCE and validateInput checks lines and columns.
	 */
	private void buildDialogWithoutCentimeter() {
		contentPane.add(linesValue);
		contentPane.add(labelLines);
		contentPane.add(columnsValue);
		contentPane.add(labelColumns);
		// Two rows of field and label: lines above, columns below.
		SpringUtilities.makeCompactGrid(false, contentPane,
			2, 2, // rows, cols
			0, 0, // initX, initY
			10, 0); // xPad, yPad
	}
	
	/**
	 * Each failure throws an Exception whose message is shown to the user; true is returned only
	 * when every check passes, though values parsed before a failed check are already stored.
	 */
	protected boolean validateInput() throws Exception {
		
		if (centimeterButton.isSelected()) {
			try {
				centimeters = new Float(centimetersValue.getText().trim()).floatValue();
				labelsPainted = labelsButton.isSelected();
			} catch (NumberFormatException e) {
				throw new Exception(Language.translate("Please enter valid numbers"));
			}
			// For example "0.4" parses but is refused, while "0.5" is accepted.
			if (centimeters < 0.5) {
				throw new Exception("Please enter higher value");
			}
		} else {
			try {
				lines = new Integer(linesValue.getText().trim()).intValue();
			} catch (NumberFormatException e) {
				throw new Exception("Please enter valid numbers");
			}
			try {
				columns = new Integer(columnsValue.getText().trim()).intValue();
			} catch (NumberFormatException e) {
				throw new Exception("Please enter valid numbers");
			}
			
			// Rejecting values below 1 here also rules out division by zero below.
			if (lines < 1 || columns < 1) {
				throw new Exception("Please enter positive numbers");
			}
			
			// Integer division gives the cell size in pixels; for a 512-pixel-high image, 300
			// lines gives 1 and is refused, while 256 lines gives 2 and passes.
			int boxHeightPixels = objectReferences.getDicomImage().getHeight() / lines;
			int boxWidthPixels = objectReferences.getDicomImage().getWidth() / columns;
			
			// Only the 1 by 1 grid is refused here; 1 line with 2 columns passes this test.
			if (lines < 2 && columns < 2) {
				throw new Exception("Please enter higher numbers");
			}
			if (boxHeightPixels < 2 || boxWidthPixels < 2) {
				throw new Exception("Please enter higher numbers");
			}
		}
		return true;
	}
	
	public int getLines() {
		return lines;
	}
	
	public int getColumns() {
		return columns;
	}
	
	public float getCentimeters() {
		return centimeters;
	}
	
	public boolean getLabelsPainted() {
		return labelsPainted;
	}
	
	/**
	 * Reads the radio button live rather than a value saved during validation.
	 */
	public GridType getGridType() {
		if (centimeterButton.isSelected()) {
			return GridType.CENTIMETER;
		}
		return GridType.REFERENCE;
	}
	
	public static enum GridType {
		CENTIMETER, REFERENCE
	}
	
}
