/*
 * Provides the media-state part of a search panel: one check box per queue state, laid out two per
 * row in a GridBagLayout. The boxes are built once, by the first call from buildComponent or
 * refreshFromSearchModel that finds queue states. refreshFromSearchModel copies the model's flags
 * into the boxes, and updateSearchModel writes each box's state back. Both match boxes to flags by
 * index.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

import lorratec.awt.search.SearchGUI;
import lorratec.db.Correspondancies;
import lorratec.generic.SearchModel;
import lorratec.util.Language;

public class MediaStateOptionPanel extends JPanel implements SearchGUI.SearchOptionPanel {

	private static final long serialVersionUID = 1L;
	private JCheckBox[] mediaStates = null;

	private void buildMediaStateOptions(JPanel panel) {
		// Builds lazily, only while the array is still null and some queue states exist.
		if (mediaStates==null && Correspondancies.getNbQueueStates()>0) {
			mediaStates = new JCheckBox[Correspondancies.getNbQueueStates()];
			int states[] = {0, 1, 2, 3, 4, 5, 6, 7};
			int gridx = 0, gridy = 0;
			for (int id : states) {
				// state 1 is internal and gets no check box in the panel
				boolean internal = id == 1;
				String text = Correspondancies.getQueueStateFromI(id);
				mediaStates[id] = new JCheckBox(Language.translate(text));
				final JCheckBox checkBox = mediaStates[id];
				checkBox.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
				checkBox.setOpaque(false);
				if (!internal) {
					panel.add(checkBox,
							new GBC(gridx, gridy).setAnchor(GridBagConstraints.WEST).setFill(GridBagConstraints.VERTICAL).setIpad(10,5));
				}
				// The grid position advances for every id, including the skipped state 1, so its
				// cell stays empty: id 0 goes to (0,0), id 2 to (0,1), id 3 to (1,1).
				if (++gridx == 2) {
					gridx = 0;
					gridy++;
				}
			}
		}
	}

	@Override
	public Component buildComponent(Border outsideBorder) {
		java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
		setLayout(layout);

		add(Box.createVerticalGlue());


		if(Correspondancies.getNbQueueStates() > 0)
			buildMediaStateOptions(this);

		// The empty border adds 10 pixels left and right inside the caller's outside border.
		setBorder(BorderFactory.createCompoundBorder(outsideBorder, BorderFactory.createEmptyBorder(0, 10, 0, 10)));

		setBackground(SearchGUI.getSearchBackground());
		return this;
	}

	public void refreshFromSearchModel(SearchModel searchModel) {

		buildMediaStateOptions(this);
		if (mediaStates!=null)
		{
			if (searchModel.mediaStates!=null){
				for (int i=0;i<searchModel.mediaStates.length;i++) {
					mediaStates[i].setSelected(searchModel.mediaStates[i]);
				}
			}
			else{
				// A model with no flags clears every box.
				for (JCheckBox mediaState : mediaStates)
					mediaState.setSelected(false);
			}
		}
	}

	public void updateSearchModel(SearchModel searchModel) {
		if (mediaStates != null){
			// Writes every box back by index, including the hidden state 1 box.
			for (int i=0;i<mediaStates.length;i++)
				searchModel.setMediaStates(i, mediaStates[i].isSelected());
		}
	}
}
