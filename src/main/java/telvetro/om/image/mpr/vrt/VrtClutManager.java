/*
 * Keeps the VRT colour lookup tables by name, in insertion order. At construction it is seeded
 * with DefaultVrtCluts.ALL and, in dev mode, a test table added after them. getInstance() lazily
 * creates one shared manager, and the first table in the map serves as the default. As a
 * PresetManager it reports the "vrt" directory and the ".vrtclut" extension but creates no
 * presets.
 */
package telvetro.om.image.mpr.vrt;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class VrtClutManager extends PresetManager{
	
	private static final String DIRECTORY = "vrt";
	private static final String FILE_EXTENSION = ".vrtclut";
	
	private static VrtClutManager instance;
	
	Map<String, VrtClut> vrtClutMap = new LinkedHashMap<String, VrtClut>();
	
	public VrtClutManager() {
		// adding default cluts
		for(VrtClut clut : DefaultVrtCluts.ALL) {
			addClut(clut);
		}
		if(thisLorratecApplication.isDevModeEnabled()) {
			addClut(DefaultVrtCluts.TEST_CLUT);
		}
	}
	
	public static VrtClutManager getInstance() {
		if(instance == null) {
			instance = new VrtClutManager();
		}
		return instance;
	}
	
	public void addClut(VrtClut clut) {
		// A name that is already present keeps its position but gets the new table, so replacing
		// the first name also changes the default.
		vrtClutMap.put(clut.getName(), clut);
	}
	
	public VrtClut getClut(String name) {
		return vrtClutMap.get(name);
	}
	
	public Set<String> getAllClutNames(){
		// Returns the map's live key view, not a copy.
		return vrtClutMap.keySet();
	}

	@Override
	protected Info createPreset() {
		return null; // not used
	}

	@Override
	public List<String> getExtension() {
		return Collections.singletonList(FILE_EXTENSION);
	}

	@Override
	public String getDirectory() {
		return DIRECTORY;
	}
	
	
	public VrtClut getDefaultClut() {
		VrtClut defaultClut = null;
		// The result is null when no table is registered.
		if(!vrtClutMap.isEmpty()) {
			defaultClut = vrtClutMap.values().iterator().next();
		}
		return defaultClut;
	}
	
	public Collection<VrtClut> getAllCluts(){
		return vrtClutMap.values();
	}
}
