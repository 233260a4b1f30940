/*
 * Builds RxOrDynamicImageDose objects for three construction paths: from a DICOM header, from a
 * database map, or empty for stream reading.
 */
package lorratec.db.dose.images;

import java.util.Map;

import lorratec.db.dose.DoseDicomHeader;
import lorratec.util.System_Out_Display;

public class RxOrDynamicImageDoseFactory extends ImageDoseFactory
{
   @Override
   public ImageDose createImageDose(DoseDicomHeader header) throws SeriesDoseFactory.UnsupportedModalityTypeException
   {
      try
      {
         return new RxOrDynamicImageDose(header);
      }
      catch (SeriesDoseFactory.UnsupportedModalityTypeException umte)
      {
         // Logged as a save error, then rethrown so the caller still sees the modality failure.
         System_Out_Display.addSaveError(umte);
         throw umte;
      }
   }

   @Override
   protected ImageDose createEmptyImageDose()
   {
      // RxDoseSeries calls this once per dose block before filling it from the stream.
      return new RxOrDynamicImageDose();
   }
   
   @Override
   public ImageDose createImageDose(Map<String, Object> specificInfo)
   {
      return new RxOrDynamicImageDose(specificInfo);
   }
}
