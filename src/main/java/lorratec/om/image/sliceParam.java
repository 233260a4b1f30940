/*
 * Holds the display state of one slice: slice index, contrast, luminance, interpolation, pan
 * offsets, zoom, lookup table and filter names, colour inversion and a chain of flips and
 * rotations. The zoom lives in a transient float and passes through the int zoomInside only during
 * serialization; readObject restores it and resets the other transient fields. copyTo carries the
 * state into another instance, and clone and copy build on it. postProcess treats the manual step
 * list as a value, replacing it and cancelling a step that follows its opposite. The current zoom
 * is derived from lastRatio and the inside zoom.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import lorratec.generic.Capabilities;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;

/**
 * Classe pour la gestion des parametres de la coupe
 */
public class sliceParam implements Serializable {

  /**
   * The default lookup table is the first entry of Clut.TYPE_NAMES.
   */
  public static final String DEFAULT_CLUT = Clut.TYPE_NAMES[0];
  public static final String DEFAULT_FILTERING = "";

  static final long serialVersionUID = 5108149117817964430L;

  private int   sliceNumber = 0;
  private int   contraste   = 0;
  private int   luminance   = 0;
  private boolean interpole   = true;
  private int   offsetX     = 0;
  private int   offsetY     = 0;
  /**
   * Only filled by writeObject from zoomInsideFloat and read back by readObject; the cast drops
   * the fraction, so 150.7 is saved as 150.
   */
  private int zoomInside = 0;
  /**
   * Live zoom used by the getter and setter; being transient, it is saved through zoomInside.
   */
  private transient float zoomInsideFloat = 0.0f;

  /**
   * Percentage produced by computeLastRatio and multiplied with the inside zoom in
   * getCurrentZoomX.
   */
  private int   lastRatio   = 0;

  /**
   * -1 is also the value resetZoom restores.
   */
  private int recomputeForGlobalZoom = -1;

  private transient boolean isTextDisplayed = true;

  /**
   * Evaluated at construction and again in readObject; when true the current zoom is rounded to
   * two decimals.
   */
  private transient boolean adjustZoomTo100Percent = Capabilities.isMammo();

  private String clutName = DEFAULT_CLUT;
  private String filteringKernelName = DEFAULT_FILTERING;
  private boolean invertColors = false;
  /**
   * Manual steps in the order applied, after the original flip and rotation.
   */
  private List<dicomImage.PostProcessingType>  manualPostProcessings = new ArrayList<dicomImage.PostProcessingType>();

  private boolean horizontalFlipOriginal = false;
  private boolean rotate180Original = false;


  /**
   * Transient, so null after deserialization, though copyTo does copy them.
   */
  private transient String vrtClutName = null;
  private transient String vrtClutParameters = null;
  private transient RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm = RegistrationManager.AnatomicalComparisonVersion.V2;


  public boolean isRotate180Original() {
    return rotate180Original;
  }

  public void setRotate180Original(boolean rotate180Original) {
    this.rotate180Original = rotate180Original;
  }

  public sliceParam() {
  }

  public String toString() {
    return "sliceNumber " + getSliceNumber() + " " + getContraste() + " " + getLuminance() + " " + getOffsetX() + " " + getOffsetY() + " " + getZoomInside() + " " + getLastRatio();
  }

  /**
   * Builds a new instance through copyTo instead of super.clone, so the class does not need
   * Cloneable.
   */
  protected Object clone() {
    sliceParam sp = new sliceParam();
    copyTo(sp);
    return sp;
  }

  public sliceParam copy() {
    return (sliceParam) clone();
  }


  public void copyTo(sliceParam sp) {
    sp.setSliceNumber(sliceNumber);
    sp.setContraste(contraste);
    sp.setLuminance(luminance);
    sp.setInterpole(interpole);
    sp.setOffsetX(offsetX);
    sp.setOffsetY(offsetY);
    sp.setZoomInside(getZoomInside());
    sp.setLastRatio(lastRatio);

    // The manual list is copied into a new ArrayList so later edits on either object do not reach
    // the other; the int zoomInside and adjustZoomTo100Percent are not copied, the target keeps
    // its own.
    sp.recomputeForGlobalZoom = this.recomputeForGlobalZoom;
    sp.isTextDisplayed = this.isTextDisplayed;
    sp.clutName = this.clutName;
    sp.invertColors = this.invertColors;
    sp.manualPostProcessings = new ArrayList<>(this.manualPostProcessings);
    sp.horizontalFlipOriginal = this.horizontalFlipOriginal;
    sp.rotate180Original = this.rotate180Original;
    sp.filteringKernelName = this.filteringKernelName;
    sp.vrtClutName = this.vrtClutName;
    sp.vrtClutParameters = this.vrtClutParameters;
    sp.registrationAlgorithm = this.registrationAlgorithm;
  }

