/*
 * Shows one preset as a colored button labelled with its name, with a tooltip listing its actions
 * one per line. A click hands the preset to the owning FilmerWindow to send. A popup-trigger mouse
 * event opens a menu with Edit and Delete. Edit runs FilmerDestinationPresetDialog and then passes
 * the preset to the manager's modifyPreset. Delete removes it through destroyInfo and asks the
 * window to rebuild its preset buttons.
 */
package lorratec.om;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lorratec.awt.search.ColoredButton;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;

public class FilmerDestinationPresetButton extends ColoredButton {

    private FilmerDestinationPreset preset;
    private FilmerWindow            owner;

    public FilmerDestinationPresetButton(final FilmerDestinationPreset preset, final FilmerWindow owner) {
        super(preset.getName());
        this.preset = preset;
        this.owner = owner;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(7, 7, 5, 5));

        final StringBuilder builder = new StringBuilder();
        final ArrayList<FilmerDestinationAction> actions = preset.getActions();
        for (final FilmerDestinationAction action : actions) {
            // Puts a <br> before every action except the first found, so the HTML tooltip shows
            // one action per line with 1.6 line spacing.
            if (actions.indexOf(action) > 0) {
                builder.append("<br>");
            }
            builder.append(action.toStringFormatted());
        }
        setToolTipText(String.format("<html><div style=line-height:1.6>%s</div></html>", builder.toString()));

        addActionListeners();
        addMouseListeners();
    }

    private void addActionListeners() {
        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                owner.sendFromPreset(preset);

            }
        });

    }

    private void addMouseListeners() {
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two events reports it.
                if (!e.isPopupTrigger()) {
                    return;
                }
                showPopup(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                showPopup(e);
            }
        });

    }

    private void onModification() {
        // The result is read as soon as setVisible returns. On OK, the dialog's validateInput has
        // already written the edits into this same preset object and called addUniquePreset,
        // before modifyPreset runs here.
        final FilmerDestinationPresetDialog dialog = new FilmerDestinationPresetDialog(preset, owner);
        dialog.setVisible(true);
        if (dialog.isOkResult()) {
            FilmerDestinationPresetManager.getPresetManager()
                    .modifyPreset(preset);
        }
    }

    private void showPopup(final MouseEvent e) {
        // Create popup menu
        final JPopupMenu menu = new JPopupMenu();

        final JMenuItem modify = new JMenuItem(Language.translate("Edit"));
        menu.add(modify);
        modify.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                onModification();
                // The owner is revalidated and repainted so the edited preset is redrawn.
                owner.revalidate();
                owner.repaint();
            }
        });

        final JMenuItem delete = new JMenuItem(Language.translate("Delete"));
        menu.add(delete);
        delete.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                FilmerDestinationPresetManager.getPresetManager()
                        .destroyInfo(preset);
                // True whenever owner is not null, so the refresh is skipped only when there is no
                // owner.
                if (owner instanceof FilmerWindow) {
                    owner.refreshActionPresets();
                }
            }
        });

        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }

    }

}
