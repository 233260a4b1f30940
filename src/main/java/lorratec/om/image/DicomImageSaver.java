package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.media.jai.operator.TransposeType;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.layer.LayerUtilities;
import lorratec.util.SentinelFileInputStream;

public class DicomImageSaver extends DicomInstanceSaver
{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();


	protected DicomImageSaver(dicomImage di) {
		super(di);
  }

  public void prepareDicomHeaderForSave(dicomHeader dicomH, int instanceNumber, Patient thePatient, short nbSlices)
  {
      super.prepareDicomHeaderForSave(dicomH, instanceNumber, thePatient, nbSlices);
      dicomImage image = (dicomImage) instance ;

      if(thisLorratecApplication.getBooleanProperty("exportWidthAndCenterInDicom", false))
      {
          // window width
          dicomTLV  t = dicomH.findATLV(0x00281051);
          if (t == null) t = new dicomTLV(0x00281051, null);
          if (LOGGER.isDebugEnabled()) LOGGER.debug("di.saveInDicomASlice : change windowwidth");
          try
          {
              String s = String.valueOf(image.getSlope()*image.getSliceParam().getLuminance());
              dicomH.modifyTLV(t.getTag(), s);
              if (LOGGER.isDebugEnabled()) LOGGER.debug("di.saveInDicomASlice : change windowwidth, new value "+s);
          }catch(Exception e){LOGGER.error("DicomInstance:saveInDicomASlice:impossible to change windowWidth "+e.toString(),e);}
          // window center
          t = dicomH.findATLV(0x00281050);
          if (t == null) t = new dicomTLV(0x00281050, null);
          try
          {
              String s = String.valueOf(image.getSlope()*image.getSliceParam().getContraste()+image.getShift());
              dicomH.modifyTLV(t.getTag(), s);
          }catch(Exception e){LOGGER.error("DicomInstance:saveInDicomASlice:impossible to change windowCenter ",e);}
      }

      dicomH.adaptForPixels(image, null, nbSlices);

	  int allPostProcessingsCount = image.getSliceParam().getAllPostProcessings().size();
	  if (image.getSliceParam().isHorizontalFlipOriginal()) {
		  allPostProcessingsCount--;
	  }
	  if (image.getSliceParam().isRotate180Original()) {
		  allPostProcessingsCount--;
	  }
	  if(allPostProcessingsCount != 0) {
		  Laterality laterality = image.getLateralityWithPostProcessing();
		  dicomH.modifyTLV(0x00200020, laterality.getDicomTlvValue());
		  if(image.isImageOrientationDefined()) {
			  Vector<Float> imageOrientation = new Vector<Float>();
			  float[] io = image.getImageOrientationWithPostProcessing();
			  for(float v : io) {
				  imageOrientation.add(Float.valueOf(v));
			  }
			  dicomH.modifyTLV(0x00200037, LayerUtilities.encodeString(imageOrientation, 1));
		  }
		  if (image.getSliceParam().isDimensionRotated()) {
			  // images are rotated, width and height must be exchanged
			  dicomH.modifyTLV(0x00280010, (short) image.getWidth());
			  dicomH.modifyTLV(0x00280011, (short) image.getHeight());
		  }
	  }
	  if (dicomH.getTLVString(0x00080016).trim().equals("1.2.840.10008.5.1.4.1.1.6")) {
		  dicomH.addUidTLV(0x00080016, "1.2.840.10008.5.1.4.1.1.6.1");
	  }
  }

  public int getExportDepth()
  {
	  dicomImage image = (dicomImage)instance;
	  int exportDepth = image.getPixelRaster().getDepth();
	  if(exportDepth == 24 && image.getPixelRaster().getBitsPerPixel()==8)
	  {  // 24 bits raster holding 8 bits per pixel: exported as 8 bits
		  exportDepth=8;
	  }
	  return exportDepth;
  }

  protected void writeBody(OutputStream fos, DicomInstance dInstance, int valueRep) throws IOException {

	  dicomImage image = (dicomImage)dInstance ;
	  PixelRaster pixelRaster = image.getPixelRaster();

	  if(exportFormat != null && exportFormat.mustBeAnonymized()) {
		  if(exportFormat.getOverlayDictionary() != null) {
			  image.processExportOverlay(exportFormat.getOverlayDictionary());
		  }

	  }

	  // pixel data tag (7FE0,0010)
	  fos.write(dicomTLV.makeA2Byte(0x7FE0));
	  fos.write(dicomTLV.makeA2Byte(0x0010));

	  if(pixelRaster instanceof JpegImagePixelRaster) {
		  fos.write("OB".getBytes());
		  fos.write("\u0000\u0000".getBytes());
		  fos.write(dicomTLV.makeA4Byte(-1));
		  writeBasicOffsetTable(fos, new int[]{0});
		  writePixelFragment(fos, ((JpegImagePixelRaster) pixelRaster).getEncodedPixels(),true);
	  } else {
		  writeImagePixels(fos, dInstance, valueRep, false);
	  }
  }