  /**
   * @return le zoom courant en X
   */
  public float getCurrentZoomX() {
    // Utilisation de la valeur exacte
    float f = this.getLastRatio() * this.getZoomInside() / 10000.0f;
    // Example: lastRatio 33 and inside zoom 101 give 3333 / 10000 = 0.3333, rounded here to 0.33.
    if(adjustZoomTo100Percent) {
      f = Math.round(f*100.0f) / 100.0f;
    }
    return f;
  }

  /**
   * @return le zoom courant en Y
   */
  public float getCurrentZoomY() {
    // Zoom is the same on both axes.
    return getCurrentZoomX();
  }

  /**
   * La translation doit-elle etre recalculee par rapport au nouveau zoom global
   */
  public int getRecomputeForGlobalZoom() {
    return recomputeForGlobalZoom;
  }

  public void setRecomputeForGlobalZoom(int recomputeForGlobalZoom) {
    this.recomputeForGlobalZoom = recomputeForGlobalZoom;
  }

  /**
   * @return true si le texte doit etre affiche
   */
  public boolean isTextDisplayed() {
    return isTextDisplayed;
  }

  /**
   * @param b true si le texte doit etre affiche
   */
  public void setTextDisplayed(boolean b) {
    isTextDisplayed = b;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Copies the float zoom into the serialized int just before default writing, dropping the
    // fraction.
    zoomInside  = (int)zoomInsideFloat;
    out.defaultWriteObject();
  }


  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Transient fields come back with Java defaults, so they are reset to the same values as their
    // initialisers.
    isTextDisplayed = true;
    adjustZoomTo100Percent = Capabilities.isMammo();
    registrationAlgorithm = RegistrationManager.AnatomicalComparisonVersion.V2;
    // Restores the float from the saved int, so a zoom of 150.7 comes back as 150.0.
    zoomInsideFloat  = zoomInside;
  }

  public String  getClutName() {
    return clutName;
  }

  public void setClutName(String name) {
    // Null or empty names are ignored and the previous lookup table stays.
    if((name != null) && !name.isEmpty()) {
      clutName  = name;
    }
  }

  public void invertColor() {
    invertColors  = !invertColors;
  }

  public boolean isColorInverted() {
    return invertColors;
  }

  public void setColorInverted(boolean value) {
    this.invertColors = value;
  }

  public List<dicomImage.PostProcessingType> getManualPostProcessings() {
    // Returns the live list, so a caller editing it changes this object's state.
    return manualPostProcessings;
  }

  public void setManualPostProcessings(List<dicomImage.PostProcessingType> manualPostProcessings) {
    this.manualPostProcessings = manualPostProcessings;
  }

  public void postProcess(dicomImage.PostProcessingType ppt) {
    List<dicomImage.PostProcessingType> list = new ArrayList<dicomImage.PostProcessingType>(getManualPostProcessings());
    // An empty list always gets the step; otherwise, if the last manual step is the opposite type
    // of ppt, the two cancel and the last step is removed, so applying a step then its opposite
    // leaves the list as before.
    if(list.isEmpty() || list.get(list.size() - 1) != ppt.getOppositeType()) {
      list.add(ppt);
    }
    else {
      list.remove(list.size() - 1);
    }

    setManualPostProcessings(list);
  }

  public boolean isHorizontalFlipOriginal() {
    return horizontalFlipOriginal;
  }

  public void setHorizontalFlipOriginal(boolean horizontalFlipOriginal) {
    this.horizontalFlipOriginal = horizontalFlipOriginal;
  }

  /**
   * Retourne la liste de tous les post processings : flip original, rotation de 180 originale
   * et post processings manuels
   */
  public List<dicomImage.PostProcessingType> getAllPostProcessings() {
    // Order is original flip, then original 180 rotation, then manual steps.
    List<dicomImage.PostProcessingType> list = new ArrayList<dicomImage.PostProcessingType>();
    if(isHorizontalFlipOriginal()) {
      list.add(dicomImage.PostProcessingType.FLIP_HORIZONTAL);
    }
    if(isRotate180Original()) {
      list.add(dicomImage.PostProcessingType.ROTATE_180);
    }
    list.addAll(getManualPostProcessings());

    return list;
  }

  /**
   * Retourne la liste des TransposeType à appliquer pour le post processing.
   */
  public List<TransposeType> getTransposeTypes() {
    // Same order as getAllPostProcessings, mapped to JAI transpose types.
    List<TransposeType> list = new ArrayList<TransposeType>();
    if(isHorizontalFlipOriginal()) {
      list.add(TransposeDescriptor.FLIP_HORIZONTAL);
    }
    if (isRotate180Original()) {
      list.add(TransposeDescriptor.ROTATE_180);
    }
    for (dicomImage.PostProcessingType post : getManualPostProcessings()) {
      list.add(post.getTransposeType());
    }
    return list;
  }

  /**
   * positionne le zoom courant a 100%
   */
  public void resetZoom() {
    // Inside zoom 100 and lastRatio 100 give a current zoom of 100 * 100 / 10000 = 1.0.
    this.setZoomInside(100.0f);
    this.setLastRatio(100);
    this.setOffsetX(0);
    this.setOffsetY(0);
    this.setRecomputeForGlobalZoom(-1);
  }

  /**
   * Retourne true si le post processing manuel applique echange la largeur et la hauteur originale de l'image
   */
  public boolean isDimensionRotated() {

    // Only manual 90 and 270 rotations are counted; an odd count swaps width and height, so
    // ROTATE_90 followed by ROTATE_270 counts 2 and is not swapped.
    int nbAngles = 0;
    if (manualPostProcessings != null) {
      for(dicomImage.PostProcessingType post : manualPostProcessings) {
        if (post == dicomImage.PostProcessingType.ROTATE_90 || post == dicomImage.PostProcessingType.ROTATE_270) {
          nbAngles++;
        }
      }
    }
    return nbAngles % 2 != 0;
  }


  public void setZoomInside(float zoom) {
    zoomInsideFloat = zoom;
  }

  public float getZoomInside() {
    return zoomInsideFloat;
  }

  /**
   * Calcule le zoom initial de la coupe : le plus petit pourcentage,
   * sur les deux axes, de sliceSize par rapport a imageSize.
   *
   * @param imageSize  Les dimensions de reference
   * @param sliceSize  Les dimensions comparees
   * @return Le plus petit des deux pourcentages (largeur, hauteur), arrondi.
   */

  public static float computeLastRatio(Dimension imageSize, Dimension sliceSize) {
    // An axis whose reference size is zero or less stays at 100. Example: image 400x200 and slice
    // 200x150 give 50 and 75, so 50 is returned, always a whole number.
    float ratioW = 100.0f;
    if(imageSize.width > 0)
       ratioW = sliceSize.width*100.0f/imageSize.width;
    float ratioH = 100.0f;
    if(imageSize.height > 0)
      ratioH = sliceSize.height*100.0f/imageSize.height;
    return Math.round(Math.min(ratioW,ratioH));
}

  public void setSliceNumber(int sliceNumber) {
    this.sliceNumber = sliceNumber;
  }

  public int getSliceNumber() {
    return sliceNumber;
  }

  public void setContraste(int contraste) {
    this.contraste = contraste;
  }

  public int getContraste() {
    return contraste;
  }

  public void setLuminance(int luminance) {
    this.luminance = luminance;
  }

  public int getLuminance() {
    return luminance;
  }

  public void setInterpole(boolean interpole) {
    this.interpole = interpole;
  }

  public boolean isInterpole() {
    return interpole;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public void setLastRatio(int lastRatio) {
    this.lastRatio = lastRatio;
  }

  public int getLastRatio() {
    return lastRatio;
  }

  public String getFilteringKernelName() {
    return filteringKernelName;
  }

  public void setFilteringKernelName(String filteringKernelName) {
    this.filteringKernelName = filteringKernelName;
  }

  public String getVrtClutName() {
    return vrtClutName;
  }

  public void setVrtClutName(String vrtClutName) {
    this.vrtClutName = vrtClutName;
  }

  public String getVrtClutParameters() {
    return vrtClutParameters;
  }

  public void setVrtClutParameters(String vrtClutParameters) {
    this.vrtClutParameters = vrtClutParameters;
  }

  /**
   * Not serialized, so a deserialized object reports V2 whatever was set before saving.
   */
  public RegistrationManager.AnatomicalComparisonVersion getRegistrationAlgorithm() {
    return registrationAlgorithm;
  }

  public void setRegistrationAlgorithm(RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm) {
    this.registrationAlgorithm = registrationAlgorithm;
  }
}
