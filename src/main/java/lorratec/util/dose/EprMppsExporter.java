/*
 * Writes the dose data of an MPPS record to an XML file through a file template. export turns the
 * dose record into a property context with toPropertiesObject, adds the accession number and study
 * UID, then renders the template into a new file in the given folder. Dose fields that are absent
 * are written as "-", and template failures are logged and then rethrown.
 */
package lorratec.util.dose;

import java.io.File;

import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;

import telvetro.entity.tmaa.MPPSDoseInformation;

public class EprMppsExporter{
    
    /* ******************** */
    /* * Singleton design * */
    /* ******************** */
    
    private static EprMppsExporter instance = null;
    
    private EprMppsExporter(){}
    
    /**
     * Synchronized so that threads calling this at the same time for the first time still share
     * one instance.
     */
    public static synchronized EprMppsExporter getInstance(){
        if (instance==null) instance = new EprMppsExporter();
        return instance;
    }
    
    public void export(MPPSDoseInformation doseInformation,String examIndex, String studyIUID, File folder, File fileTemplate) throws FileTemplateException{
        PropertiesObjects propertiesObjects = toPropertiesObject(doseInformation);
        // These keys are added after the dose values, so they overwrite any entries of the same
        // name already in the context.
        propertiesObjects.put("accessionNumber",examIndex);
        propertiesObjects.put("studyIUID",studyIUID);
        try {
            FileTemplate template = new FileTemplate(propertiesObjects );
            // The output name is "mpps_" plus the current time in milliseconds plus ".xml", for
            // example mpps_1700000000000.xml.
            template.generateFromFileToFile(new File(folder , "mpps_"+System.currentTimeMillis()+".xml"), fileTemplate);
        } catch (FileTemplateException fte){
            // Null paths are shown as "null", so building the log message cannot throw and hide
            // the template error.
            System_Out_Display.addSaveError(fte, "EprMppsExporter.export - could not export to folder: "+(folder==null?"null":folder.getAbsolutePath()) + " using template "+
                    (fileTemplate==null?"null":fileTemplate.getAbsolutePath()));
            // Rethrown after logging so the caller still learns that the export failed.
            throw fte;
        }
    }
    
    private static PropertiesObjects toPropertiesObject(MPPSDoseInformation mppsDoseInformation){
        PropertiesObjects result = PropertiesObjects.getDefaultContext();
        // With a null record only the default context is returned, and no dose keys are added.
        if (mppsDoseInformation!=null){
            result.put("commentsOnRadiationdose", getValueFor(mppsDoseInformation.getCommentsOnRadiationDose()));
            result.put("distanceSourceToDetector", getValueFor(mppsDoseInformation.getDistanceSourceToDetector()));
            result.put("distanceSourceToEntrance", getValueFor(mppsDoseInformation.getDistanceSourceToEntrance()));
            result.put("entranceDoseINmGy", getValueFor(mppsDoseInformation.getEntranceDoseInmGy()));
            result.put("imageAreaDoseProduct", getValueFor(mppsDoseInformation.getImageAreaDoseProduct()));
            result.put("totalNumberOfExposures", getValueFor(mppsDoseInformation.getTotalNumberOfExposures()));
            result.put("totalTimeOfFluoroscopy", getValueFor(mppsDoseInformation.getTotalTimeOfFluoroscopy()));
        }
        return result;
    }
    
    private static String getValueFor(Object o){
        // A missing value becomes "-" so the template always gets text. For example, a null
        // entrance dose gives "-", while 12.5 gives "12.5".
        if (o==null) return "-";
        return ""+o;
    }
}
