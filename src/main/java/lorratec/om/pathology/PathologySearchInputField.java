/*
 * Builds a Swing panel for entering a pathology: an auto-completing keyword field in the centre, a
 * classification chooser button on the left and a button on the right that opens the
 * classification's own search GUI. The current classification supplies the completer's keywords
 * and the id used to build a PathologyInformation. Changes to the classification list arrive
 * through an event listener that is registered in the constructor and removed in removeNotify.
 * getText and setText convert between the panel and the "classificationId:keyword" form.
 */
package lorratec.om.pathology;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import lorratec.awt.ExtendedTextField;
import lorratec.awt.ImageIconManager;
import lorratec.awt.JLargePopupMenu;
import lorratec.awt.completer.CompleterTextField;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class PathologySearchInputField extends JPanel {

    /**
     * This is the last pathology set, or the one built by getText. setClassification writes the
     * new classification id into this same object, so a caller holding it sees the change.
     */
    private PathologyInformation pathology;

    protected CompleterTextField field = new PathologyCompleterTextField();
    protected JButton classificationButton = new JButton("C");
    protected JButton representationButton = new JButton("...");
    /**
     * Compared by identity; when null, no keywords are loaded and the representation button is
     * hidden.
     */
    private PathologyClassification currentClassification = null;

    private IEventListener classificationListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof PathologyClassificationManager.PathologyClassificationListChangedEvent) {
                onPathologyClassificationListChanged();
            }
        }

    };

    public PathologySearchInputField() {
        field.setCorrectCase(true);
        field.setCaseSensitive(false);

        classificationButton.setMargin(new Insets(0, 0, 0, 0));
        classificationButton.setToolTipText(Language.translate("Select a pathology classification"));
        ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("classification.gif");
        if (icon != null) {
            classificationButton.setIcon(icon);
            // The "C" text is cleared only when the icon loads, so the button shows either the
            // letter or the icon.
            classificationButton.setText("");
        }
        classificationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSelectClassification();
            }
        });

        representationButton.setMargin(new Insets(0, 0, 0, 0));
        representationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDisplayRepresentation();
            }
        });

        BorderLayout borderLayout = new BorderLayout();
        setLayout(borderLayout);

        add(new ExtendedTextField(field), BorderLayout.CENTER);
        add(classificationButton, BorderLayout.WEST);
        add(representationButton, BorderLayout.EAST);

        // Run once before registering the listener so that the button visibility and the starting
        // classification are set from the current list.
        onPathologyClassificationListChanged();
        PathologyClassificationManager.getInstance().getEventProducer().addEventListener(classificationListener);

        setClassification(ClientPathologyClassificationManager.getInstance().getDefaultClassification());
    }

    private void onPathologyClassificationListChanged() {
        ClientPathologyClassificationManager manager = ClientPathologyClassificationManager.getInstance();

        List<PathologyClassification> classifications = manager.getAvailableClassifications();
        // The chooser is shown only when there is more than one classification to pick from.
        classificationButton.setVisible(classifications.size() > 1);

        if (currentClassification != null) {
            // Fetching again by id puts the object from the reloaded list in place of the old one.
            // Whatever the manager returns for that id, null included, becomes the current
            // classification.
            setClassification(manager.getClassification(currentClassification.getId()));
        } else {
            setClassification(ClientPathologyClassificationManager.getInstance().getDefaultClassification());
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        PathologyClassificationManager.getInstance().getEventProducer().removeEventListener(classificationListener);
    }

    private void onSelectClassification() {
        JPopupMenu menu = new JLargePopupMenu();

        List<PathologyClassification> availableClassifications = ClientPathologyClassificationManager.getInstance().getAvailableClassifications();
        for (PathologyClassification classification : availableClassifications) {
            menu.add(new ClassificationMenuItem(classification));
        }

        Rectangle bounds = classificationButton.getBounds();
        // A y offset of the button's height opens the menu just below the button.
        menu.show(classificationButton, 0, bounds.height);
    }

    private void onDisplayRepresentation() {
        if (currentClassification != null) {
            IPathologyClassificationGUI gui = currentClassification.getRepresentation().getSearchGUI(thisLorratecApplication.getReferenceFrame());

            // To be modal
            gui.setVisible();

            // Get back the selected keyword
            String keyword = gui.getKeyword();
            if (keyword != null) {
                setPathology(new PathologyInformation(currentClassification.getId(), keyword));
            }
        }
    }

    //
    // CLASS
    //
    private class ClassificationMenuItem extends JCheckBoxMenuItem {

        public ClassificationMenuItem(final PathologyClassification classification) {
            super(classification.getName());

            // Identity comparison ticks only the item for the current classification.
            setSelected(classification == currentClassification);

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setClassification(classification);
                    // Saving the choice as the default makes panels built later start with it,
                    // since the constructor reads the default.
                    ClientPathologyClassificationManager.getInstance().setDefaultClassification(classification);
                }
            });
        }

    }

    private static class PathologyCompleterTextField extends CompleterTextField {

        public PathologyCompleterTextField() {
            // Starts with no matches; setClassification loads the keywords.
            super(new String[0], true);
        }

        @Override
        public int getCompleterWindowWidth() {
            // The completer popup is as wide as the field's parent container.
            return getParent().getWidth();
        }
    }

    public void setPathology(PathologyInformation pathology) {
        this.pathology = pathology;
        if (pathology != null && !pathology.isEmpty()) {
            try {
                // The adjusting flag brackets the text change, and the finally block resets it
                // even if setText throws.
                field.setAdjusting(true);
                field.setText(pathology.getKeyword());
            } finally {
                field.setAdjusting(false);
            }

            // The classification is looked up from the pathology's own id. setClassification then
            // writes that classification's id back into the same object.
            PathologyClassification classification = ClientPathologyClassificationManager.getInstance().getClassification(pathology.getClassificationId());
            setClassification(classification);
        } else {
            // A null or empty pathology clears the text but keeps the current classification.
            try {
                field.setAdjusting(true);
                field.setText("");
            } finally {
                field.setAdjusting(false);
            }
        }
    }

    protected void setClassification(PathologyClassification classification) {
        // The same object means no reload. Passing null while one is set clears the current
        // classification.
        if (currentClassification != classification) {
            currentClassification = classification;

            // set
            if (currentClassification != null) {
                if (pathology != null) {
                    // only apply new classification on original pathology object if
                    // it exists : else it will be done with getText
                    pathology.setClassificationId(currentClassification.getId());
                }
                // The completer takes the new classification's keywords, the tip shows its id and
                // the field takes focus.
                field.setCompleterMatches(currentClassification.getKeywords().toArray());
                field.setTip(classification.getId());
                field.requestFocusInWindow();
            }
        }
        // Runs even when nothing changed, so the visibility always follows the current
        // classification.
        representationButton.setVisible(currentClassification != null);
    }

    /**
     *
     * @return the pathology unique id : "classificationId:keyword", or an empty string
     * @see #getPathology
     */
    public String getText() {
        // Each call replaces the stored pathology with one built from the current classification
        // and the field text. For example "ICD" and "flu" give "ICD:flu", and an empty field gives
        // "".
        pathology = new PathologyInformation(currentClassification != null ? currentClassification.getId() : null, field.getText());
        if (pathology.isEmpty()) {
            return "";
        }
        return pathology.getUniqueId();
    }

    /**
     * Init our components with a unique id formatted String.
     *
     * @param text in unique id format : "classificationId:keyword"
     */
    public void setText(String text) {
        // Empty or unparseable text gives null, and setPathology(null) then clears the field.
        pathology = PathologyInformation.createFromUniqueId(text);
        setPathology(pathology);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three child components change state.
        field.setEnabled(enabled);
        classificationButton.setEnabled(enabled);
        representationButton.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        field.requestFocus();
    }

    public PathologyInformation getPathology() {
        return pathology;
    }
}
