/*
 * Manages DICOM printer presets on top of PresetManager: it names the preset folder and the
 * .dicomprint extension, hands out a new DicomPrinterInfo for each preset, and keeps the default
 * printer name in the application property defaultDicomPrinter. Callers reach a lazily created
 * shared instance through getPresetManager, while the public constructor builds one over a given
 * directory. Both constructors pass the new object to registerPresetManager.
 */
package lorratec.om.image.dicomprint;

import java.awt.Frame;
import java.io.File;
import java.util.Collections;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.dicomprint.ui.component.DicomPrinterPropertiesDialog;

public class DicomPrinterPresetManager extends PresetManager {

    private static final String DEFAULT_DICOM_PRINTER_PROPERTY_NAME = "defaultDicomPrinter";

    /**
     * Created by the first getPresetManager call and reused afterwards; objects built with the
     * public constructor are never stored here.
     */
    private static DicomPrinterPresetManager theInstance;

    public static DicomPrinterPresetManager getPresetManager() {
        if (theInstance == null) {
            theInstance = new DicomPrinterPresetManager();
        }
        return theInstance;
    }

    private DicomPrinterPresetManager() {
        registerPresetManager(this);
    }

    public DicomPrinterPresetManager(File presetDirectory) {
        super(presetDirectory);
        registerPresetManager(this);
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".dicomprint");
    }

    @Override
    public String getDirectory() {
        return "dicomprint";
    }

    @Override
    public String getDefaultPreset() {
        return thisLorratecApplication.getProperties(DEFAULT_DICOM_PRINTER_PROPERTY_NAME);
    }

    @Override
    public void setDefaultPreset(String printerName, Frame owner) {
        // The property is set in memory first and only then saved for the user, with owner passed
        // along to the save call.
        thisLorratecApplication.setProperty(DEFAULT_DICOM_PRINTER_PROPERTY_NAME, printerName);
        thisLorratecApplication.saveThisUserParameter(owner, DEFAULT_DICOM_PRINTER_PROPERTY_NAME);
    }

    @Override
    public void openNewPresetDialog(Frame owner) {
        DicomPrinterPropertiesDialog dlg = new DicomPrinterPropertiesDialog(owner, null);
        dlg.setVisible(true);
    }

    @Override
    protected Info createPreset() {
        return new DicomPrinterInfo();
    }

}
