/*
 * Extends the generic window parameters with the image focus point and orientations and with a
 * preset's reconstruction export settings. Most export setters also raise hasReconstruction, so
 * loading any of those properties marks the preset as carrying a reconstruction. setReconstruction
 * sets the flag directly.
 */
package lorratec.om.image.userdisplaypreset;

import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.export.LockMode;
import lorratec.om.image.export.MprExportType;
import lorratec.util.geometry.SpacePosition3D;

public class UserDisplayPresetWindowParam extends ImageWindowParam {

  private String imageFocusPoint;
  private String imageOrientations;

  private String referencePanel;
  private String reconstructionPanel;
  private MprExportType exportType;
  private double upScope;
  private double downScope;
  private double spaceBetweenSlices;
  private LockMode lockMode;

  private String radialFocusPoint;
  private double rotateAngle;
  /**
   * Defaults to the unit x axis until a preset supplies EXPORT_ROTATE_AXE.
   */
  private SpacePosition3D rotationAxe = new SpacePosition3D(1, 0, 0);
  private double direction;

  /**
   * Package-private flag that becomes true once a reconstruction setter runs; those setters never
   * clear it, and only setReconstruction can set it back to false.
   */
  boolean hasReconstruction;

  public UserDisplayPresetWindowParam() {
    super();
  }

  /**
   * Starts from the defaults, then lets the source copy its parameters into this object through
   * cloneParamsTo.
   */
  public UserDisplayPresetWindowParam(ImageWindowParam iwp) {
    this();
    iwp.cloneParamsTo(this);
  }

  /**
   * Returns the string stored by setImageFocusPoint, which preset loading fills from
   * IMAGE_FOCUSPOINT.
   */
  public String getImageFocuPoint() {
    return imageFocusPoint;
  }

  public void setImageFocusPoint(String imageFocusPoint) {
    this.imageFocusPoint = imageFocusPoint;
  }

  public String getImageOrientations() {
    return imageOrientations;
  }

  public void setImageOrientations(String imageOrientations) {
    this.imageOrientations = imageOrientations;
  }

  public String getReferencePanel() {
    return referencePanel;
  }

  public void setReferencePanel(String referencePanel) {
    this.referencePanel = referencePanel;
    // Setting either panel counts as reconstruction data.
    hasReconstruction = true;
  }

  public String getReconstructionPanel() {
    return reconstructionPanel;
  }

  public void setReconstructionPanel(String reconstructionPanel) {
    this.reconstructionPanel = reconstructionPanel;
    hasReconstruction = true;
  }

  public MprExportType getExportType() {
    return exportType;
  }

  public void setExportType(MprExportType exportType) {
    this.exportType = exportType;
    hasReconstruction = true;
  }

  public double getUpScope() {
    return upScope;
  }

  public void setUpScope(double upScope) {
    this.upScope = upScope;
    hasReconstruction = true;
  }

  public double getDownScope() {
    return downScope;
  }

  public void setDownScope(double downScope) {
    // Unlike upScope, setting downScope leaves hasReconstruction unchanged.
    this.downScope = downScope;
  }

  public double getSpaceBetweenSlices() {
    return spaceBetweenSlices;
  }

  public void setSpaceBetweenSlices(double spaceBetweenSlices) {
    this.spaceBetweenSlices = spaceBetweenSlices;
    hasReconstruction = true;
  }

  public LockMode getLockMode() {
    return lockMode;
  }

  public void setLockMode(LockMode lockMode) {
    this.lockMode = lockMode;
    hasReconstruction = true;
  }

  public String getRadialFocusPoint() {
    return radialFocusPoint;
  }

  public void setRadialFocusPoint(String radialFocusPoint) {
    // Leaves hasReconstruction unchanged, so a radial focus point alone does not mark a
    // reconstruction.
    this.radialFocusPoint = radialFocusPoint;
  }

  public double getRotateAngle() {
    return rotateAngle;
  }

  public void setRotateAngle(double rotateAngle) {
    this.rotateAngle = rotateAngle;
    hasReconstruction = true;
  }

  public SpacePosition3D getRotationAxe() {
    return rotationAxe;
  }

  public void setRotationAxe(SpacePosition3D rotationAxe) {
    this.rotationAxe = rotationAxe;
    hasReconstruction = true;
  }

  public double getDirection() {
    return direction;
  }

  public void setDirection(double direction) {
    this.direction = direction;
    hasReconstruction = true;
  }

  public void setReconstruction(boolean hasReconstruction) {
    this.hasReconstruction = hasReconstruction;
  }

  /**
   * Reports the flag raised by the reconstruction setters or set through setReconstruction.
   */
  public boolean hasReconstruction() {
    return hasReconstruction;
  }

}
