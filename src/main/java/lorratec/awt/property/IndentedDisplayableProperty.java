package lorratec.awt.property;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * DisplayableProperty whose label panel starts with a horizontal gap, to show nesting in a
 * property list.
 */
public class IndentedDisplayableProperty extends DisplayableProperty {

	protected int indentWidth = 0;

	/**
	 * Instantiates a new indented displayable property.
	 *
	 * @param indentWidth the width of indenting before the check box.
	 * @param label       the label
	 * @param field       the field where the user can enter data
	 */
	public IndentedDisplayableProperty(int indentWidth, String label,
			AbstractPropertyField field) {
		this(indentWidth, label, field, false, false);
	}

	/**
	 * Instantiates a new indented displayable property.
	 *
	 * @param indentWidth the width of indenting before the check box.
	 * @param label       the label
	 * @param field       the field where the user can enter data
	 * @param checkbox    whether a selection check box is shown
	 * @param selected    the initial state of the selection check box
	 */
	public IndentedDisplayableProperty(int indentWidth, String label,
			AbstractPropertyField field, boolean checkbox,
			boolean selected) {
		super(label, null, field, checkbox, selected);
		this.indentWidth = indentWidth;
		setSpaceBetweenCheckAndLabel(5); // Default space
	}

	public int getIndentWidth() {
		return indentWidth;
	}

	public void setIndentWidth(int indentWidth) {
		this.indentWidth = indentWidth;
	}

	@Override
	protected JPanel createLabelPanel() {
		JPanel jLabelPanel = new JPanel();
		jLabelPanel.setLayout(new BoxLayout(jLabelPanel, BoxLayout.X_AXIS));
		// A width of zero or less adds no gap.
		if (indentWidth > 0) {
			jLabelPanel.add(Box.createHorizontalStrut(indentWidth));
		}
		// The check box is placed after the gap and before the label, so it is indented too.
		if (hasSelectionCheckBox()) {
			addSelectCheckBoxToPanel(jLabelPanel);
		}
		addLabelToPanel(jLabelPanel);
		return jLabelPanel;
	}

	/**
	 * Shows six properties at indents 0, 20 and 40 to check the nesting visually.
	 */
	public static void main(String[] args) {
		IndentedDisplayableProperty[] props = new IndentedDisplayableProperty[] {
				new IndentedDisplayableProperty(0, "Text Field1:",
						new PropertyFieldText("field1"), true, false),
				new IndentedDisplayableProperty(20, "Text Field2:",
						new PropertyFieldText("field2"), true, false),
				new IndentedDisplayableProperty(20, "Text Field3:",
						new PropertyFieldText("field3"), true, false),
				new IndentedDisplayableProperty(40, "Text Field4:",
						new PropertyFieldText("field4"), true, false),
				new IndentedDisplayableProperty(40, "Text Field5:",
						new PropertyFieldText("field5"), true, false),
				new IndentedDisplayableProperty(20, "Text Field6:",
						new PropertyFieldText("field6"), true, false) };
		for (IndentedDisplayableProperty prop : props) {
			prop.setEqualSize(true);
		}
		PropertyListDialog dlg = new PropertyListDialog(null,
				"IndentedDisplayableProperty Test", props);
		dlg.setVisible(true);
	}
}
