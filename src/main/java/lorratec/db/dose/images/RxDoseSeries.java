/*
 * Series of Rx-or-dynamic image doses whose per-image entries are all RxOrDynamicImageDose objects
 * made by RxOrDynamicImageDoseFactory. The two stream hooks mirror each other: extraWriteToOOS
 * writes each dose's own block in array order, and extraFillFromOIS reads doseCount blocks back in
 * that same order, building an empty dose for each and appending it to the image dose list. Any
 * failure is logged as a save error and then rethrown unchanged.
 */
package lorratec.db.dose.images;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.util.System_Out_Display;

public class RxDoseSeries extends DoseSeries
{
   static final long serialVersionUID = 67217673L;
   /**
    * Derived from the class name, so moving or renaming the class changes this value.
    */
   static final String SERIAL_TAG_NAME = RxDoseSeries.class.getName();

   public RxDoseSeries ()
   {
      super(new RxOrDynamicImageDoseFactory());
   }

   @Override
   public String getModalityGroup() { return SeriesDoseFactory.MODALITY_GROUP_RX_OR_DYNAMIC; }

   @Override
   protected boolean isFull() { return false; }

   @Override
   protected void extraFillFromOIS(ObjectInputStream ois, 
                                   String version, 
                                   String headerPath, 
                                   int streamingMethod,
                                   int doseCount) throws Exception
   {
      try
      {
         // Each pass reads exactly one dose block, so doseCount must match the number of blocks
         // written for this series.
         for (int i=0; i < doseCount; i++)
         {
            RxOrDynamicImageDose rxImageDose = (RxOrDynamicImageDose)(new RxOrDynamicImageDoseFactory()).createEmptyImageDose();
            rxImageDose.fillFromOIS(ois,version,headerPath,streamingMethod);
            getImageDoseList().add(rxImageDose);
         }
      }
      catch (IOException ioe)
      {
         System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - IOException occurred: " + ioe.getMessage());
         throw ioe;
      }
      catch (ClassNotFoundException cnfe)
      {
         System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
         throw cnfe;
      }
      catch (Exception e)
      {
         System_Out_Display.addSaveError("RXDoseSeries.extraFillFromOIS - Exception occurred: " + e.getMessage());
         throw e;
      }
   }

   @Override
   protected void extraWriteToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception
   {
      try
      {
         // Every element is cast to RxOrDynamicImageDose, so a dose of any other type raises
         // ClassCastException, which the catch below logs and rethrows.
         for (ImageDose imageDose: getImageDoseInformationArray())
         {
            RxOrDynamicImageDose rxImageDose = (RxOrDynamicImageDose)imageDose;
            rxImageDose.writeToOOS(oos, streamingMethod);
         }
      }
      catch (Exception e)
      {
         System_Out_Display.addSaveError("RXDoseSeries.extraWriteOOS - Exception occurred: " + e.getMessage());
         throw e;
      }
   }

}
