/*
 * Reads, writes and deletes presets as files in folders on disk, for a PresetManager whose
 * getDirectory() names the per-type subfolder and whose getExtension() lists the accepted file
 * extensions. getPresets builds an ordered list of folders: the one preconfigured folder, or the
 * one local folder on non-TMR instances, or the priority paths followed by the user, local and
 * private-key folders. It then lists each folder and keeps a file only if no earlier folder gave
 * the same canonical path. Folders whose grandparent is missing go into a static list shared by
 * all instances and are skipped from then on for reading and refused for saving. Saves go to the
 * first folder of the list and are followed by manager.refresh, except when saveAllPresets calls
 * them in a batch.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * 
 * Preset Manager Source that loads presets from the folders on the computer. 
 */
public class PresetManagerSourceFile extends PresetManagerSource {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * When set, this replaces every other folder lookup: presets are read from and saved to its
	 * child named after manager.getDirectory(), and its name becomes the preset group.
	 */
	private File preconfiguredPresetsDir;
	
	/**
	 * Absolute paths of grandparent folders found missing. Being static, one failed lookup affects
	 * every instance for the rest of the run; access is guarded by synchronizing on the list
	 * itself.
	 */
	private static List<String> deadPresetPaths = new ArrayList<>();
	public PresetManagerSourceFile(PresetManager manager) {
		super(manager);
	}

	/**
	 * Special constructor to load preset from predefined folder
	 * @param manager
	 * @param preconfiguredPresetsDir the folder where the presets are
	 */
	public PresetManagerSourceFile(PresetManager manager, File preconfiguredPresetsDir){
		super(manager);
		this.preconfiguredPresetsDir = preconfiguredPresetsDir;
	}

	/**
	 * Null when no preconfigured folder was given; otherwise the folder's last name component, so
	 * ".../layouts" gives "layouts".
	 */
	@Override
	protected String getPredefinedGroup() {
		if (preconfiguredPresetsDir == null) {
			return null;
		}
		return preconfiguredPresetsDir.getName();
	}
	
	@Override
	protected List<Info> getPresets() {
		return loadFromFiles();
	}

	/**
	 * Walks the folders in priority order so that a preset found in several folders is taken from
	 * the first. Duplicates are detected by canonical path, for example when two configured
	 * folders resolve to the same place on disk.
	 */
	private List<Info> loadFromFiles() {
		List<File> paths = getPresetPaths();
		List<Info> result = new ArrayList<>();
		for (File path : paths) {
			if (path != null) {
				List<Info> list = makeTheList(path);
				
				//add only if this preset not already found in other directory
				Vector<Info>newPresets = VectorUtilities.collect(list, new Condition<Info>() {
					@Override
					public boolean test (Info info) {
						String canonicalPath;
						try {
							// A file whose canonical path cannot be computed is kept without the
							// duplicate check.
							canonicalPath = new File(info.getRealName()).getCanonicalPath();
						} catch (IOException e) {
							return true; //skip
						}
						if (canonicalPath != null) {
							//test if already there
							return !VectorUtilities.atLeastOne(result, new Condition<Info>() {
								@Override
								public boolean test(Info object) {
									String canonicalPath2;
									try {
										canonicalPath2 = new File(object.getRealName()).getCanonicalPath();
									} catch (IOException e) {
										return false;
									}
									return canonicalPath2.equals(canonicalPath);
								}
							});
						}
						return true;
					}
				});
			    result.addAll(newPresets);
			}
		}
		return result;
	}

	/**
	 * Order matters: loadFromFiles keeps the first copy of a preset, and getSaveDirectory saves
	 * into element 0.
	 */
	private List<File> getPresetPaths() {
		List<File> paths = new ArrayList<>();
		String directory  = manager.getDirectory();
		//if a special predefined folder is provided, just return it
		if (preconfiguredPresetsDir != null) {
			paths.add(new File(preconfiguredPresetsDir, directory));
			return paths;
			
		}
		
		if(!thisLorratecApplication.isCurrentInstanceTMRorBigger()) {
			//not a TMR instance: do not get priorities from the server
			paths.add(getNonTMRPresetPath());
			return paths;
		}

		//prio folder
		paths.addAll(manager.getPrioritaryPresetPaths());
		
		//predefined non prio paths
		List<String> genericPresetPaths = getGenericPresetPaths();
		// Generic folders hold the type subfolder beneath them, so each is joined with the
		// directory. A folder already supplied as a priority path is not added twice; File.equals
		// compares the path strings.
		for (String pathStr : genericPresetPaths) {
			File file = new File(new File(pathStr), directory);
			if(file != null && !paths.contains(file)) {
				paths.add(file);
			}
		}
		return paths;
	}

