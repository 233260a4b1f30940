package telvetro.entity.tmr;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lorratec.generic.SearchPreset;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

/**
 * Manages the search presets used for stress testing and hands them out
 * one after the other; a Singleton pattern is used, so this class
 * implements the getInstance() method of the Singleton pattern.
 */
public final class StressTestSearchPresetManager extends
        PresetManager {

    /**
     * the instance of this class
     */
    private static StressTestSearchPresetManager theInstance;

    /**
     * Starts at -1 so the first call to getNextPreset returns index 0.
     */
    private int currentPreset=-1;

    /**
     * StressTestSearchPresetManager's Constructor.
     *
     * @param  directory the local preset directory
     */
    private StressTestSearchPresetManager(File directory) {
        super(directory);
        // Registers itself with the preset manager on construction.
        this.registerPresetManager(this);
    }

    /**
     * the getInstance() method of the Singleton pattern.
     *
     * @return The instance value
     */
    public static StressTestSearchPresetManager getInstance() {
        // Lazy creation is not synchronized, so two threads calling at once could each build an
        // instance.
        if (theInstance == null) {
            // The preset directory is read from the localPresetPath property on first use only.
            theInstance = new StressTestSearchPresetManager(
                    new File(
                            thisLorratecApplication.getProperties("localPresetPath")
                    ));
        }

        return theInstance;
    }

    /**
     * Gets the extension attribute of the StressTestSearchPresetManager object
     *
     * @return The extension value
     */
    public List<String> getExtension() {
        return Collections.singletonList(".search");
    }

    /**
     * Gets the directory attribute of the StressTestSearchPresetManager object
     *
     * @return The directory value
     * @see PresetManager#getDirectory
     */
    public String getDirectory() {
        return "search";
    }

    /**
     * Returns the next preset, starting again from the first one after the last.
     */
    public SearchPreset getNextPreset() {
       // Cycles through the presets: with 3 presets the calls return 0, 1, 2, 0, and so on. An
       // empty preset list throws at the get.
       currentPreset++;
       if (currentPreset>=allPreset.size()) {
           currentPreset=0;
       }
       return (SearchPreset)allPreset.get(currentPreset);
    }

    /**
     * Creates a new preset of derived class
     *
     * @return A new preset
     */
    @Override
    protected Info createPreset() {
        return new SearchPreset();
    }

}
