/*
 * Shows a VRT color lookup table in a Swing window: the constructor stores the table and its
 * rendering parameters, init builds the top, bottom and tabbed panels, and fillClutInfo copies the
 * icon, name, description and a text dump into them. Both setters replace their field and then
 * refresh through fillClutInfo. The dump is built from a copy of the table with the parameters
 * applied, so the stored table is not changed by this class. The color and shading tabs hold empty
 * panels, Save starts disabled, and Cancel only disposes the window.
 */
package telvetro.om.image.mpr.vrt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.MipMethod;
import lorratec.util.Language;

public class VrtClutEditor extends JFrame {
	private static final long serialVersionUID = 1L;

	static final String WINDOW_TITLE = Language.translate("VRT CLUT editor");
	static final Dimension DEFAULT_SIZE = new Dimension(1000, 500);

	VrtClut clut;
	VrtClutRenderingParameters clutRenderingParameters;

	JPanel topPanel;
	JTabbedPane tabbedPane;

	JPanel clutPanel;
	JPanel shadingPanel;
	JPanel textInfoPanel;
	JPanel bottomPanel;

	JButton cancelButton;
	JButton saveButton;
	JCheckBox previewCb;

	JTextField nameField;
	JTextField descriptionField;
	JButton iconButton;

	//
	// clut panel
	//
	JComboBox<VrtClut.RENDERING> renderingCombo;
	JComboBox<MipMethod> mipCombo;

	//
	// shading panel
	//
	JCheckBox shadingCb;
	JSlider ambiantLightSlider;
	JSlider diffuseLightSlider;
	JSlider specularLightSlider;
	JSlider specularPowerSlider;
	JCheckBox disableGradientOpacityCb;
	JSlider scaleOpacityUnitDistanceSlider;
	JCheckBox disableColorClampingCb;

	//
	// clut info panel
	//
	JTextArea clutInfoArea = null;

	public VrtClutEditor(VrtClut clut, VrtClutRenderingParameters clutRenderingParameters) {
		this.clut = clut;
		this.clutRenderingParameters = clutRenderingParameters;
		// init must run before fillClutInfo, which writes into iconButton and nameField; those
		// fields stay null until createTopPanel runs.
		init();
		fillClutInfo();
	}

	private void fillClutInfo() {
		// With no table, the fields keep whatever they held, so a later setClut(null) leaves the
		// previous table's values on screen.
		if (clut != null) {
			iconButton.setIcon(clut.getIcon());
			nameField.setText(clut.getName());
			descriptionField.setText(clut.getDescription());
			updateClutInfoArea();
		}
	}

	public void setClut(VrtClut clut) {
		this.clut = clut;
		fillClutInfo();
	}

	public void init() {
		setTitle(WINDOW_TITLE);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

		topPanel = createTopPanel();
		getContentPane().add(BorderLayout.NORTH, topPanel);

		bottomPanel = createBottomPanel();
		getContentPane().add(BorderLayout.SOUTH, bottomPanel);

		tabbedPane = new JTabbedPane();
		getContentPane().add(BorderLayout.CENTER, tabbedPane);

		clutPanel = createClutPanel();
		tabbedPane.add(Language.translate("Color/transparency"), clutPanel);

		shadingPanel = creatShadingPanel();
		tabbedPane.add(Language.translate("Shading"), shadingPanel);

		// The info tab exists only when the "prototype" property is true; otherwise clutInfoArea
		// stays null and updateClutInfoArea does nothing.
		if (thisLorratecApplication.getBooleanProperty("prototype", false)) {
			textInfoPanel = createTextInfoPanel();
			tabbedPane.add(Language.translate("CLUT Info"), textInfoPanel);
		}

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The dump is rebuilt only when the info tab is selected, so it reflects the
				// current table and parameters each time it is shown.
				if (tabbedPane.getSelectedComponent() == textInfoPanel) {
					updateClutInfoArea();
				}
			}
		});

		setSize(DEFAULT_SIZE);

	}

	protected void updateClutInfoArea() {
		if (clutInfoArea != null) {
			// The copy constructor applies parameter entry i+1 to clut element i, because entry 0
			// covers the whole table; with null parameters the copy is shown untransformed.
			VrtClut currentClut = new VrtClut(clut, clutRenderingParameters);
			clutInfoArea.setText(currentClut.dumpToString());
		}
	}

	private JPanel createTextInfoPanel() {
		JPanel container = new JPanel();
		container.setLayout(new BorderLayout());
		clutInfoArea = new JTextArea();
		// A monospaced font keeps the fixed-width columns of the element dump, such as "%12.6f :
		// %8.6f", aligned.
		clutInfoArea.setFont(
				new Font(Font.MONOSPACED, clutInfoArea.getFont().getStyle(), clutInfoArea.getFont().getSize()));
		container.add(new JScrollPane(clutInfoArea), BorderLayout.CENTER);
		return container;
	}

	private JPanel creatShadingPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		return panel;
	}

	private JPanel createClutPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		return panel;
	}

	private JPanel createTopPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		iconButton = new JButton();
		// The icon spans two rows, so the name field (row 0) and the description field (row 1) sit
		// beside it.
		GBC gbc = new GBC(0, 0).setSpan(1, 2).setInsets(5, 5, 5, 5);
		panel.add(iconButton, gbc);

		nameField = new JTextField(15);
		gbc = new GBC(1, 0).setAnchor(GridBagConstraints.NORTHWEST).setInsets(10, 0, 5, 5);
		panel.add(nameField, gbc);

		descriptionField = new JTextField();
		// Only the description field has horizontal weight, so it takes the extra width when the
		// window is resized.
		gbc = new GBC(1, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1, 0).setAnchor(GridBagConstraints.NORTHWEST)
				.setInsets(0, 0, 5, 5);
		panel.add(descriptionField, gbc);

		return panel;
	}

	private JPanel createBottomPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// cancel
		cancelButton = new JButton(Language.translate("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		panel.add(cancelButton);

		// save
		saveButton = new JButton(Language.translate("Save"));
		// Save has no listener, so it stays inert even if it is enabled.
		saveButton.setEnabled(false);
		panel.add(saveButton);

		return panel;
	}

	public void setClutRenderingParameters(VrtClutRenderingParameters clutRenderingParameters) {
		this.clutRenderingParameters = clutRenderingParameters;
		fillClutInfo();
	}
}
