/*
 * Holds a named preset with an optional color and an ordered list of destination actions, and
 * saves it as key=value text. write emits the name, the color as a packed RGB integer, and the
 * actions joined by ';'. A PAPER action is written bare and any other as "(TYPE,destination)".
 * read hands the reader to ConfigurationFile, which is given this object and feeds properties back
 * through onPropertyDefinition, where the fields are rebuilt. The action listener is only stored
 * and returned here.
 */
package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;
import lorratec.om.image.Info;
import lorratec.util.ConfigurationFileCommon;

public class FilmerDestinationPreset
        extends Info
        implements ConfigurationFileCommon.IConfigurationFileListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private Color                              color;
    /**
     * Starts as an empty list so addAction works after the no-argument constructor. The
     * constructor and setActions store the caller's list itself, and getActions returns it, so
     * changes made through either reference show up in the preset.
     */
    private ArrayList<FilmerDestinationAction> actions      = new ArrayList<>();
    private ActionListener actionListener;

    public FilmerDestinationPreset() {

    }

    public FilmerDestinationPreset(final String name, final ArrayList<FilmerDestinationAction> actions) {
        super(name);
        super.name = name;
        this.actions = actions;
    }

    @Override
    protected void write(final BufferedWriter file) throws Exception {
        file.write("name=" + name);
        if (null != color) {
            // getRGB packs alpha into the top byte (opaque red gives -65536). Reading it back with
            // new Color(int) yields an opaque color, so any transparency is not kept.
            file.write("\ncolor=" + color.getRGB());
        }
        // The key is written even with no actions, giving "actions=", which the reader skips
        // because the value is empty.
        file.write("\nactions=");
        boolean firstIteration = true;
        for (final FilmerDestinationAction action : actions) {
            final FilmerDestinationActionType actionType = action.getType();
            final String destination = action.getDestination();
            if (!firstIteration) {
                file.write(";");
            }

            // A PAPER action's destination is never written. For example, [PAPER, DICOM_PRINT to
            // "P1"] becomes "PAPER;(DICOM_PRINT,P1)".
            if (actionType == FilmerDestinationActionType.PAPER) {
                file.write(actionType.name());
            } else {
                file.write("(" + actionType.name() + "," + destination + ")");
            }

            firstIteration = false;
        }
    }

    @Override
    protected void read(final BufferedReader reader) throws Exception {
        final ConfigurationFile file = new ConfigurationFile(reader);
        file.load(this);
    }

    @Override
    public boolean onPropertyDefinition(final Property property) throws ConfigurationFileCommon.ParsingException {
        final String value = property.getValue();
        // Keys match case-insensitively. Unknown keys fall through the switch and still return
        // true.
        switch (property.getName().toLowerCase()) {
            case "name":
                name = value;
                break;
            case "color":
                try {
                    // A value that does not parse is logged and leaves the current color
                    // unchanged.
                    color = new Color(Integer.parseInt(value));
                } catch (final Exception e) {
                    LOGGER.error("Impossible to set the color[" + value + "]", e);
                }
                break;
            case "actions":
                // Parsed actions are appended to the existing list rather than replacing it.
                if (StringUtils.isNotEmpty(value)) {
                    final String[] actionsString = value.split(";");
                    String actionCleaned;

                    for (final String actionString : actionsString) {
                        // Strips every parenthesis and then splits on ',', so "(DICOM_PRINT,P1)"
                        // gives ["DICOM_PRINT", "P1"]. A destination holding ',', ';' or
                        // parentheses cannot pass through this format intact.
                        actionCleaned = actionString.replace("(", "").replace(")", "");
                        final ArrayList<String> actionSplitted = new ArrayList<>(Arrays.asList(actionCleaned.split(",")));
                        // valueOf throws IllegalArgumentException for a type name that matches no
                        // constant, and the exception leaves this method.
                        final FilmerDestinationActionType actionType = FilmerDestinationActionType.valueOf(
                                actionSplitted.get(0).toUpperCase());
                        String destination = null;
                        // A destination is taken only when there are exactly two parts. Any other
                        // count is treated as having no destination.
                        if (actionSplitted.size() == 2) {
                            destination = actionSplitted.get(1);
                        } else if (actionType != FilmerDestinationActionType.PAPER) {
                            LOGGER.error("No destination defined for preset: " + name);
                            // Stops at the first non-PAPER action without a destination. Actions
                            // parsed before it stay in the list.
                            return false;
                        } // else, no destination is needed for paper
                        actions.add(new FilmerDestinationAction(actionType, destination));
                    }
                }
                break;
        }
        return true;
    }

    public void addAction(final FilmerDestinationActionType actionType,
                          final String destination) {
        actions.add(new FilmerDestinationAction(actionType, destination));
    }

    public void addAction(final FilmerDestinationAction action) {
        actions.add(action);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(final Color color) {
        this.color = color;
    }

    public ArrayList<FilmerDestinationAction> getActions() {
        return actions;
    }

    public void setActions(final ArrayList<FilmerDestinationAction> actions) {
        this.actions = actions;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(final ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void clearActions() {
        actions.clear();
    }

}
