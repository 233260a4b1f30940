/*
 * Adds the MPR viewer's tool-scope buttons to the viewer's info panel, and the constructor does
 * all the work. The actions passed in must be MprImageWindowActions, or the cast throws
 * ClassCastException. An "All" radio button bound to the TADAllSlices action is created hidden,
 * and a comparison toggle is added only when that action and the viewer's comparison action both
 * exist. Each button is then placed in the next grid column using the caller's GridBagConstraints,
 * which this class advances.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.actions.Action;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindowActions;

/**
 * To separate status bar of a MPR window from other windows
 */
public class MprTADStatusBarComponent {

    private MprImageWindowActions actions;
    private JPanel container;
    private GridBagConstraints gbc;

    public MprTADStatusBarComponent(ImageSliceViewer imageSliceViewer, ImageSliceViewerActions actions, GridBagConstraints gbc) {
        this.container = imageSliceViewer.getInfoPanel();
        // Requires an MprImageWindowActions instance; any other ImageSliceViewerActions fails
        // here.
        this.actions = ((MprImageWindowActions) actions);
        // Shared with the caller, not copied, so the column increments below remain visible to it.
        this.gbc = gbc;
        buildStatusBar(imageSliceViewer);
    }

    private void buildStatusBar(ImageSliceViewer imageSliceViewer) {
        Dimension maxDimension = new Dimension(150, 20);
        Dimension minDimension = new Dimension(50, 20);

        List<AbstractButton> buttons = new ArrayList<AbstractButton>();

        Action all = actions.getAction("TADAllSlices");
        //Tools actions for All slices
        if (all != null) {
            JRadioButton tadSlices = new ImageSliceViewer.TadButton(Language.translate("All"));
            tadSlices.setModel(all.getButtonModel());
            tadSlices.setToolTipText(Language.translate("Apply tools to all slices"));
            // Starts hidden; the button shares its state with the action through the button model.
            tadSlices.setVisible(false);
            buttons.add(tadSlices);
        }


        Action linked1;
        Action linked2;
        // Because linked2 is the All action, no comparison button appears when TADAllSlices is
        // missing.
        if ((linked1 = imageSliceViewer.getComparisonButtonAction()) != null && (linked2 = all) != null) {
            buttons.add(new ImageSliceViewerComparisonStatusBarButton(imageSliceViewer, linked1, linked2).getToggleButton());
        }

        for (AbstractButton button : buttons) {
            button.setMaximumSize(maxDimension);
            button.setMinimumSize(minDimension);
            button.setFont(new Font("Dialog", Font.PLAIN, 10));
            LorratecSwingUtilities.disableFocus(button);
            // Column advances before each add: starting at gridx 3, two buttons land in columns 4
            // and 5, and the caller's gbc ends at 5.
            gbc.gridx++;
            container.add(button, gbc);
        }
    }
}
