/*
 * Non-modal layer dialog that keeps a read-only details table in step with the selected layer of
 * one category. It also shows a subclass-supplied data panel, an optional comments panel and
 * optional buttons. The constructor only stores state. Nothing is laid out or listened to until a
 * subclass calls buildMainPane, which also registers the dialog on that category's layer list.
 * Each non-adjusting selection from that list refreshes the table and comments and repaints the
 * reference image window. finish undoes the registration.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import lorratec.util.Language;

public abstract class AbstractLayerDisplayer extends JDialog implements ListSelectionListener{

	protected StudyLayerList myLayerList = null;
	protected StudyLayerList.LayerCategory layerType = null;
	protected StudyLayer myStudyLayer = null;

	// Graphical components
	private boolean displayComments = false;
	private final JTable myLayerDetailsTable = new JTable();
	private final LayerCommentsPanel myComments = new LayerCommentsPanel();


	public AbstractLayerDisplayer(StudyLayerList sll, StudyLayerList.LayerCategory type,
			String title, boolean comments, Frame owner) {
		// The false flag makes the dialog non-modal, so the image windows stay usable while it is
		// open.
		super(owner, title, false);
		myLayerList = sll;
		layerType = type;
		displayComments = comments;

	}

	protected void buildMainPane() {

		// This registration stays active until finish removes it. Calling buildMainPane twice
		// would register the listener twice.
		myLayerList.getLayerList(layerType).addListSelectionListener(this);

		JPanel contentPane = new JPanel();
		getContentPane().add(contentPane);
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.setLayout(new BorderLayout());

		// Both row and column selection are off, so the details table only displays properties.
		myLayerDetailsTable.setRowSelectionAllowed(false);
		myLayerDetailsTable.setColumnSelectionAllowed(false);
		
		// definition du tableau d'infos sur le calque
		JScrollPane scrollLayerDetails = new JScrollPane(myLayerDetailsTable);
		scrollLayerDetails.setPreferredSize(new Dimension(300, 100));
		JPanel layerDetailsPane = new JPanel();
		layerDetailsPane.setBorder(new TitledBorder(
				new EtchedBorder(),
				Language
						.translate("Layer details")));
		layerDetailsPane.setLayout(new BorderLayout());
		layerDetailsPane.add(scrollLayerDetails, BorderLayout.CENTER);

		// definition du panel des données
		JScrollPane scrollLayerData = new JScrollPane(getDataPanel());
		JPanel layerDataPane = new JPanel();
		layerDataPane.setBorder(new TitledBorder(new EtchedBorder(),
				getDataPanelName()));
		layerDataPane.setLayout(new BorderLayout());
		layerDataPane.add(scrollLayerData, BorderLayout.CENTER);
       
		   // The lower area starts as the data pane alone. When comments are on, it is replaced by
		   // a vertical split with the comments under the data.
		   JComponent lowerComponent= layerDataPane;
		// definition du panel des commentaires
		if (displayComments) {
			JPanel commentsPanel = new JPanel();
			commentsPanel.setLayout(new BorderLayout());
			commentsPanel.setBorder(new TitledBorder(new EtchedBorder(),
					Language.translate("Authors and comments")));
			commentsPanel.add(myComments);
			commentsPanel.setPreferredSize(new Dimension(300, 150));
     
			lowerComponent = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					lowerComponent, commentsPanel);
		}
		
		// The outer vertical split puts layer details on top and the data (plus comments, if any)
		// below.
		JSplitPane totalPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				layerDetailsPane, lowerComponent);
		contentPane.add(totalPane, BorderLayout.CENTER);

		// definition des boutons
		JButton[] buttons = getButtons();
		// A null or empty button array adds no south panel at all.
		if (buttons != null && buttons.length > 0) {
			JPanel buttonPane = new JPanel();
			for (JButton button : buttons)
				buttonPane.add(button);
			contentPane.add(buttonPane, BorderLayout.SOUTH);
		}
		// Sizes the dialog from the preferred sizes set above: 300x100 for details and 300x150 for
		// comments.
		pack();
	}
	
	protected abstract JComponent getDataPanel();

	protected abstract String getDataPanelName();

	protected abstract JButton[] getButtons();


	// complete layer list managing
	protected void onCurrentLayerChanged() {
		// A null current layer gets an empty table model, so stale details of a previous layer are
		// not left on screen.
		myStudyLayer = myLayerList.getCurrentLayer(layerType);
		if (myStudyLayer == null)
			myLayerDetailsTable.setModel(new DefaultTableModel());
		else {
			LayersTableModel.LayerInfoTableModel detailsModel = new LayersTableModel.LayerInfoTableModel(
					myStudyLayer, LayersTableModel.propertiesExtendedWithDetails);
			myLayerDetailsTable.setModel(detailsModel);

			// Each column width comes from the model, measured with this dialog's font.
			for (int i = 0; i < myLayerDetailsTable.getColumnModel()
					.getColumnCount(); i++)
				myLayerDetailsTable.getColumnModel().getColumn(i)
						.setPreferredWidth(
								detailsModel.getColumnWidth(i, getFont()));
		}

		// updating comments tab
		myComments.setLayer(myStudyLayer);
	}

	/*
	 * Reacts to selection changes in the layer list of this displayer's layer category.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate adjusting events are skipped, so the refresh and repaint run once per
		// completed selection.
		if (e.getValueIsAdjusting())
			return;

		// changing current layer by layer choice or selection
		if (e.getSource() == myLayerList.getLayerList(layerType)) {
			onCurrentLayerChanged();
			myLayerList.getReferenceImageWindow().repaintMyDicomStudySlices();
		}
	}
	
	/**
	 * Disposes the comments panel's resources and detaches the selection listener that
	 * buildMainPane registered.
	 */
	public void finish() {
		myComments.finish();
		myLayerList.getLayerList(layerType).removeListSelectionListener(this);
	}

}