  public static void writeBasicOffsetTable(OutputStream fos, int[] fragmentSizes) throws IOException {
	  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)));
	  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getSubGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)));
	  fos.write(dicomTLV.makeA4Byte(4*fragmentSizes.length));
	  fos.write(dicomTLV.makeA4Byte(0));
	  int currentOffset = 0;
	  for(int i =1;i<fragmentSizes.length;i++) {
		  int size = fragmentSizes[i-1];
		  if(fragmentSizes[i-1]%2!=0){
			  size++;
		  }
		  size += 8; //8 is the size of the pixel fragment header
		  currentOffset+=size;
		  fos.write(dicomTLV.makeA4Byte(currentOffset));
	  }

  }

  public static void writePixelFragment(OutputStream fos, byte[] fragmentBytes, boolean lastOne) throws IOException {
	  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)));
	  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getSubGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)));
	  writePixelsLength(fos, fragmentBytes.length);
	  fos.write(fragmentBytes);
	  if (fragmentBytes.length%2!=0) {
		  fos.write(0);
	  }
	  if(lastOne) {
		  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM)));
		  fos.write(dicomTLV.makeA2Byte(DicomTlvTags.getSubGroup(DicomTlvTags.ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM)));
		  fos.write(dicomTLV.makeA4Byte(0));
	  }
  }

  public void writeImagePixels(OutputStream fos, DicomInstance dInstance, int valueRep, boolean isFrame) throws IOException {
	  dicomImage image = (dicomImage) dInstance;
	  PixelRaster pixelRaster = image.getPixelRaster();
	  boolean padded = false;
	  if(exportFormat != null && exportFormat.mustBeAnonymized()) {
		  if(exportFormat.getOverlayDictionary() != null)
		  {
			  image.processExportOverlay(exportFormat.getOverlayDictionary());
		  }
	  }
	  List<TransposeType> transposeTypes = image.getSliceParam().getTransposeTypes();
	  if(image.getSliceParam().isHorizontalFlipOriginal()) {
		  transposeTypes = transposeTypes.subList(1,transposeTypes.size());
	  }
	  if(image.getSliceParam().isRotate180Original()) {
		  transposeTypes = transposeTypes.subList(1,transposeTypes.size());
	  }
	  for(TransposeType transposeType : transposeTypes) {
		  pixelRaster = pixelRaster.transpose(transposeType);
	  }
	  if(!isFrame){
		  if(valueRep==0) { //no VR, we write the VR and the reserved bytes
        	  fos.write("OW".getBytes());
        	  fos.write("\u0000\u0000".getBytes());
        }
	  }
	  Object p = pixelRaster.getArrayOfPixels();
	  int exportDepth = getExportDepth();
	  if(exportDepth <=8)
	  {
		  byte[] pixels = (byte[])p;
		  if(!isFrame) {
			  padded = writePixelsLength(fos, pixels.length);
		  }
		  fos.write(pixels);
	  }
	  else if(exportDepth == 16)
	  {
		  short [] pixels = (short[])p ;
		  int size = pixels.length;
		  if(!isFrame) {
			  padded = writePixelsLength(fos, size*2);
		  }
		  byte [] pixels2 = new byte[size*2] ;
		  for(int y = 0; y < size; y++)
		  {
			  int temp = pixels[y];
			  pixels2[2*y]   = (byte) (temp & 0xFF) ;
			  pixels2[2*y+1] = (byte) ((temp & 0xFF00)>> 8) ;
		  }
		  fos.write(pixels2);
	  }
	  else if(exportDepth == 24)
	  {
		  int [] pixels = (int[])p ;
		  int size = pixels.length;
		  if(!isFrame) {
			  padded = writePixelsLength(fos, size*3);
		  }
		  byte [] pixels2 = new byte[size*3] ;
		  for(int y = 0; y < size; y++)
		  {
			  int temp = pixels[y];
			  pixels2[3*y]   = (byte) (temp & 0xFF) ;
			  pixels2[3*y+1] = (byte) ((temp & 0xFF00)>> 8) ;
			  pixels2[3*y+2] = (byte) ((temp & 0xFF0000) >> 16) ;
		  }
		  fos.write(pixels2);
	  }else if (exportDepth== 32) { //case of RT images
		  LOGGER.info ("start 32 bits exportation");
		  int [] pixels = (int[])p ;
		  int size = pixels.length;
		  if(!isFrame) {
			  padded = writePixelsLength(fos, size*4);
		  }
		  byte [] pixels2 = new byte[size*4] ;
		  LOGGER.info ("size of RT images "+size);
		  for(int y = 0; y < size; y++)
		  {
			  int temp = pixels[y];
			  pixels2[4*y]     =  (byte) (temp & 0xFF)        ;
			  pixels2[4*y+1]   =  (byte) ((temp & 0xFF00)>> 8) ;
			  pixels2[4*y+2]   =  (byte) ((temp & 0xFF0000) >> 16) ;
			  pixels2[4*y+3]   =  (byte) ((temp & 0xFF000000) >> 24) ;
		  }
		  fos.write(pixels2);
	  }
	  if(padded){
		  fos.write(0); // Padding
	  }

  }


  protected void writeBodyVideo(OutputStream fos, File videoSrcFile) throws IOException
  {
      // pixel data tag (7FE0,0010)
      fos.write(dicomTLV.makeA2Byte(0x7FE0));
      fos.write(dicomTLV.makeA2Byte(0x0010));

      try {

          FileInputStream fis = new SentinelFileInputStream (videoSrcFile);

          // --- ecriture de l'entete ---
          int size= fis.available();

          boolean padded = writePixelsLength(fos, size + 4);

          fos.write(new byte[]{0,0,1,(byte)0xB9});

          // --- ecriture du flux
          byte [] buf = new byte [8096];
          while (fis.available() > 8096)
          {
              fis.read(buf);
              fos.write(buf);
          }
          if (fis.available() > 0)
          {
              byte[] b = new byte[fis.available()];
              fis.read(b);
              fos.write(b);
          }
          fis.close();
          if(padded){
              fos.write(0); // Padding
          }

      } catch(Exception e)
      {
          LOGGER.error(e.getMessage(),e);
          throw new IOException(e.getMessage(), e);
      }
  }

  public static boolean writePixelsLength(OutputStream fos, int length) throws IOException {
	  boolean padded = false;
	  if(length!=-1 && length%2!=0){
		  length++;
		  padded = true;
	  }
	  fos.write(dicomTLV.makeA4Byte(length));
	  return padded;
  }
}
