/*
 * Converts presets between PresetManager instances and the PresetData lists kept in user
 * preferences. Saving serializes each preset's write output into a string with its owner, id and
 * category. Loading rebuilds presets through each manager, filters hanging protocol sequences off
 * non-mammo stations, and refreshes the manager. The user-preferences methods apply this to every
 * server preset manager, keyed by category.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.Capabilities;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceManager;
import lorratec.util.VectorUtilities;

/**
 * **************************************************************
 * Singleton class
 *
 */
final public class ClientPresetDataManager
{
    /* ********** */
    /* #DEFINITIONS */
    /* ********** */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /* ******** */
    /* SINGLETON */
    /* ******** */
    private static final ClientPresetDataManager INSTANCE = new ClientPresetDataManager();

    /**
     * Private so that getInstance returns the single eager instance.
     */
    private ClientPresetDataManager()
    {}

    public static ClientPresetDataManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Transform the PresetManager into PresetData.PresetDataList
     */
    public PresetData.PresetDataList saveInPresetDataList(PresetManager manager)
    {
        // prepareForUpload is called before the presets are listed.
        manager.prepareForUpload();
        PresetData.PresetDataList list = new PresetData.PresetDataList(manager.getCategory());

        List<Info> allPreset = manager.getAllPreset();
        for (Info preset : allPreset)
        {
            // Null presets and presets that fail conversion, including those without an id, are
            // left out of the list.
            if (preset != null)
            {
                PresetData presetData = createPresetDataFromPreset(preset, manager);
                if (presetData != null)
                {
                    list.addPresets(VectorUtilities.newSet(presetData)); 
                }
            }
        }
        return list;
    }

    /**
     * Transforme un objet Preset en PresetData
     */
    public PresetData createPresetDataFromPreset(Info preset, PresetManager manager)
    {
        PresetData presetData = null;
        // Presets without an id are only logged and give null.
        if (preset.getId() != null)
        {
            BufferedWriter writer = null;
            try
            {
                StringWriter stringWriter = new StringWriter();
                try
                {
                    writer = new BufferedWriter(stringWriter);
                    preset.write(writer);
                }
                finally
                {
                    // Closing flushes the BufferedWriter into the StringWriter; reading the buffer
                    // before the close could miss buffered text.
                    if (writer != null)
                    {
                        try
                        {
                            writer.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Problem", e);
                        }
                    }
                }
                String properties = stringWriter.getBuffer().toString();

                presetData = new PresetData(preset.getOwner(),
                        preset.getOwnerId(),
                        preset.getTypeDescription(),
                        preset.getId(),
                        preset.getName(),
                        manager.getCategory(),
                        properties,
                        preset.getSiteName());

            }
            catch (Exception e)
            {
                // Any failure from write or the PresetData constructor is logged and null is
                // returned.
                LOGGER.error("PresetManager.getPrseetDataList: could not create presetData from " + preset.getName(), e);
            }
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("ClientPresetDataManager.createPresetDataFromServer: preset " + preset.getName()
                        + " will not be saved: it has no unique ID");
            }
        }
        return presetData;

    }

    public void loadFromPresetDataList(PresetManager manager, PresetData.PresetDataList presetDataList)
    {
        List<Info> presetList = new ArrayList<>();
        // A null list still refreshes the manager, with an empty preset list.
        if (presetDataList != null)
        {
            Collection<PresetData> CpresetDataList = presetDataList.getPresets();
            for (PresetData presetData : CpresetDataList)
            {
                // On a non-mammo station every entry for a HangingProtocolSequenceManager is
                // skipped, so its list stays empty.
                if (manager instanceof HangingProtocolSequenceManager && !Capabilities.isMammo())
                {
                    // pour que les HangingprotocolsSequences ne puissent etre utilisé que par une station de mammo
                    continue;
                }
                Info preset = manager.createPresetFromPresetData(presetData); //implemente dans chaque manager
                if (preset != null)
                {
                    presetList.add(preset);
                }
            }
        }
        // sur une Mammo, on n'efface pas les HP, ID, ColorInfo et qr Presets
        boolean clearPresets = (!Capabilities.isMammo() ||
                (    !(manager instanceof HangingProtocolManager) &&
                    !(manager instanceof InstanceDisplayLayoutManager) &&
                    !(manager instanceof ColorInfoPresetManager) &&
                        // qr Presets considerés comme ColorInfoPreset                     
                        !(manager instanceof qrPresetManager)));
        // clearPresets is true on any non-mammo station; on mammo it is false for hanging
        // protocol, display layout, colour info and qr preset managers. An
        // InstanceDisplayLayoutManager is refreshed from a property source, which ignores the
        // presetList built above.
        PresetManagerSource presetManagerSource;
        presetManagerSource = (manager instanceof InstanceDisplayLayoutManager) ? new PresetManagerSourceProperty(manager)
                : new PresetManagerSourceServer(manager, presetList);
        manager.refresh(presetManagerSource, clearPresets);
    }

    /**
     * Enregistre les presets des managers serveur dans les préférences utilisateur
     */
    public void saveIntoUserPreferences(UserPreferences preferences)
    {
        // Same as the two-argument form with predefinedDirs false, dropping the returned manager
        // list.
        saveIntoUserPreferences(preferences, false);
    }


    /**
     * Enregistre les presets des managers serveur dans les préférences utilisateur
     */
    public List<PresetManager> saveIntoUserPreferences(UserPreferences preferences, boolean predefinedDirs)
    {
        List<PresetManager> managerList = PresetManager.getServerPresetManagerList(predefinedDirs);
        for (PresetManager presetManager : managerList)
        {
            PresetData.PresetDataList presetDataList = saveInPresetDataList(presetManager);
            // Each manager's list is stored under that manager's category.
            preferences.addPresets(presetManager.getCategory(), presetDataList);
        }
        return managerList;
    }

    /**
     * MEthode faisant le lien entre les préférences reçues, et le presetManager
     */
    public void loadFromUserPreferences(UserPreferences preferences)
    {
        Map<String, PresetData.PresetDataList> presets = preferences.getPresets();
        List<PresetManager> managerList = PresetManager.getServerPresetManagerList(false);
        for (PresetManager presetManager : managerList)
        {
            // A category missing from the map yields null, which loads as an empty list.
            PresetData.PresetDataList presetList = presets.get(presetManager.getCategory());
            loadFromPresetDataList(presetManager, presetList);
        }
    }
}
