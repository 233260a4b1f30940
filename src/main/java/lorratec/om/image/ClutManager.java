/*
 * Supplies color look-up tables as presets read from ".clut" files in the "clut" directory,
 * creating each one as an empty Clut that the base class then fills. getInstance creates a single
 * shared manager on first use. Both constructors register the manager with PresetManager. Loading
 * adds the built-in GRAY and SIGMOID ramps, but the inverted ramp is not added here.
 */
package lorratec.om.image;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ClutManager extends PresetManager {
    private static ClutManager instance;

    public static ClutManager getInstance() {
        if (instance == null) {
            instance = new ClutManager();
        }
        return instance;
    }

    public ClutManager() {
        registerPresetManager(this);
    }

    public ClutManager(File directory) {
        super(directory);
        registerPresetManager(this);
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".clut");
    }

    @Override
    public String getDirectory() {
        return "clut";
    }

    @Override
    protected Info createPreset() {
        return new Clut();
    }

    @Override
    protected List<Info> loadPresets() {
        List<Info> presets = super.loadPresets();
        Clut clut = new Clut(Clut.GRAY);
        // A file preset with the same name takes priority, so the built-in table is added only
        // when getPreset finds none.
        if (getPreset(clut.getName()) == null) {
            presets.add(clut);
        }
        clut = new Clut(Clut.SIGMOID);
        if (getPreset(clut.getName()) == null) {
            presets.add(clut);
        }
        return presets;
    }
}
