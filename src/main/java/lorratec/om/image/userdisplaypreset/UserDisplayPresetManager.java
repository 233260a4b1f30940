/*
 * Keeps the shared store of user display presets, kept in a userdisplay directory with the
 * .userdisplay extension, and decides whether the feature may be used. getInstance creates its
 * instance lazily on the first call, and every constructor registers the new manager through
 * registerPresetManager.
 */
package lorratec.om.image.userdisplaypreset;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class UserDisplayPresetManager extends PresetManager implements PresetManager.PresetIndexer {
  private static UserDisplayPresetManager theInstance = null;

  private UserDisplayPresetManager() {
    registerPresetManager(this);
  }

  public UserDisplayPresetManager(File directory) {
    super(directory);
    registerPresetManager(this);
  }

  public static UserDisplayPresetManager getInstance() {
    if (null == theInstance) {
      theInstance = new UserDisplayPresetManager();
    }

    return theInstance;
  }

  @Override
  public int getIndex(Info ti) {
    // Every preset gets index 0.
    return 0;
  }

  @Override
  public List<String> getExtension() {
    return Collections.singletonList(".userdisplay");
  }

  @Override
  public String getDirectory() {
    return "userdisplay";
  }

  @Override
  protected Info createPreset() {
    return new UserDisplayPreset();
  }

  /**
   * Tests for tmrHE, the permission and a writable file system
   *
   * @return true if allowed
   */
  public boolean isAllowed() {
    // All three conditions must hold: tmr.isTmrHE(), the userDisplayPresetPermission property read
    // with true as the fallback, and a writable file system.
    return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("userDisplayPresetPermission", true) && !thisLorratecApplication.isReadOnlyFileSystem();
  }
}
