package lorratec.generic;

/**
 * Saves and manage the automatic start preset for this workstation
 */
public final class SearchPresetAutoStart {

   /** The name of the parameter which holds the 
    * name of the preset executed at startup. */
   private static final String PRESET_AUTOSTART_NAME = "presetAutoStart";

   /**
    * Return the search preset currently defined as AutoStart, null if none 
    * @return the search preset currently defined as AutoStart, null if none 
    */
   public static SearchPreset getAutoStartPreset() {
      // A missing property counts as empty, and empty means there is no autostart preset.
      String presetName = thisLorratecApplication.getProperties(PRESET_AUTOSTART_NAME, "");
      if (presetName.isEmpty()) {
         return null;
      }
      // Returns whatever the manager returns for that name, so a name that no longer matches may
      // still yield null.
      return (SearchPreset) SearchPresetManager.getPresetManager().getPreset(presetName);
   }

   /**
    * @param preset SearchPreset to test
    * @return true if the given search preset is defined as autostart
    */
   public static boolean isAutoStartPreset(SearchPreset preset) {
      if (preset == null) {
         return false;
      }

      SearchPreset autoPreset = getAutoStartPreset();
      // This is an identity check, so only the very instance held by the manager matches; an equal
      // copy does not.
      return autoPreset == preset;
   }

   /**
    * Set this preset as the default preset
    * @param preset SearchPreset
    */
   public static void setAutoStartPreset(SearchPreset preset) {
      // A null argument is ignored, and the current autostart setting is left unchanged.
      if (preset != null) {
         saveAutoStartPreset(preset.getName());
      }
   }

   /**
    * Clear the autostart preset, so that there is no autostart in the future
    */
   public static void clearAutoStartPreset() {
      // An empty name is saved as the "none" marker that getAutoStartPreset checks for.
      saveAutoStartPreset("");
   }

   /**
    * Saves the value in the global parameter PRESET_AUTOSTART_NAME and saves it in DB
    * @param name String
    */
   private static void saveAutoStartPreset(String name) {

      // The in-memory property is updated as well as the stored entity parameter, so reads right
      // away see the new value.
      thisLorratecApplication.setProperty(PRESET_AUTOSTART_NAME, name);
      thisLorratecApplication.saveEntityParameter(null, PRESET_AUTOSTART_NAME, name, 
         "Preset executed automatically at startup");

   }

}
