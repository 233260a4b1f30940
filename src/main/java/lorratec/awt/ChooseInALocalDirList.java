/*
 * Lets the user edit a list of local directory paths. The constructor copies the given list into a
 * DefaultListModel, and initDialog shows it in a multi-select JList with Add, Remove and Close
 * buttons in an east-side column. Add appends a directory chosen in a file chooser, and Remove
 * deletes the selected entries; both set the changed flag. Close joins the model's current entries
 * with ";", stores the result as the "myDocPath" property, saves that parameter for the BorneGUI
 * owner and closes the dialog.
 */
package lorratec.awt;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class ChooseInALocalDirList extends AbstractDialog {
    private BorneGUI borne = null;

    /**
     * Kept only as a reference; every edit goes to listModel, not to this list.
     */
    private List<String> originalDirectories = null;
    private JList list = null;
    private DefaultListModel listModel = null;
    /**
     * Set to true by any add or remove, even if a later edit undoes it; exposed through isChanged.
     */
    private boolean changed = false;

    JButton buttonAdd = null;
    JButton buttonRemove = null;
    JButton buttonClose = null;

    public ChooseInALocalDirList(List<String> dir, BorneGUI borneGui) {
        super(borneGui, Language.translate("Change local directory list"));
        // Places the button panel on the east side of the dialog.
        setButtonPanelConstraints("East");
        borne = borneGui;
        originalDirectories = dir;

        listModel = new DefaultListModel();
        // The given list must be non-null, since the for-each would throw NullPointerException on
        // null.
        for (String aDir : dir) {
            listModel.addElement(aDir);
        }
    }

    @Override
    protected void initDialog() {
        // Entries shown are whatever listModel holds, i.e. the constructor's copy plus later
        // edits.
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JScrollPane scrollList = new JScrollPane(list);
        getMainPanel().add("Center", scrollList);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });

        // The buttons must exist before onSelectionChanged runs, because it dereferences all
        // three.
        initButtonPanel(getButtonPanel());
        // The initial call disables Remove while nothing is selected.
        onSelectionChanged();
    }

    private void initButtonPanel(JPanel buttonPanel) {
        GridLayout buttonsLayout = new GridLayout(0, 1);
        buttonsLayout.setVgap(10);
        buttonPanel.setLayout(buttonsLayout);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));

        buttonAdd = new JButton(Language.translate("Add") + "...");
        buttonAdd.setMinimumSize(new Dimension(70, 20));
        buttonAdd.setMaximumSize(new Dimension(130, 30));
        buttonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        });
        buttonPanel.add(buttonAdd);

        buttonRemove = new JButton(Language.translate("Remove") + "...");
        buttonRemove.setMinimumSize(new Dimension(70, 20));
        buttonRemove.setMaximumSize(new Dimension(130, 30));
        buttonRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });
        buttonPanel.add(buttonRemove);

        buttonPanel.add(Box.createVerticalGlue());

        buttonClose = new JButton(Language.translate("Close"));
        buttonClose.setMinimumSize(new Dimension(70, 20));
        buttonClose.setMaximumSize(new Dimension(130, 30));
        buttonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onClose();
            }
        });
        buttonPanel.add(buttonClose);
    }

    private void onSelectionChanged() {
        // getSelectedValue returns null when the selection is empty, which is the only case that
        // disables Remove.
        boolean isSelected = (list.getSelectedValue() != null);

        buttonAdd.setEnabled(true);
        buttonRemove.setEnabled(isSelected);
        buttonClose.setEnabled(true);
    }

    public void onAdd() {
        // The chooser opens in the process's current working directory.
        JFileChooser fd = new JFileChooser(new File("."));
        fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fd.setMultiSelectionEnabled(false);
        if (fd.showDialog(this, Language.translate("Select Directory")) == JFileChooser.APPROVE_OPTION) {

            File dir = fd.getSelectedFile();
            if (dir != null) {
                // Appended without checking for duplicates, so the same directory can appear more
                // than once.
                listModel.addElement(dir.getAbsolutePath());
                onSelectionChanged();
                changed = true;
            }
        }
    }

    public void onRemove() {
        // getSelectedValues returns the selected entries in ascending index order.
        Object[] values = list.getSelectedValues();
        if ((values == null) || (values.length == 0)) {
            return;
        }

        // As values are in ascending order the orginial indexes
        // could change just after removing one value.
        for (int i = values.length - 1; i >= 0; i--) {
            // removeElement deletes the first entry equal to each value, so removal works by value
            // rather than by index.
            listModel.removeElement(values[i]);
        }
        onSelectionChanged();
        changed = true;
    }

    public void onClose() {
        Vector items = new Vector();
        for (int i = 0; i < listModel.size(); i++) {
            String path = (String) listModel.elementAt(i);
            items.addElement(path);
        }
        // StringUtilities.concatenateStrings receives the paths in list order with ";" as the
        // separator argument.
        String localDocPath = StringUtilities.concatenateStrings(items, ";");
        // The joined string replaces the whole "myDocPath" value, and saveThisUserParameter is
        // then called for the same key with this dialog's BorneGUI.
        thisLorratecApplication.setProperty("myDocPath", localDocPath);
        thisLorratecApplication.saveThisUserParameter(borne, "myDocPath");
        // Close saves the list even when changed is false.
        closeDialog();
    }

    public boolean isChanged() {
        return changed;
    }
}
