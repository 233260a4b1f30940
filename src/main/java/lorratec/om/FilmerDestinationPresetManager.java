/*
 * Manages FilmerDestinationPreset files with the ".filmDest" extension in the "filmerDestination"
 * directory through a single shared instance, which registers itself when it is constructed.
 * buildAndAddFirstPresets creates up to three default presets in this order: paper print, DICOM
 * print to the default printer, and DICOM send to the default destination. A preset whose default
 * printer or destination is empty is logged and skipped. Every default preset passes through
 * buildAndAddNewPresets, which names it, sets the site name when configured and calls
 * addUniquePreset.
 */
package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.enums.FilmerSendData;
import lorratec.util.Language;

public class FilmerDestinationPresetManager extends PresetManager {

    /**
     * Created eagerly during class initialization, so registerPresetManager runs the first time
     * the class is used.
     */
    private static final FilmerDestinationPresetManager INSTANCE = new FilmerDestinationPresetManager();
    private static final Logger LOGGER = LoggerFactory.getInstance()
            .getDefaultLogger();

    private FilmerDestinationPresetManager() {
        registerPresetManager(this);
    }

    public static FilmerDestinationPresetManager getPresetManager() {
        return INSTANCE;
    }

    @Override
    protected Info createPreset() {
        // Returns an empty preset whose fields are filled later through read or its setters.
        return new FilmerDestinationPreset();
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".filmDest");
    }

    @Override
    public String getDirectory() {
        return "filmerDestination";
    }

    public void buildAndAddFirstPresets() {
        buildAndAddPaperPrintPreset();
        buildAndAddFilmerPrintPreset();
        buildAndAddDicomSendPreset();
    }

    private void buildAndAddDicomSendPreset() {
        final String destination = DicomSendPresetManager.getPresetManager().getDefaultPreset();
        if (StringUtils.isEmpty(destination)) {
            LOGGER.warn(
                    "Not possible to create a new filmerDestination preset for dicom send, because 'defaultDicomDestination' is empty or not defined");
            return;
        }

        final List<FilmerDestinationAction> actions = new ArrayList<>();
        actions.add(new FilmerDestinationAction(FilmerDestinationActionType.SEND_IMAGE, destination));

        // Any value other than FILMS or IMAGES_AND_FILMS, including null, keeps a single
        // SEND_IMAGE action. FILMS turns that action into SEND_FILM, and IMAGES_AND_FILMS adds a
        // SEND_FILM to the same destination, for two actions.
        final String sendType = thisLorratecApplication.getProperties("filmerDefaultSendType");
        if (StringUtils.equalsIgnoreCase(sendType, FilmerSendData.FILMS.getName())) {
            actions.get(0).setType(FilmerDestinationActionType.SEND_FILM);
        } else if (StringUtils.equalsIgnoreCase(sendType, FilmerSendData.IMAGES_AND_FILMS.getName())) {
            actions.add(new FilmerDestinationAction(FilmerDestinationActionType.SEND_FILM, destination));
        }

        String name = "";
        // A single action is named by its toString. The two-action case gets a translated "Send
        // {0} to {1}" message instead.
        if (actions.size() == 1) {
            name = actions.get(0).toString();
        } else {
            name = Language.translateMessage("Send {0} to {1}", FilmerSendData.IMAGES_AND_FILMS.toString(),
                    destination);
        }

        buildAndAddNewPresets(actions, name);

    }

    private void buildAndAddFilmerPrintPreset() {
        final String printer = DicomPrinterPresetManager.getPresetManager().getDefaultPreset();
        if (StringUtils.isEmpty(printer)) {
            LOGGER.warn(
                    "Not possible to create a new filmerDestination preset for print on film, because 'defaultDicomPrinter' is empty or not defined");
            return;
        }

        final FilmerDestinationAction action = new FilmerDestinationAction(FilmerDestinationActionType.DICOM_PRINT,
                printer);
        buildAndAddNewPreset(action);
    }

    private void buildAndAddPaperPrintPreset() {
        // A paper action needs no destination. The empty string is never written, because write
        // emits PAPER bare.
        final FilmerDestinationAction action = new FilmerDestinationAction(FilmerDestinationActionType.PAPER, "");
        buildAndAddNewPreset(action);
    }

    private void buildAndAddNewPreset(final FilmerDestinationAction action) {
        final List<FilmerDestinationAction> actions = new ArrayList<>();
        actions.add(action);

        buildAndAddNewPresets(actions);
    }

    private void buildAndAddNewPresets(final List<FilmerDestinationAction> actions) {
        buildAndAddNewPresets(actions, "");
    }

    private void buildAndAddNewPresets(final List<FilmerDestinationAction> actions, String name) {
        final FilmerDestinationPreset preset = new FilmerDestinationPreset();

        // The name is built from the actions only when none is given
        final boolean buildName = StringUtils.isEmpty(name);
        for (final FilmerDestinationAction action : actions) {
            preset.addAction(action);
            if (buildName) {
                name = name + action.toString() + " ";
            }
        }

        preset.setName(name);
        // The site name is applied only when the "siteName" property is non-empty.
        if (StringUtils.isNotEmpty(thisLorratecApplication.getProperties("siteName"))) {
            preset.setSiteName(thisLorratecApplication.getProperties("siteName"));
        }

        addUniquePreset(preset);
    }

}
