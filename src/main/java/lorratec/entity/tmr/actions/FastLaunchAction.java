/*
 * A keyboard launcher, bound to Ctrl+Space, that shows a searchable list of the actions currently
 * usable and runs the one picked. actionPerformed builds an OK/Cancel dialog, shows it, and when
 * isOkResult is true forwards the original event to the chosen action. The dialog collects the
 * actions that are both valid and enabled, sorts them, and displays them through a filter model
 * driven by the search field. The OK button and validateInput both rely on getAction, which takes
 * the selected entry, or the only remaining entry when the filter leaves exactly one.
 */
package lorratec.entity.tmr.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.DelayedDocumentListener;
import lorratec.awt.FilteredListModel;
import lorratec.awt.accelerators.AcceleratorsDialog;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToolbarConfigurationGui;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class FastLaunchAction extends Action {

    /**
     * An inner class so it can read owner, actionList and the enclosing action's name.
     */
    private class FastLaunchDialog extends AbstractOkCancelDialog {

        private List<Action> definedActions;
        private DefaultListModel availableActionsModel = new DefaultListModel();
        private JList availableActionsList = new JList(availableActionsModel);

        /**
         * Preferred size of the scrolled list, 300 by 370 pixels.
         */
        private final Dimension listDimension = new Dimension(300, 370);

        public FastLaunchDialog() {
            super(FastLaunchAction.this.owner, FastLaunchAction.this.getName());
        }

        @Override
        protected void initDialog() {
            super.initDialog();

            getMainPanel().setLayout(new BorderLayout(10, 10));

            // A snapshot taken each time the dialog is built; actions disabled at that moment are
            // left out even if they become enabled while it is open.
            definedActions = VectorUtilities.collect(FastLaunchAction.this.actionList.getActions(), new Condition<Action>() {
                @Override
                public boolean test(Action object) {
                    return object.isValid() && object.isActionEnabled();
                }
            });
            definedActions = VectorUtilities.sort(definedActions, new AcceleratorsDialog.ActionComparator());

            // The renderer is given the action list's separator object so separator entries draw
            // differently from actions.
            availableActionsList.setCellRenderer(new ToolbarConfigurationGui.ActionListCellRenderer(ActionList.getSeparatorObject()));
            availableActionsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            for (Action action : definedActions) {
                availableActionsModel.addElement(action);
            }
            JScrollPane scrollList = new JScrollPane(availableActionsList);
            scrollList.setPreferredSize(listDimension);
            getMainPanel().add(scrollList, BorderLayout.CENTER);

            JPanel searchPanel = new JPanel();
            final JTextField searchField = new JTextField();
            searchPanel.setLayout(new BorderLayout(10, 0));
            searchPanel.add(new JLabel(Language.translate("Search")), BorderLayout.WEST);

            // Wraps the original model so filtering leaves availableActionsModel untouched; from
            // here on getModel returns the filter model, which the key bindings, data listener and
            // getAction all read.
            final FilteredListModel filterModel = new FilteredListModel(availableActionsList.getModel());
            availableActionsList.setModel(filterModel);

            // The search text is lowercased once per callback and captured by the new filter, so
            // matching is case-insensitive.
            searchField.getDocument().addDocumentListener(new DelayedDocumentListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final String searchText = searchField.getText().toLowerCase();

                    if (searchText.isEmpty()) {
                        // An empty search removes the filter and shows every collected action
                        // again.
                        filterModel.setFilter(null);
                    } else {
                        filterModel.setFilter(new Condition<Object>() {
                            @Override
                            public boolean test(Object object) {
                                // Entries that aren't actions, such as separators, never match a
                                // search.
                                if (!(object instanceof Action)) {
                                    return false;
                                }

                                Action label = (Action) object;
                                // Substring match on either the name or the toolbar button name,
                                // e.g. typing "exi" keeps an action named "Exit".
                                return label.getName().toLowerCase().contains(searchText)
                                        || label.getToolbarButtonName().toLowerCase().contains(searchText);
                            }
                        });
                    }
                }

            }));

            // Condition 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the arrow keys work while
            // focus is still in the search field.
            InputMap inputMap = getMainPanel().getInputMap(1);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "Down");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "Up");

            ActionMap actionMap = getMainPanel().getActionMap();
            actionMap.put("Down", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Down from the search field selects the first visible entry and moves focus
                    // into the list.
                    availableActionsList.setSelectedIndex(0);
                    availableActionsList.ensureIndexIsVisible(0);
                    availableActionsList.requestFocus();
                }
            });

            actionMap.put("Up", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Up selects the last visible entry, so the list can be entered from either
                    // end.
                    int index = availableActionsList.getModel().getSize() - 1;
                    availableActionsList.setSelectedIndex(index);
                    availableActionsList.ensureIndexIsVisible(index);
                    availableActionsList.requestFocus();
                }
            });

            searchPanel.add(searchField, BorderLayout.CENTER);
            getMainPanel().add(searchPanel, BorderLayout.NORTH);

            availableActionsList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click confirms like OK; other clicks keep the normal selection
                    // behaviour.
                    if (e.getClickCount() != 2) {
                        super.mouseClicked(e);
                    } else {
                        e.consume();
                        onOk();
                    }
                }
            });

            // Registered on the filter model, so OK is re-evaluated whenever filtering changes the
            // visible entries, e.g. narrowing to a single entry enables OK with nothing selected.
            availableActionsList.getModel().addListDataListener(new ListDataListener() {
                @Override
                public void contentsChanged(ListDataEvent e) {
                    enableOkButton();
                }

                @Override
                public void intervalAdded(ListDataEvent e) {
                    enableOkButton();
                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                    enableOkButton();
                }
            });
            availableActionsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    enableOkButton();
                }
            });

            // Sets the initial OK state before any typing or selection.
            enableOkButton();
            // Focus is requested on a later event-queue turn so typing goes straight into the
            // search field.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    searchField.requestFocus();
                }
            });
        }
        
        private void enableOkButton() {
            // Queued on the event thread so the button reflects the model after the current change
            // has finished; any exception from getAction leaves OK disabled.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        getOkButton().setEnabled(getAction() != null);
                    } catch (Exception e) {
                        getOkButton().setEnabled(false);
                    }
                }
            });
        }

        @Override
        protected boolean validateInput() throws Exception {
            // Same rule as the OK button's state.
            return getAction() != null;
        }

        public Action getAction() {
            // A selection wins; otherwise a filtered list holding exactly one entry yields that
            // entry, so a unique search term plus OK runs it; zero or several unselected entries
            // give null.
            if (availableActionsList.getSelectedValue() != null) {
                return (Action) availableActionsList.getSelectedValue();
            } else if (availableActionsList.getModel().getSize() == 1) {
                return (Action) availableActionsList.getModel().getElementAt(0);
            } else {
                return null;
            }
        }
    }
    private final Frame owner;
    private final ActionList actionList;

    public FastLaunchAction(Frame owner, ActionList actionList) {
        super("FastActionLaunch", Language.translate("Select action to perform") + "...");
        this.owner = owner;
        this.actionList = actionList;
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A new dialog each time, so the list reflects the actions' current validity and
        // enablement.
        FastLaunchDialog fastLaunchDialog = new FastLaunchDialog();
        fastLaunchDialog.setVisible(true);
        if (fastLaunchDialog.isOkResult()) {
            // The launcher's own event is passed on unchanged to the chosen action.
            fastLaunchDialog.getAction().actionPerformed(event);
        }
    }
}
