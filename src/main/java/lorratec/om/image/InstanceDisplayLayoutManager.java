/*
 * Manages display-layout presets stored as XML files in an "instanceDisplay" directory under the
 * data folder beneath the localBasePath property. A lazily created shared instance builds
 * InstanceDisplayLayout objects for the inherited preset loading, and also serves as its own
 * preset indexer by returning each layout's index. Callers can filter the loaded presets by
 * whether they apply to a DICOM instance, or parse one layout from an XML string.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

public class InstanceDisplayLayoutManager extends PresetManager implements PresetManager.PresetIndexer {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private static InstanceDisplayLayoutManager theInstance;
	
	private static Object synch=new Object();
	
	private static File presetPath = 
			new File(thisLorratecApplication.getProperties("localBasePath"), "data");

	private InstanceDisplayLayoutManager() {
		this(presetPath);
	}
	
	public InstanceDisplayLayoutManager(File d) {
		super(d);
		
		// The manager passes itself as the indexer, so getIndex below is used for its presets.
		registerPresetManager(this);
	}
	
	public static InstanceDisplayLayoutManager getInstance() {
		// Locking on synch means concurrent first calls create only one instance.
		synchronized (synch) {
			if(theInstance==null) {
				theInstance = new InstanceDisplayLayoutManager();
			}

			return theInstance;
		}
	}

	@Override
	public String getDirectory() {
		return "instanceDisplay";
	}

	@Override
	public List<String> getExtension() {
		return Collections.singletonList(".xml");
	}

	@Override
	protected Info createPreset() {
		return new InstanceDisplayLayout();
	}

	public List<InstanceDisplayLayout> findApplicablePresets(DicomInstance di) {
		List<InstanceDisplayLayout> result = new ArrayList<>();
			// The cast assumes every entry in the inherited allPreset list came from createPreset.
			for(Info info: allPreset) {
				InstanceDisplayLayout spec = (InstanceDisplayLayout) info;

				if(spec.isApplicable(di)) {
					result.add(spec);
				}
			}
		
		return result;
	}
	
	@Override
	public int getIndex(Info preset) {
		return ((InstanceDisplayLayout)preset).getIndex();
	}

	public InstanceDisplayLayout createPresetFromString(String xmlPreset) {
		try {
			InstanceDisplayLayout preset = (InstanceDisplayLayout) createPreset();
			// The fixed name is set before reading, so a preset parsed from a string still carries
			// a file-style name.
			preset.setRealName("MG.xml");
			
			try (BufferedReader bufferedReader = new BufferedReader(new StringReader(xmlPreset))) {
				preset.read(bufferedReader );
			}

			return preset;
		} catch (Exception e) {
			// Any failure while creating or reading is only logged and leads to the null return
			// below, so callers must check for null.
			LOGGER.error("Could not load preset from property", e);
		}
		
		return null;
	}
}
