/*
 * Holds mutable per-study display settings as plain get/set pairs: a CBPreset, a center increment,
 * a width factor, a layout string and an adjusting flag, with no checks on any value.
 */
package lorratec.om.image;

/**
 * Class to record a metadata for a study
 * 
 * 
 */
public abstract class DicomStudyViewerParam {

  /**
   * Starts as a colorInfo instance rather than null, so getCBPreset returns a non-null value until
   * setCBPreset is given null.
   */
  private CBPreset centerWidth = new colorInfo(0F,-1,"");
  
  /**
   * These three stay null until set, so callers unboxing getCenterIncrement or getWidthFactor must
   * check for null first.
   */
  private Integer centerIncrement = null;
  private Float widthFactor = null;
  private String viewerLayout = null;
  private boolean isAdjusting = false;
  
  public DicomStudyViewerParam () {
    
  }
  
  public void setCBPreset (CBPreset cbPreset) {
    this.centerWidth = cbPreset;
  } 
  
  public CBPreset getCBPreset () {
    return centerWidth;
  }

  public void setCenterIncrement (Integer centerIncrement) {
    this.centerIncrement = centerIncrement;
  }

  public Integer getCenterIncrement() {
    return centerIncrement;
  }

  public String getViewerLayout() {
    return viewerLayout;
  }

  public void setViewerLayout(String viewerLayout) {
    this.viewerLayout = viewerLayout;
  }

  public Float getWidthFactor() {
    return widthFactor;
  }

  public void setWidthFactor(Float widthFactor) {
    this.widthFactor = widthFactor;
  }

  public boolean isAdjusting() {
    return isAdjusting;
  }

  public void setAdjusting(boolean isAdjusting) {
    this.isAdjusting = isAdjusting;
  }
  
}
