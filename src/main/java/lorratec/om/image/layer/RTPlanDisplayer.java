/*
 * Shows the details of an RT plan layer: a read-only text summary of patient and plan fields read
 * from the layer's DICOM header, a table of its beams, and an outline drawing for the beam whose
 * column is selected. onCurrentLayerChanged clears and refills the text pane and installs a fresh
 * BeamsTableModel; it runs when the layer changes, when Refresh is pressed and once at the end of
 * getDataPanel. The displayer listens to the table's column model, so a column selection drives
 * columnSelectionChanged, which reads the same beam list. finish removes that listener before the
 * superclass teardown.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.util.Language;

public class RTPlanDisplayer extends AbstractLayerDisplayer implements TableColumnModelListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * These three components are built once and kept; the refresh methods empty and refill
	 * textPane and beamOutline in place, because the split panes hold references to them.
	 */
	private final JTable myTable = new JTable();
	private final JPanel textPane = new JPanel();
	private final JPanel beamOutline = new JPanel();
	
	public RTPlanDisplayer(ImageSliceViewer iw) {
		super(iw.getStudyLayers(), StudyLayerList.LayerCategory.TEXTS, Language.translate("RT plan displayer"),
			false, iw);
		buildMainPane();
	}
	
	protected JComponent getDataPanel() {
		JPanel dataPanel = new JPanel();
		dataPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dataPanel.setLayout(new BorderLayout());
		
		JPanel generalPane = new JPanel();
		generalPane.setLayout(new BorderLayout());
		textPane.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), Language.translate("General")));
		
		beamOutline.setBorder(new TitledBorder(new EtchedBorder(), Language.translate("Beam outline")));
		beamOutline.setLayout(new BorderLayout());
		beamOutline.setPreferredSize(new Dimension(50, 50));
		generalPane.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(textPane), beamOutline),
			BorderLayout.CENTER);
		
		// Only column selection stays on, because the later setRowSelectionAllowed(false)
		// overrides the first call; with single selection, a click picks exactly one column, which
		// columnSelectionChanged maps to a beam.
		myTable.setRowSelectionAllowed(true);
		myTable.setColumnSelectionAllowed(true);
		myTable.setRowSelectionAllowed(false);
		myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		myTable.setPreferredScrollableViewportSize(new Dimension(400, 100));
		myTable.getTableHeader().setReorderingAllowed(false);
		// Column selection events arrive through the column model, not the table's row selection
		// model, so this listener is what makes the outline react; finish must remove it.
		myTable.getColumnModel().addColumnModelListener(this);
		
		JScrollPane myScrollPane = new JScrollPane(myTable);
		JPanel tablePanel = new JPanel();
		tablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			Language.translate("Beams")));
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(myScrollPane, BorderLayout.CENTER);
		
		dataPanel.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, generalPane, tablePanel));
		// Fills the panes for the current layer at once, so the panel is not blank before the
		// first layer change.
		onCurrentLayerChanged();
		return dataPanel;
	}
	
	protected String getDataPanelName() {
		return Language.translate("Plan details");
	}
	
	protected JButton[] getButtons() {
		JButton refreshButton = new JButton(Language.translate("Refresh"));
		refreshButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				onCurrentLayerChanged();
			}
		});
		return new JButton[] { refreshButton };
	}
	
	/**
	 * The cast throws ClassCastException if myStudyLayer holds another layer type; null passes
	 * through, and the callers test for it.
	 */
	private RTPlan getStudyLayer() {
		return (RTPlan) myStudyLayer;
	}
	
	protected void onCurrentLayerChanged() {
		super.onCurrentLayerChanged();
		
		// Invalidating before removeAll and validating after lets the pane lay out once with the
		// new text area.
		textPane.invalidate();
		textPane.removeAll();
		if (getStudyLayer() != null && getStudyLayer().getDicomHeader() != null) {
			dicomHeader dh = getStudyLayer().getDicomHeader();
			JTextArea text1 = new JTextArea("", 5, 15);
			text1.setEditable(false);
			text1.setBackground(textPane.getBackground());
			// DICOM tags: (0010,0020), (0010,0010), (0020,0010), (300A,0002)
			String idString = "Patient ID: " + dicomHeader.getTlvValue(1048608, dh);
			String nameString = "Patient name: " + dicomHeader.getTlvValue(1048592, dh);
			String treatmentString = "Treatment plan: "
				+ dicomHeader.getTlvValue(2097168, dh);
			String planString = "Dose plan: "
				+ dicomHeader.getTlvValue(805961730, dh);
			
			String positionString = "";
			// (300A,0180) patient setup sequence, (0018,5100) patient position
			Vector positions = (Vector) dicomHeader.getTlvValue(805962112, dh);
			if (positions != null && !positions.isEmpty()) {
				String pos = (String) dicomHeader.getTlvValue(1593600,
					(Vector) positions.elementAt(0));
				// A missing position becomes empty, which matches no branch below and gives
				// "Patient position:  / ".
				if (pos == null) {
					pos = "";
				}
				
				// The suffix picks the posture and the prefix the head/feet direction; for example
				// "HFS" ends with S and starts with HF, giving "Supine / Head first", while "FFDL"
				// gives "Decubitus left / Feet first".
				String vert = "";
				if (pos.endsWith("DR")) {
					vert = "Decubitus right";
				} else if (pos.endsWith("DL")) {
					vert = "Decubitus left";
				} else if (pos.endsWith("S")) {
					vert = "Supine";
				} else if (pos.endsWith("P")) {
					vert = "Prone";
				}
				String horiz = "";
				if (pos.startsWith("HF")) {
					horiz = "Head first";
				} else if (pos.startsWith("FF")) {
					horiz = "Feet first";
				}
				
				positionString = "Patient position: " + vert + " / " + horiz;
			}
			text1.setText(idString + "\n" + nameString + "\n" + treatmentString + "\n" + planString + "\n"
				+ positionString);
			textPane.add(text1);
		}
		textPane.validate();
		
		// Each refresh installs a new table model, and a null layer gets an empty
		// DefaultTableModel so no stale beams remain; a layer without a header still fills the
		// beam table while the text is cleared.
		if (getStudyLayer() != null) {
			DefaultListModel beams = getStudyLayer().getBeams();
			BeamsTableModel myModel = new BeamsTableModel(beams);
			myTable.setModel(myModel);
		} else {
			myTable.setModel(new DefaultTableModel());
		}
	}
	
	public void finish() {
		myTable.getColumnModel().removeColumnModelListener(this);
		super.finish();
	}
	
	public void columnAdded(TableColumnModelEvent e) {
	}
	
	public void columnMarginChanged(ChangeEvent e) {
	}
	
	public void columnMoved(TableColumnModelEvent e) {
	}
	
	public void columnRemoved(TableColumnModelEvent e) {
	}
	
	public void columnSelectionChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {// Ne pas re-generer en cas de
										// glisser/deplacer
			return;
		}
		
		beamOutline.invalidate();
		beamOutline.removeAll();
		if (getStudyLayer() != null) {
			// Column 0 is not a beam, so column n maps to beam n-1; for example column 2 shows
			// beams element 1, while -1 (nothing selected) or 0 leaves the outline empty, and the
			// upper bound keeps elementAt in range.
			int selected = myTable.getSelectedColumn();
			LOGGER.info(" " + selected);
			DefaultListModel beams = getStudyLayer().getBeams();
			if (selected > 0 && selected <= beams.size()) {
				RTBeam selectedBeam = (RTBeam) beams.elementAt(selected - 1);
				
				JPanel outline = selectedBeam.getOutlinePanel();
				// A beam without an outline panel leaves the pane empty.
				if (outline != null) {
					beamOutline.add(outline, BorderLayout.CENTER);
				}
			}
		}
		beamOutline.validate();
		// The repaint clears the drawing of a removed outline, which validate alone would not
		// redraw.
		beamOutline.repaint();
		
	}
	
}
