/*
 * Preset holding a plugin identifier and an activation flag, filled from a key=value text stream.
 * The read method scans every line and keeps only the PLUGIN_ID and ACTIVATED keys. The parent
 * Info is always built with the fixed name "PLUGIN".
 */
package lorratec.TmPlugin;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;

import org.slf4j.Logger;

import lorratec.om.image.Info;
import lorratec.util.LorratecProperties;

public class PluginPreset extends Info {

    private static final String NAME = "PLUGIN";
    private boolean activated;
    private String pluginID;
    private static final Logger LOGGER = LoggerFactory
            .getInstance().getLogger(LoggerCategory.TM_PLUGIN);

    public PluginPreset() {
        super(NAME);
    }

    public PluginPreset(boolean activated, String pluginID) {
        super(NAME);
        this.setActivated(activated);
        this.setPluginID(pluginID);
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setPluginID(String pluginID) {
        this.pluginID = pluginID;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getPluginID() {
        return pluginID;
    }

    @Override
    protected void read(BufferedReader bufferedReader) throws Exception {
        // Lines are processed until end of stream, and unrecognised keys are ignored. If a key
        // appears twice, the later value wins.
        String line = bufferedReader.readLine();
        while (line != null) {
            // Surrounding whitespace is trimmed before splitting, and keys are compared
            // case-insensitively. For example, "  plugin_id=abc " sets pluginID to "abc".
            String[] keyValue = line.trim().split("=");
            if ("PLUGIN_ID".equalsIgnoreCase(keyValue[0])) {
                this.setPluginID(keyValue[1]);
            }

            if ("ACTIVATED".equalsIgnoreCase(keyValue[0])) {
                // The boolean text is converted by LorratecProperties.getBoolean rather than
                // Boolean.parseBoolean.
                this.setActivated(LorratecProperties.getBoolean(keyValue[1]));
            }
            line = bufferedReader.readLine();
        }
        // The preset is logged once, after the whole stream has been read.
        LOGGER.info("preset retrieved : " + this.toString());
    }

    @Override
    public String toString() {
        return "PluginPreset{" +
                "activated=" + activated +
                ", pluginID='" + pluginID + '\'' +
                '}';
    }
}
