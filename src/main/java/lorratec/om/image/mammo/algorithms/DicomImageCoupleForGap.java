/*
 * Pairs two DICOM images with value equality. Two pairs are equal, and hash alike, when their keys
 * match; a key joins each image's SOP instance UID and instance number in order.
 */
package lorratec.om.image.mammo.algorithms;

import lorratec.om.image.dicomImage;

/**
 * Defines a couple of dicom image used to check gap between them 
 *
 */
class DicomImageCoupleForGap {

  private final static String SEP = "/";

  private dicomImage firstImage;

  private dicomImage secondImage;

  public DicomImageCoupleForGap(dicomImage firstImage, dicomImage secondImage) {
    this.firstImage = firstImage;
    this.secondImage = secondImage;
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o != null && o instanceof DicomImageCoupleForGap) {
      DicomImageCoupleForGap dicfg = (DicomImageCoupleForGap) o;
      result = buildKeyUID().equals(dicfg.buildKeyUID());
    }
    return result;
  }

  @Override
  public int hashCode() {
    return buildKeyUID().hashCode();
  }
  
  /**
   * Order matters, so (A, B) and (B, A) are unequal unless both images give the same UID and
   * number. The key is rebuilt on every call.
   */
  public String buildKeyUID() {
    String firstSOPInstanceUID = firstImage.getSOPInstanceUID();
    int firstInstanceNumber = firstImage.getInstanceNumber();
    String secondSOPInstanceUID = secondImage.getSOPInstanceUID();
    int secondInstanceNumber = secondImage.getInstanceNumber();
    String keyUID = firstSOPInstanceUID + SEP + firstInstanceNumber + SEP + secondSOPInstanceUID + SEP + secondInstanceNumber;
    return keyUID;
  }

}
