/*
 * Per-image dose record for the Rx-or-dynamic modality group, holding the SOP instance UID, image
 * area dose product, source-to-patient distance, relative exposure, field-of-view dimensions,
 * cassette size and intensifier size. It is built in one of three ways: empty for stream reading,
 * from a DICOM dose header, or from a map keyed by the DB_ names. extraWriteToOOS and
 * extraFillFromOIS move the same eight values between tags built from SERIAL_TAG_NAME, and the
 * order must stay identical on both sides.
 */
package lorratec.db.dose.images;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import lorratec.db.TMSerialiser;
import lorratec.db.dose.DoseDicomHeader;
import lorratec.om.image.DicomUids;

public class RxOrDynamicImageDose extends ImageDose
{
   /**
    * Keys read by the Map constructor; a missing key leaves that value null, and a value of
    * another type raises ClassCastException at the cast.
    */
   private static final String DB_MAS = "mas";
   private static final String DB_INTENSIFIER_SIZE = "intensifier_size";
   private static final String DB_RELATIVE_X_RAY_EXPOSURE = "relative_x_ray_exposure";
   private static final String DB_DISTANCE_SOURCE_TO_PATIENT = "distance_source_to_patient";
   private static final String DB_IMAGE_AREA_DOSE_PRODUCT = "image_area_dose_product";
   private static final String DB_KVP = "kvp";
   private static final String DB_CASSETTE_SIZE = "cassette_size";
   private static final String DB_FIELD_OF_VIEW_DIMENSIONS = "field_of_view_dimensions";
   private static final String DB_SOP_INSTANCE_UID = "sopInstanceUID";
   private static final String DB_MODALITY = "modality";
   
   static final long serialVersionUID = 67217671L;
   static final String SERIAL_TAG_NAME = RxOrDynamicImageDose.class.getName();
   
   private String sopInstanceUID;
   private Double imageAreaDoseProduct;
   private Double distanceSourceToPatient;
   private Integer relativeXRayExposure;
   private String fieldOfViewDimensions;
   private String cassetteSize;
   private Double intensifierSize;

   /**
    * Used by createEmptyImageDose before extraFillFromOIS, so every value starts null and is then
    * overwritten from the stream.
    */
   protected RxOrDynamicImageDose()
   {
      setModalityGroup(SeriesDoseFactory.MODALITY_GROUP_RX_OR_DYNAMIC);
      setModality(null);
      setSopInstanceUID(null);
      setImageAreaDoseProduct(null);
      setDistanceSourceToPatient(null);
      setRelativeXRayExposure(null);
      setFieldOfViewDimensions(null);
      setCassetteSize(null);
      setIntensifierSize(null);
   }

   protected RxOrDynamicImageDose(DoseDicomHeader dcmHeader) throws SeriesDoseFactory.UnsupportedModalityTypeException
   {
      super(dcmHeader);
      
      setModalityGroup(SeriesDoseFactory.MODALITY_GROUP_RX_OR_DYNAMIC);
      setModality(DicomUids.getModalityFromSopClassUid(dcmHeader.getSOPClassUID()));
      setSopInstanceUID(dcmHeader.getSOPInstanceUID());
      
      
      // The header value is converted through its string form, so any object whose toString is
      // numeric works; a non-numeric string throws NumberFormatException out of the constructor.
      if (dcmHeader.getImageAreaDoseProduct() != null)
         setImageAreaDoseProduct(Double.parseDouble(dcmHeader.getImageAreaDoseProduct().toString()));
      else
         setImageAreaDoseProduct(null);

      setDistanceSourceToPatient(dcmHeader.getDistanceSourceToPatient());
      setRelativeXRayExposure(dcmHeader.getRelativeXRayExposure());

      // The regex matches a single backslash, the DICOM multi-value separator, and replaces it
      // with X, so 240\300 becomes 240X300; a null value is kept as null.
      String fieldOfViewDimensions = dcmHeader.getFieldOfViewDimension();
      if (fieldOfViewDimensions != null)
         fieldOfViewDimensions = fieldOfViewDimensions.replaceAll("\\\\","X");

      setFieldOfViewDimensions(fieldOfViewDimensions);
      setCassetteSize(dcmHeader.getCassetteSize());      
      setIntensifierSize(dcmHeader.getIntensifierSize());
   }

