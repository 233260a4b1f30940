/*
 * Chooses which DoseSeries subclass to create from a modality string, given either directly or
 * through a DoseDicomHeader. The supported modalities are the Rx names plus the dynamic names; a
 * dynamic name gives DynamicRxDoseSeries and any other supported name gives RxDoseSeries. The
 * header path compares the header's modality with the one derived from the SOP class UID and logs
 * a mismatch, then still falls back to the string path with the header's modality.
 */
package lorratec.db.dose.images;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.db.dose.DoseDicomHeader;
import lorratec.om.image.DicomUids;
import lorratec.util.ArrayUtilities;

public final class SeriesDoseFactory
{
   private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   public final static String MODALITY_GROUP_CT = "CT";
   public final static String MODALITY_GROUP_RX_OR_DYNAMIC = "RxOrDynamic";

   /**
    * Matching goes through contains, so it is exact and case-sensitive.
    */
   public static final String[] CT_MODALITY_NAMES    = new String[] { "CT", "CTe" };
   public static final String[] RX_MODALITY_NAMES    = new String[] { "CR", "DP", "DPm", "DPo", "DR", "DX", "DXm", "DXo", "MG", "RX" };
   public static final String[] DYNAMIC_MODALITY_NAMES = new String[] { "RF", "XA" };
   
   /**
    * CT names are not included, so isModalitySupported returns false for "CT" and "CTe".
    */
   public static final String[] SUPPORTED_MODALITY_NAMES = ArrayUtilities.concat(RX_MODALITY_NAMES, DYNAMIC_MODALITY_NAMES);

   public static class UnsupportedModalityTypeException extends Exception 
   {
      public UnsupportedModalityTypeException() { }
      public UnsupportedModalityTypeException(String msg) { super(msg); }
   }
   
   private SeriesDoseFactory() { }
   
   /**
    * Creates a <code>DoseSeries</code> from a <code>DoseDicomHeader</code>.
    * A CT modality, or a modality field that differs from the one derived from the SOP class UID,
    * is first rejected; the DICOM 'modality' field is then tried again.
    * @param header - DoseDicomHeader for a single image in the series
    * @return a <code>DoseSeries</code> instance matching the modality
    */
   public static DoseSeries createSeriesDoseInformation(DoseDicomHeader header) throws UnsupportedModalityTypeException
   {
      try
      {
         String modalityFromSInstanceUid = DicomUids.getModalityFromSopClassUid(header.getSOPClassUID());
         String modality = header.getModality();

         // A CT modality or a mismatch throws here, and the catch below retries with the same
         // header modality; "CT" is then rejected by isModalitySupported, and "dx" passes
         // equalsIgnoreCase against "DX" but fails the case-sensitive support check. One fixed SOP
         // class UID is exempt from the mismatch test.
         if (modality != null)
         {
            if (isCT(modality) ||
                (!modality.equalsIgnoreCase(modalityFromSInstanceUid) && 
                 (header.getSOPClassUID() != null && !header.getSOPClassUID().equals("1.2.840.10008.5.1.4.1.1.7"))))
            {
               if (LOGGER.isDebugEnabled()) 
                  LOGGER.warn("SopInstanceUid = [{}] is different from the modality field [{}] or is a CT ==> skipping doses",
                              modalityFromSInstanceUid, modality);

               throw new UnsupportedModalityTypeException("WARNING: SopInstanceUid = [" + modalityFromSInstanceUid + "] " +
                                                          "is different from the modality field [" + modality + "] " +
                                                          " or is a CT ==> skipping doses");
            }
            else
               return createSeriesDoseInformation(modality);
         }
         else
         {
            // A null modality goes to the string path and is rejected there, because contains
            // never matches null.
            return createSeriesDoseInformation(modality);
         }
      }
      
      catch (UnsupportedModalityTypeException umte)
      {
         // This catch also receives exceptions thrown by the string path inside the try, so an
         // unsupported modality is tried a second time and then propagates to the caller.
         String modality = header.getModality();
         if (LOGGER.isDebugEnabled()) 
            LOGGER.debug("createSeriesDoseInformation based on header for series: " + 
                         ((header == null) ? "null" : header.getSeriesInstanceUID()) + 
                         " - attempting to use DICOM 'modality' field for: " + modality);

         return createSeriesDoseInformation(modality);
      }

   }


   
   /**
    * The checks run in order: support first, then CT, then dynamic. Any other supported name, such
    * as "MG", gives RxDoseSeries, while "XA" gives DynamicRxDoseSeries.
    */
   public static DoseSeries createSeriesDoseInformation(String modality) throws UnsupportedModalityTypeException
   {
      try
      {
         if (!isModalitySupported(modality))
            throw new UnsupportedModalityTypeException("Modality " + modality + " is unsupported.");

         if (isCT(modality))
            return new CTDoseSeries();

         if (isDynamic(modality))
            return new DynamicRxDoseSeries();

         return new RxDoseSeries();
      }
      catch (UnsupportedModalityTypeException umte)
      {
         if (LOGGER.isDebugEnabled()) LOGGER.debug("Cannot instanciate series dose with modality: " + umte.getMessage());
         throw umte;
      }
   }

   
   public static boolean isCT(String modality)
   { return contains(modality, CT_MODALITY_NAMES); }
   
   public static boolean isDynamic(String modality)
   { return contains(modality, DYNAMIC_MODALITY_NAMES); }
   
   public static boolean isModalitySupported(String modality)
   { return contains(modality, SUPPORTED_MODALITY_NAMES); }

   /**
    * Returns false for a null array or a null name; the comparison uses String.equals, so the case
    * must match.
    */
   public static boolean contains(String name, String[] array)
   {
      boolean result = false;
      
      if (array != null)
         for (String n: array)
            if (n.equals(name))
               return true;
      
      return result ;
   }
}
