/*
 * Carries a user's preset list to the server for one site. The constructor puts user, presets and
 * site in that order, and each getter reads its fixed slot (0, 1 or 2), so constructor and getters
 * must change together.
 */
package lorratec.service.interfaces;

import lorratec.db.UserIdentification;
import lorratec.generic.userPreferences.PresetData;
import lorratec.net.Message;

public class SaveUserPresetDataOnServerMessage extends Message {

    static final long	serialVersionUID	= 123456L;

    public SaveUserPresetDataOnServerMessage(UserIdentification ui, PresetData.PresetDataList presets, String site) {
        put(ui);
        put(presets);
        put(site);
    }

    public PresetData.PresetDataList getPresetData() {
        return (PresetData.PresetDataList) get(1);
    }

    public UserIdentification getUserIdentification() {
        return (UserIdentification) get(0);
    }

    public String getSite() {
        return (String) get(2);
    }
}