	/**
	 * @return the preset path on non tmr applications
	 */
	private File getNonTMRPresetPath() {
		// Like the generic paths, the property value is the parent of the per-type subfolder.
		return new File(thisLorratecApplication.getProperties("localPresetPath"), manager.getDirectory());
	}
	
	/**
	 * 
	 * @return the personal presets folder
	 */
	private File getPersonalPresetPath() {
		// Returns the user folder itself, without the type subfolder; makeTheList compares it with
		// the parent of the folder being listed to mark personal presets.
		String userPresetPath = thisLorratecApplication.getProperties("userPresetPath");
		if (userPresetPath != null && !userPresetPath.isEmpty()) {
			return new File(userPresetPath);
		}
		return null;
	}
	
	/**
	 * 
	 * Get the preset path in order. Notes that the path are absolute and do not contain the preset type folder
	 * @return a list of paths where the presets are contains
	 */
	private List<String> getGenericPresetPaths() {
		// The order produced is: the user folder if set; otherwise the local folder when it is not
		// directly inside localBasePath; then the private-key presets folder; then the local
		// folder when it is directly inside localBasePath. Example: localPresetPath /base/presets
		// with localBasePath /base and no user folder gives [privateKey/presets, /base/presets].
		List<String> paths = new ArrayList<>();
		
		boolean localIsReallyLocal = false;
		String localPath = thisLorratecApplication.getProperties("localPresetPath");
		if (localPath != null && !localPath.isEmpty()) {
			File parentFile = new File(localPath).getParentFile();
			if(parentFile != null && parentFile.equals(new File(thisLorratecApplication.getProperties("localBasePath")))) {
				localIsReallyLocal = true;
			}
		} else {
			localPath = null;
		}
		
		String userPresetPath = thisLorratecApplication.getProperties("userPresetPath"); 
		if (userPresetPath != null && !userPresetPath.isEmpty() ) {
			paths.add(userPresetPath);
			// A user folder suppresses the local folder entirely, in both of its possible
			// positions.
			localPath = null;
		}
	
		if (!localIsReallyLocal && localPath != null) {
			paths.add(localPath);
		}
		
		// The private-key presets folder is always added, between the two possible positions of
		// the local folder.
		String privateKeyPath = getNonPersonalPresetPath().getAbsolutePath();
		if (privateKeyPath != null && !privateKeyPath.isEmpty()) {
			paths.add(privateKeyPath);
		}
		if (localIsReallyLocal && localPath != null) {
			paths.add(localPath);
		}

		return paths;
	}

	/**
	 * Presets folder directly under localBasePath, without the type subfolder.
	 */
	public static File getEntityPresetPath() {
		return new File(thisLorratecApplication.getProperties("localBasePath"), "presets");
	}
	
	private static File getNonPersonalPresetPath() {
		return new File(thisLorratecApplication.getPrivateKeyPath(), "presets");
	}
	
	/**
	 * Lists one type folder and reads each file whose extension matches one of the manager's
	 * extensions, ignoring case. Reachability is judged two levels up: for
	 * /mnt/share/presets/layouts the check is on /mnt/share. A missing type folder alone is
	 * therefore not marked dead; list() returns null for it and nothing is read.
	 */
	private List<Info> makeTheList(File presetDirectory) {
		List<Info> result = new ArrayList<>();
		
		//test directory exists: try to go up two levels
		File parent = presetDirectory;
		if (parent.getParentFile() != null) {
			parent = parent.getParentFile();
			if (parent.getParentFile() != null) {
				parent = parent.getParentFile();
			}
			
		}
		
		//path already known as unreachable: skip
		synchronized (deadPresetPaths) {
			// The check and the add happen under one lock, so concurrent loads do not both probe
			// and register the same path.
			if(!deadPresetPaths.contains(parent.getAbsolutePath())) {
				if (parent.exists()) {
					String[] presetFileList = presetDirectory.list();
					if(presetFileList != null){
						 // A preset is personal when the listed folder sits directly inside the
						 // configured user folder.
						 boolean isPersonalPreset = presetDirectory.getParentFile().equals(getPersonalPresetPath());
						 for (String presetFilePath: presetFileList) {
							 // Turns "Name.XML" into ".xml"; a file without an extension gives "."
							 // and matches no usual extension.
							 String extension = "." + FilenameUtils.getExtension(presetFilePath.toLowerCase());
							 boolean extensionValid = manager.getExtension().stream().filter(s -> s.equalsIgnoreCase(extension)).findFirst().isPresent();
							 
							 if(extensionValid) {
								 Info preset = readPreset(new File(presetDirectory, presetFilePath).getAbsolutePath());
								 if(preset != null) {
								     preset.setPersonal(isPersonalPreset);
								     if (preconfiguredPresetsDir != null) {
								    	 // Presets from a preconfigured folder are tagged with its
								    	 // name, matching getPredefinedGroup.
								    	 preset.setPresetGroup(preconfiguredPresetsDir.getName());
								     }
								 }
								 result.add(preset);	 
							 }
						 }
					}
				} else {		
					//add path to invalid paths
					String dead = parent.getAbsolutePath();
					// Nothing in this class removes entries, so a recorded path stays skipped
					// until the process ends.
					deadPresetPaths.add(dead);
				
				    // A missing folder named privateKeyPath is logged as a warning; any other
				    // missing folder is logged as an error.
				    if("privateKeyPath".equalsIgnoreCase(parent.getName())) {
				    	LOGGER.warn("Could not load presets from path " + dead + ": will no longer read presets from this path");
				    } else {
				    	LOGGER.error("Could not load presets from path " + dead + ": will no longer read presets from this path");
				    }
				}
			}
		}
		return result;
	}

