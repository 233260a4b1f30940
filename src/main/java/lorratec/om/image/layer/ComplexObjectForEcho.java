package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.USRegionSpatialActor;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

/**
 * Abstract base for ultrasound measures. Each measure adds itself to the ultrasound region actor
 * of any slice it is given and removes itself from the current slice's actor in removeMe.
 * EchoValue holds one result along with its text form, which is rebuilt whenever the value is set.
 */
public abstract class ComplexObjectForEcho extends ComplexObject {
  protected String labelName;
  protected boolean loaded;

  public static class EchoValue {
    String title;
    Float value;
    String displayValue;
    String unit;
    String description;
    /**
     * Number of decimals used to build displayValue.
     */
    int decimal;

    public EchoValue(String title, Float value, String unit, String description, int decimal) {
      this.title = title;
      // Must be set before setValue, which formats the value using it.
      this.decimal = decimal;
      setValue(value);
      this.unit = unit;
      this.description = description;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public Float getValue() {
      return value;
    }

    public void setValue(Float value) {
      this.value = value;
      // A null value is shown as "/". Changing decimal later does not reformat until setValue is
      // called again.
      displayValue = value != null ? MathTools.limitDecimals(value, decimal) : "/";
    }

    public String getDisplayValue() {
      return displayValue;
    }

    public String getUnit() {
      return unit;
    }

    public void setUnit(String unit) {
      this.unit = unit;
    }

    public String getDescription() {
      return description;
    }

    public String formatValue() {
      return getTitle() + ": " + getDisplayValue() + " " + getUnit();
    }
  }

  /**
   * Needs currentImageSlice to be set before a mouse event is handled.
   */
  protected ImagePoint getImagePoint(MouseEvent me) {
    ScreenPoint sp = new ScreenPoint(me);
    return currentImageSlice.computeImagePoint(sp);
  }

  public void setActorAndPosition(final USRegionSpatialActor actor, final int position) {
    // -1 means no position, so elements are not refreshed.
    if (position != -1)
      updateElements();
  }

  public void removeMe() {
    super.removeMe();
    // Removes from the actor of currentImageSlice, so that must still be the slice this measure
    // was added to.
    currentImageSlice.getUsRegionSpatialActor().removeMeasure(this);
  }

  public void setImageSlice(final ImageSlice newImageSlice) {
    super.setImageSlice(newImageSlice);
    newImageSlice.getUsRegionSpatialActor().addMeasure(this);
  }

  protected void addValue(EchoValue value, MeasureValueType mode) {
    // Adds the already-formatted display text, not the raw float; the second argument is passed as
    // an empty string.
    dataModel.addValue(value.getDisplayValue(), "", mode, value.getDescription(), value.getUnit());
  }

  /**
   * Scales PatientPosition3D coordinates down by ten, so (120,50,30) gives (12,5,3); any other
   * Point3D is returned as it is.
   */
  static Point3D workaroundEarly480BetaUsPoint(Point3D input) {
    if (input instanceof PatientPosition3D)
      return new PatientPosition3D(input.getX() / 10, input.getY() / 10, input.getZ() / 10);
    else
      return input;
  }
}