   protected RxOrDynamicImageDose(Map<String, Object> specificInfo)
   {
      setModalityGroup(SeriesDoseFactory.MODALITY_GROUP_RX_OR_DYNAMIC);
      setModality((String)specificInfo.get(DB_MODALITY));
      setSopInstanceUID((String)specificInfo.get(DB_SOP_INSTANCE_UID));
      
      setFieldOfViewDimensions((String)specificInfo.get(DB_FIELD_OF_VIEW_DIMENSIONS));
      setCassetteSize((String)specificInfo.get(DB_CASSETTE_SIZE));
      // kVp and mAs are set only on this path; the stream blocks below carry neither of them.
      setKvp((Double)specificInfo.get(DB_KVP));
      setImageAreaDoseProduct((Double)specificInfo.get(DB_IMAGE_AREA_DOSE_PRODUCT));
      setDistanceSourceToPatient((Double)specificInfo.get(DB_DISTANCE_SOURCE_TO_PATIENT));
      setRelativeXRayExposure((Integer)specificInfo.get(DB_RELATIVE_X_RAY_EXPOSURE));
      setIntensifierSize((Double)specificInfo.get(DB_INTENSIFIER_SIZE));
      setmAs((Double)specificInfo.get(DB_MAS));
   }

   
   
   @Override
   protected void extraFillFromOIS(ObjectInputStream ois, 
                                   String version, 
                                   String headerPath, 
                                   int streamingMethod) throws Exception
   {
      // The block opens with the s-prefixed tag written first by extraWriteToOOS; the reads below
      // follow the write order exactly, and each cast must match the type written, for example the
      // fifth value is an Integer.
      TMSerialiser.seek(ois,"s"+SERIAL_TAG_NAME);
      String endTag = "e"+SERIAL_TAG_NAME;
      
      setModality((String)TMSerialiser.getNextObject(ois,endTag));
      setSopInstanceUID((String)TMSerialiser.getNextObject(ois,endTag));
      setImageAreaDoseProduct((Double)TMSerialiser.getNextObject(ois,endTag));
      setDistanceSourceToPatient((Double)TMSerialiser.getNextObject(ois,endTag));
      setRelativeXRayExposure((Integer)TMSerialiser.getNextObject(ois,endTag));
      setFieldOfViewDimensions((String)TMSerialiser.getNextObject(ois,endTag));
      setCassetteSize((String)TMSerialiser.getNextObject(ois,endTag));
      setIntensifierSize((Double)TMSerialiser.getNextObject(ois,endTag));
      
      // Looks for the closing tag written last by extraWriteToOOS, pairing with the opening seek
      // above.
      TMSerialiser.seek(ois,"e"+SERIAL_TAG_NAME);
   }

   @Override
   protected void extraWriteToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception
   {
      // Values go out in the fixed order extraFillFromOIS reads them, and nulls are written too,
      // so every block holds eight values between its two tags.
      oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
      oos.writeObject(getModality());
      oos.writeObject(getSopInstanceUID());
      oos.writeObject(getImageAreaDoseProduct());
      oos.writeObject(getDistanceSourceToPatient());
      oos.writeObject(getRelativeXRayExposure());
      oos.writeObject(getFieldOfViewDimensions());
      oos.writeObject(getCassetteSize());
      oos.writeObject(getIntensifierSize());
      oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
   }
   
   
   /**
    * Setters are private, so values change only through the constructors and extraFillFromOIS.
    */
   private void setSopInstanceUID(String sopInstanceUID) { this.sopInstanceUID = sopInstanceUID; }
   public String getSopInstanceUID() { return this.sopInstanceUID; }

   /**
    * Returns the string form of the stored image area dose product, for example 12.5 gives "12.5",
    * or null when none was set.
    */
   public String getDoseAreaProduct()
   { 
      if (getImageAreaDoseProduct() != null)
         return getImageAreaDoseProduct().toString(); 
      else
      {
         return null;
      }
   }

   private void setDistanceSourceToPatient(Double distanceSourceToPatient) { this.distanceSourceToPatient = distanceSourceToPatient; }
   public Double getDistanceSourceToPatient() { return this.distanceSourceToPatient; }

   private void setFieldOfViewDimensions(String fieldOfViewDimensions) { this.fieldOfViewDimensions = fieldOfViewDimensions; }
   public String getFieldOfViewDimensions() { return this.fieldOfViewDimensions; }

   private void setCassetteSize(String cassetteSize) { this.cassetteSize = cassetteSize; }
   public String getCassetteSize() { return this.cassetteSize; }

   private void setIntensifierSize(Double intensifierSize) { this.intensifierSize = intensifierSize; }
   public Double getIntensifierSize() { return this.intensifierSize; }
   
   private void setRelativeXRayExposure(Integer relativeXRayExposure) { this.relativeXRayExposure = relativeXRayExposure; }
   public Integer getRelativeXRayExposure() { return this.relativeXRayExposure; }
   
   /**
    * Both accessors are private; code outside the class reaches this value only as a string
    * through getDoseAreaProduct.
    */
   private void setImageAreaDoseProduct(Double imageAreaDoseProduct) { this.imageAreaDoseProduct = imageAreaDoseProduct; }
   private Double getImageAreaDoseProduct() { return this.imageAreaDoseProduct; }
}