	/**
	 * read the preset from file
	 * @param fileName the preset file name
	 * @return the preset
	 */
	private Info readPreset(String fileName) {
		// Each file gets a fresh preset from the manager, which then parses the file itself.
		Info preset = manager.createPreset();
	    preset.read(fileName);
		return preset;
	}
	
	@Override
	protected boolean savePreset(Info ci) {
		return savePreset(ci, true);
	}
	
	/**
	 * Writes into the first lookup folder. The file name comes from the preset name and is made
	 * unique in that folder with the manager's first extension. The preset's real name is then set
	 * to the written path so later deletes and modifications find it; refresh false lets batch
	 * callers refresh once.
	 */
	private boolean savePreset(Info ci, boolean refresh) {
		
		String name = FileUtilities.convertStringToFileName(ci.getName());
		File directory = getSaveDirectory(ci);
		
		//check directory valid
		File parent = directory;
		if (parent.getParentFile() != null) {
			parent = parent.getParentFile();
			if (parent.getParentFile() != null) {
				parent = parent.getParentFile();
			}
			
		}
		
		// Refuses with an error dialog when the target's grandparent was earlier found missing; a
		// path not yet checked is not probed here.
		synchronized (deadPresetPaths) {
			if(deadPresetPaths.contains(parent.getAbsolutePath())) {
				LOGGER.info("Path " + parent.getAbsolutePath() + " cannot be reached --> cannot save preset");
				LorratecDialog.errorDialog(
						thisLorratecApplication.getReferenceFrame(), 
						Language.translate("Preset saving"), 
						Language.translateMessage("The preset can not be saved because {0} is not accessible.",parent.getAbsolutePath()));
				return false;	
			}
		}
		
		File file = FileUtilities.getUniqueFileName(directory, name, manager.getExtension().get(0));
		ci.saveToDisk(file.getAbsolutePath());
		ci.setRealName(file.getAbsolutePath());
		if (refresh) {
			manager.refresh(this);
		}
		return true;
	}

	private File getSaveDirectory(Info ci) {
		List<File> presetPaths = getPresetPaths();
		if (!presetPaths.isEmpty()) {
			return presetPaths.get(0);
		}
		
		return null;
	}

	@Override
	protected boolean deletePreset(Info c) {
		return deletePreset(c, true); 
	}
	
	private boolean deletePreset(Info c, boolean refresh) {
		// A preset that was never saved to disk has no real name, so there is no file to remove
		// and false is returned.
		if(c.getRealName() == null || c.getRealName().isEmpty()) {
			return false;
		}
		
		File d=new File(c.getRealName());
		d.delete();
		if (refresh) {
			manager.refresh(this);
		}
		return true;
	}

	@Override
	protected boolean modifyPreset(Info preset) {
		return modifyPreset(preset, true);
	}
	
	/**
	 * Rewrites a preset by deleting its current file and saving a new one, so the file name
	 * follows a renamed preset. When the target folder is marked dead, the delete is skipped and
	 * savePreset reports the refusal.
	 */
	private boolean modifyPreset(Info preset, boolean refresh) {
		File parent = getSaveDirectory(preset);
		if (parent.getParentFile() != null) {
			parent = parent.getParentFile();
			if (parent.getParentFile() != null) {
				parent = parent.getParentFile();
			}
		}
		boolean dead;
		synchronized (deadPresetPaths) {
			dead = deadPresetPaths.contains(parent.getAbsolutePath());
		}
		if (dead) {
			// Save is refused for an unreachable path: keep the existing file.
			return savePreset(preset, refresh);
		}
		deletePreset(preset, false);
		return savePreset(preset, refresh);
	}

	@Override
	protected boolean saveAllPresets() {
		// Iterates a copy so the manager's collection can change during the loop; each preset is
		// rewritten without a refresh, and the manager refreshes once at the end.
		Vector<Info> allPresets = new Vector<Info>(manager.getAllPreset());
		for (Info info : allPresets) {
			modifyPreset(info, false);
		}
		manager.refresh(this);
		return true;
	}

	
}
