/*
 * Modal dialog that lists candidate recipients, lets the user narrow them with a search field, and
 * passes a double-clicked user to the RecipientsManager. The users are copied and sorted once in
 * the constructor, and that copy is the set of recipients still available. A user who is added is
 * removed from both the copy and the filtered list model. After each search-text change, through
 * the DelayedDocumentListener, and after each addition, a filter is reapplied that matches the
 * search text against name or login and requires the user to still be in the copy.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractDialog;
import lorratec.awt.DelayedDocumentListener;
import lorratec.awt.FilteredListModel;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.Condition;
import lorratec.util.Language;

/**
 * Silences unchecked warnings from the raw JList, Vector and FilteredListModel types used in this
 * class.
 */
@SuppressWarnings({"unchecked"})
public class AddressBookDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public static final String WINDOW_TITLE = Language.translate("Address book");

    private RecipientsManager recipientsManager;
    private JFrame parent;
    private JTextField filter;
    // Users still available to add; AvailableRecipientsCondition tests membership in this list, so
    // the dialog shows only users held here.
    private List<UserInstance> users;

    private JScrollPane scroll;
    private JPanel emptyPanel;
    private JList recipientsList;
    private FilteredListModel filteredModel;

    public AddressBookDialog(JFrame parent, List<UserInstance> users, RecipientsManager recipientsManager) {
        super((Window) parent, WINDOW_TITLE);

        this.parent = parent;
        // The list is copied so that removals made as recipients are added do not alter the
        // caller's list. The copy is sorted once with RecipientComparator, and that gives the list
        // its display order.
        this.users = new ArrayList<UserInstance>(users);
        this.recipientsManager = recipientsManager;
        Collections.sort(this.users, new RecipientComparator());

        buildGUI();
    }

    private void buildGUI() {
        setPreferredSize(new Dimension(300, 400));
        // Modal, so showing the dialog blocks input to the other windows until it closes.
        setModal(true);

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        JLabel title = new JLabel(WINDOW_TITLE, ImageIconManager.getInstance().retrieveDefaultIcon("addressbook_32.png"), SwingConstants.LEFT);
        title.setHorizontalAlignment(SwingConstants.LEFT);
        title.setFont(title.getFont().deriveFont(20f).deriveFont(Font.BOLD));
        title.setOpaque(true);
        title.setIconTextGap(15);
        title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
        title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
        title.setBorder(new EmptyBorder(5, 5, 5, 5));
        GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GBC.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL).setSpan(2, 1);
        contentPane.add(title, gbc);

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new GridBagLayout());
        gbc = new GBC(0, 1).setWeight(1, 1).setInsets(10).setFill(GBC.BOTH);
        contentPane.add(content, gbc);

        JLabel label = new JLabel(Language.translate("Search") + " :");
        gbc = new GBC(0, 0).setWeight(0, 0).setInsets(0, 0, 0, 5).setAnchor(GBC.PAGE_START);
        content.add(label, gbc);

        filter = new JTextField();
        gbc = new GBC(1, 0).setWeight(1, 0).setFill(GBC.HORIZONTAL);
        content.add(filter, gbc);

        emptyPanel = new JPanel();
        emptyPanel.setOpaque(true);
        emptyPanel.setLayout(new BorderLayout());

        JLabel emptyLabel = new JLabel(Language.translate("No more recipient available"));
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setFont(emptyLabel.getFont().deriveFont(Font.ITALIC));
        emptyPanel.add(emptyLabel, BorderLayout.CENTER);

        // The list is first built on a Vector of the sorted users. Its model is then wrapped in a
        // FilteredListModel and swapped in, so later setFilter calls narrow what is shown without
        // rebuilding the list.
        recipientsList = new JList(new Vector(users));
        recipientsList.setCellRenderer(new AddressBookRecipientCellRenderer());
        recipientsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recipientsList.setOpaque(false);
        filteredModel = new FilteredListModel(recipientsList.getModel());
        recipientsList.setModel(filteredModel);

        recipientsList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only a double click adds a recipient; a single press just selects, and the list
                // allows one selection at a time.
                if (e.getClickCount() == 2) {
                    e.consume();
                    addSelectedRecipient();
                }
            }
        });

        scroll = new JScrollPane(recipientsList);
        gbc = new GBC(0, 1).setWeight(1, 1).setFill(GBC.BOTH).setSpan(2, 1).setInsets(10, 0, 0, 0);
        content.add(scroll, gbc);

        // Text edits reach manageListContent through DelayedDocumentListener wrapping this
        // ActionListener, so the filter is reapplied as the search text changes.
        filter.getDocument().addDocumentListener(new DelayedDocumentListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manageListContent();
            }
        }));

        // Applied once before pack so that the first display already reflects the filter and the
        // empty state.
        manageListContent();

        pack();
        AbstractDialog.positionRelativeToOwner(this, parent);
    }

    private void addSelectedRecipient() {
        UserInstance user = (UserInstance) recipientsList.getSelectedValue();
        // Without a selection or without a manager nothing changes, so a null RecipientsManager
        // leaves the list intact.
        if (user != null && recipientsManager != null) {
            recipientsManager.addRecipient(user);
            this.users.remove(user);
            this.filteredModel.removeElement(user);
            recipientsList.getSelectionModel().removeSelectionInterval(0, 0);
            manageListContent();
        }
    }

    private void manageListContent() {
        // Once every user has been added, the viewport shows emptyPanel in place of the list. The
        // copy only shrinks in this class, so the list is never put back.
        if (users == null || users.isEmpty()) {
            scroll.setViewportView(emptyPanel);
        }

        // A new condition is set on each call, and it reads the search field inside test, so the
        // filter always reflects the current text.
        filteredModel.setFilter(new AvailableRecipientsCondition());
    }

    // Builds a fresh RecipientView for each cell, with management turned off and the current
    // selection state; a value that is not a UserInstance renders as null.
    private static class AddressBookRecipientCellRenderer implements ListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value != null && value instanceof UserInstance) {
                RecipientView view = new RecipientView((UserInstance) value, null);
                view.setManageable(false);
                view.setSelected(isSelected);
                return view;
            }

            return null;
        }
    }

    private class AvailableRecipientsCondition implements Condition<UserInstance> {
        @Override
        public boolean test(UserInstance user) {
            // Lowercasing both sides makes the search case-insensitive: with "MAR" typed, the text
            // becomes "mar", which is found in the name "Maria" lowercased to "maria", so the user
            // passes this step.
            String filterText = filter.getText().toLowerCase();
            boolean condition = true;
            if (filterText != null && !filterText.isEmpty()) {
                condition &= (user.getName().toLowerCase().contains(filterText) || user.getLogin().toLowerCase().contains(filterText));
            }

            // Membership is checked whatever the search text, so even an empty field hides users
            // that were already added.
            condition &= users.contains(user);
            return condition;
        }
    }
}
