/*
 * Manages the correspondence presets stored as ".occ" files in the "occ" folder and answers
 * whether any loaded preset pairs two series descriptions. createPreset supplies
 * DescriptionCorrespondencesPreset as the preset type for this manager. Both constructors register
 * the new instance through registerPresetManager. getPresetManager lazily creates one shared
 * instance with the default constructor. checkMatching asks each loaded preset in turn and stops
 * at the first one that reports a match.
 */
package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class DescriptionCorrespondencesPresetManager extends PresetManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);
	    
    private static DescriptionCorrespondencesPresetManager instance;
    
    private static final String EXTENSION   = ".occ";
    private static final String FOLDER_NAME = "occ";
    
    
    private DescriptionCorrespondencesPresetManager() {
    	super();
    	registerPresetManager(this);
    }
    
    public DescriptionCorrespondencesPresetManager(File directory) {
         super(directory);
         registerPresetManager(this);
    }
    
    
    /**
     * The shared instance is created on the first call and reused afterwards; instances built with
     * the directory constructor are not stored here.
     */
    public static DescriptionCorrespondencesPresetManager getPresetManager() {
        if (instance == null) {
            instance = new DescriptionCorrespondencesPresetManager();
        }
        return instance;
    }

    @Override
    protected Info createPreset()
    {
        return new DescriptionCorrespondencesPreset();
    }

    @Override
    public List<String> getExtension() { 
        return Collections.singletonList(EXTENSION);
    }

    @Override
    public String getDirectory() {
        return FOLDER_NAME;
    }
    
    /**
     * Checks if a pair of descriptions find a match within this set of descriptions.
     * So whether any loaded preset matches a pair of descriptions  
     */
    public boolean checkMatching(String desc1, String desc2)
    {
        if (LOGGER.isTraceEnabled())
        {
        	if (LOGGER.isTraceEnabled())
        	{
        		LOGGER.trace("Checking presets for a 'description match' with history series '{}' for series '{}' ", desc2, desc1);
        	}
        }
        
        // Entries of other preset types are skipped. A preset that returns false does not stop the
        // scan, even when its rule matched only the first description, so later presets can still
        // match.
        for (Info info : allPreset)
        {
            if (info instanceof DescriptionCorrespondencesPreset)
            {
                DescriptionCorrespondencesPreset dcp = (DescriptionCorrespondencesPreset)info;
                
                if (dcp.checkMatching(desc1, desc2))
                {
                    return true;
                }
            }
        }
        
        if (LOGGER.isTraceEnabled())
        {
        	if (LOGGER.isTraceEnabled())
        	{
        		LOGGER.trace("None of the preset found any description match with history series '{}' for series '{}' ", desc2, desc1);
        	}
        }
        
        return false;
    }
}
