/*
 * Shows a dialog that lists the color tables held by the shared ClutManager and applies the chosen
 * one, by name, to an ImageSliceViewer. The Apply button and a double click both apply the
 * selection at once, and OK also applies it through validateInput. The table in use when the
 * dialog opens is recorded first, so that cancel can put it back. Cancel skips that restore in
 * workspaces whose id mentions mednuc.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorratec.awt.AbstractDialogOld;
import lorratec.util.Language;

public class ClutChooser extends AbstractDialogOld {
    ImageSliceViewer dw = null;

    JList list1 = null;

    String originalClut = null;

    /**
     * ClutChooser constructor.
     */
    public ClutChooser(ImageSliceViewer dwP) {
        super(dwP, Language.translate("Choose the Color Look-Up Table"));
        dw = dwP;
        // Any failure, such as a study with no slices, leaves originalClut null, and cancel then
        // keeps whatever table was applied last.
        try {
            if (dw.getLastClickedImageSlice() != null) {
                // The slice that was clicked last wins; otherwise the first slice of the displayed
                // study gives the table.
                originalClut = dw.getLastClickedImageSlice().getSliceParam().getClutName();
            } else {
                originalClut = dw.getCurrentDisplayedStudy().getDicomStudy().data.get(0).getSliceParam().getClutName();
            }
        }
        catch (Throwable e) {
            originalClut = null;
        }
        buildMainPane();
        buildTheGUI();
    }

    private void buildTheGUI() {
        JPanel centralPanel = getMainPanel();
        centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
                10));
        centralPanel.setLayout(new BorderLayout());
        //GUI code
        list1 = new JList(ClutManager.getInstance().getListModel());
        JScrollPane listScroll = new JScrollPane(list1);
        centralPanel.add("Center", listScroll);
        list1.setCellRenderer(new PresetManager.PresetCellRenderer());
        SymMouse aSymMouse = new SymMouse();
        list1.addMouseListener(aSymMouse);
        pack();
    }

    @Override
    protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
        JButton apply = new JButton(Language.translate("Apply"));
        buttonsPanel.add(apply);
        apply.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateInput();
            }
        });
    }

    @Override
    protected boolean validateInput() {
        // validateInput always returns true, whether or not an item is selected; with no selection
        // nothing is applied.
        Info choice =  (Info) list1.getSelectedValue();
        if (choice != null) {
            dw.applyNewClut(choice.getName());
        }
        return true;
    }

    // outside a mednuc workspace, cancelling restores the original clut
    @Override
    protected void cancel() {
        // This reduces to: no workspace id, or an id containing neither "mednuc" nor "Mednuc", and
        // a recorded original. For example, the id "WS_Mednuc_1" keeps the table that was chosen
        // last.
        if (((dw.getWorkspaceId() == null) || ((dw.getWorkspaceId() != null) && (!dw.getWorkspaceId().contains("mednuc") && !dw.getWorkspaceId().contains("Mednuc")))) && (originalClut != null)) {
            dw.applyNewClut(originalClut);
        }
        super.cancel();
    }

    //	Affiche la selection
    class SymMouse extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            Object object = event.getSource();
            // A single click only selects an item; a double click on the list also applies it.
            if ((object == list1) & (event.getClickCount() == 2)) {
                dw.applyNewClut(((Clut)list1.getSelectedValue()).getName());
            }
        }
    }
}
