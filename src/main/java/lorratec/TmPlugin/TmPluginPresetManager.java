/*
 * Singleton preset manager for plugin presets. It uses the "tmrheplugin" directory and the
 * ".tmrheplugin" extension, and it creates PluginPreset objects. It registers itself with the
 * PresetManager base when it is first built. It can also summarise all loaded presets as a map
 * from plugin ID to activation flag.
 */
package lorratec.TmPlugin;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class TmPluginPresetManager extends PresetManager {

    private static final String CATEGORY = "tmrheplugin";
    private static TmPluginPresetManager instance = null;
    private static final Logger LOGGER = LoggerFactory
            .getInstance().getLogger(LoggerCategory.TM_PLUGIN);

    /**
     * Builds the instance on first call and returns the same one afterwards. This check has no
     * locking.
     */
    public static TmPluginPresetManager getInstance() {
        if (instance == null) {
            instance = new TmPluginPresetManager();
        }
        return instance;
    }

    private TmPluginPresetManager() {
        // Registration happens in the constructor, so it occurs once, on the first getInstance
        // call.
        registerPresetManager(this);
    }

    @Override
    protected PluginPreset createPreset() {
        return new PluginPreset();
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".tmrheplugin");
    }

    @Override
    public String getDirectory() {
        return CATEGORY;
    }


    /**
     * Only presets that are PluginPreset instances are included. If two presets share a plugin ID,
     * the one iterated later overwrites the earlier entry. A preset with a null ID is stored under
     * the null key.
     */
    public HashMap<String, Boolean> getTmPluginsPresets() {
        HashMap<String, Boolean> pluginInfos = new HashMap<>();
        for (Info preset : this.getAllPreset()) {
            if (preset instanceof PluginPreset) {
                pluginInfos.put(((PluginPreset) preset).getPluginID(), ((PluginPreset) preset).isActivated());
            }
        }
        return pluginInfos;
    }
}
