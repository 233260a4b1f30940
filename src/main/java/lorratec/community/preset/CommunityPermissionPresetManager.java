/*
 * Singleton preset manager for CommunityPermission presets. It uses the .communityPermission
 * extension and the communityPermission directory, and createPreset supplies new, empty
 * CommunityPermission instances.
 */
package lorratec.community.preset;

import java.util.Collections;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public final class CommunityPermissionPresetManager extends PresetManager {

    private static final CommunityPermissionPresetManager INSTANCE = new CommunityPermissionPresetManager();

    public static CommunityPermissionPresetManager getInstance() {
        return INSTANCE;
    }

    private CommunityPermissionPresetManager() {
        // Runs once, at class initialization, because the static INSTANCE is the only instance the
        // private constructor ever builds.
        registerPresetManager(this);
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".communityPermission");
    }

    @Override
    public String getDirectory() {
        return "communityPermission";
    }

    @Override
    protected Info createPreset() {
        return new CommunityPermission();
    }

}
