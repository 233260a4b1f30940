package lorratec.om.label;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomStudyViewer;
import lorratec.util.VectorUtilities;

/*
 * This class is a panel that can display a label list.
 */
public class LabelListDisplayComponent extends JPanel implements ListDataListener {

	/**
	 * Lists this panel is currently registered on; they are replaced as a whole by
	 * displayLabelsLists.
	 */
	private List<LabelList> labelLists = new ArrayList<LabelList>();
	/**
	 * Placeholder shown when there is nothing to display; refresh checks it by identity.
	 */
	private Label emptyLabel = new Label("dummyLabel", " ", "", "", false, true, -1, new LabelUser(""));

	public LabelListDisplayComponent() {
		setLayout(new LimitedWidthFlowLayout(this, getParent()));
	}

	public void displayLabelsForDoc(DocMM doc) {
		List<DocMM> docs = new ArrayList<DocMM>();

		if (doc != null) {
			docs.add(doc);
			displayLabelsForDocs(docs);
		} else
			displayLabelsForDocs(null);
	}

	/**
	 * Displays the labels of the first element of each network document.
	 */
	public void displayLabelsForDocs(List<DocMM> docMMs) {
		List<LabelList> labelLists = new ArrayList<LabelList>();

		if (docMMs != null)
			for (DocMM doc : docMMs) {
				if (doc == null)
					continue;

				// Only network documents contribute, and only the labels of their first element.
				if (DicomStudyViewer.isNetworkDocument(doc)) {
				ElMM el = (ElMM) doc.getFirstElement();
				LabelList labels = el.getLabels();
				labelLists.add(labels);
				}
			}

		displayLabelsLists(labelLists);
	}

	public void displayLabelList(LabelList labels) {
		List<LabelList> labelLists = new ArrayList<LabelList>();
		labelLists.add(labels);
		displayLabelsLists(labelLists);
	}

	public void displayLabelsLists(List<LabelList> labelLists) {
		// we remove this panel from the listening lists
		for (LabelList labels : this.labelLists) {
			labels.removeListDataListener(this);
		}
		this.labelLists.clear();
		for (LabelList labels : labelLists) {
			this.labelLists.add(labels);
			labels.addListDataListener(this);
		}
		refresh();
	}

	/**
	 * This method returns the default background color for this type of
	 * component.
	 */
	public static Color getDefaultBackgroundColor() {
		Color color = UIManager.getColor("Lorratec.Browser.LabelList.background");
		if (color != null)
			return color;
		else
			return Color.lightGray;
	}

	public static Border getDefaultBorder() {
		Border border = UIManager.getBorder("Lorratec.Browser.LabelList.border");
		if (border != null)
			return border;
		else
			return BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray);
	}

	public static Border getLabelDefaultBorder() {
		Border border = UIManager.getBorder("Lorratec.Browser.Label.border");
		if (border != null)
			return border;
		else
			return BorderFactory.createEmptyBorder(3, 3, 3, 3);
	}

	public void refresh() {
		// Swing components must be changed on the event thread, so calls from other threads are
		// posted there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
			return;
		}

		// Skips rebuilding when the placeholder is already the only child.
		if (labelLists.isEmpty() && getComponentCount() == 1
				&& getComponent(0) instanceof LabelDisplayLabel && ((LabelDisplayLabel) getComponent(0)).getLabel() == emptyLabel) {
			return; // No need to do anything.
		}
		
		if (labelLists.isEmpty()){
			removeAll();
			add(new LabelDisplayLabel(emptyLabel));
		} else {
			LabelList labelsToDisplay = new LabelList();
			for (LabelList labelList : labelLists){
				labelsToDisplay.addAll(labelList.getVisibleLabels(thisLorratecApplication.getCurrentUserInstance()));
			}
			// we remove double entries
			VectorUtilities.removeDoubleEntries(labelsToDisplay, new VectorUtilities.EqualComparator());
			// we add all visible labels in the correct order
			Vector<Label> sorted = VectorUtilities.sort(labelsToDisplay, new LabelSortComparator());
			// Components are rebuilt only when the sorted labels differ by identity or order from
			// the current children.
			if (sorted.size() == getComponentCount()) {
				boolean changed = false;
				for (int i = 0; i < sorted.size() && !changed; i++) {
					if (i > getComponentCount()) {
						changed = true;
					} else {
						Component comp = getComponent(i);
						if (!(comp instanceof LabelDisplayLabel)) {
							changed = true;
						} else {
							Label label = ((LabelDisplayLabel) comp).getLabel();
							if (label != sorted.get(i)) {
								changed = true;
							}
						}
					}
				}
				if (!changed) {
					return; // No need to rebuild the component
				}
			}

			removeAll();
			for (Label label : sorted) {
				add(new LabelDisplayLabel(label));
			}
			// When no visible labels are left, the placeholder keeps the panel from being empty.
			if (labelsToDisplay.isEmpty()) {
				add(new LabelDisplayLabel(emptyLabel));
			}
		}
		invalidate();
		validate();
		if (getParent() != null) {
			// if some components are added to the container directly, those
			// components arn't layouted so their y coordinate is wrong. This
			// will fix the position.
			getParent().invalidate();
			getParent().validate();
			getParent().repaint();
		}

        // Visibility is re-evaluated on every refresh that rebuilds the panel.
        setVisible(ClientLabelManager.getInstance().isLabelViewAllowed());
	}

	public void contentsChanged(ListDataEvent e) {
		refresh();
	}

	public void intervalAdded(ListDataEvent e) {
		refresh();
	}

	public void intervalRemoved(ListDataEvent e) {
		refresh();
	}

	/** This label has a color corresponding to a given label. */
	private static class LabelDisplayLabel extends JLabel {
		private final Label label;

		public LabelDisplayLabel(Label label) {
			this.label = label;
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			updateFromLabel();
		}

		/** Updates all of the properties of the field depending on the label. */
		private void updateFromLabel() {
			// -1 means no color: the label stays transparent and uses the default text color.
			if (label.getColor() == -1) {
				setOpaque(false);
				setForeground(UIManager.getColor("Label.foreground"));
			} else {
				setOpaque(true);
				setBackground(new Color(label.getColor()));
				setForeground(label.getForegroundColor());
			}
			setText(label.getDisplayName());
			setToolTipText(label.getDescription());
		}

		public Label getLabel() {
			return label;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Update the layout's max width to the current width.
		((LimitedWidthFlowLayout) getLayout()).setMaxWidth(getWidth());
	}

	public void setMaxWidth(int maxWidth) {
		((LimitedWidthFlowLayout) getLayout()).setMaxWidth(maxWidth);
	}
}
