/*
 * Registers mouse-driven tools of a slice viewer into an action list, each wrapped by
 * ImageWindowMouseAction.createFromTool. Eight image tools are bound to each of the left, right
 * and centre sides; cancel, wheel zoom, wheel navigation and a null tool are bound to single
 * sides; annotation and measurement tools are added with no side; volume detection tools come from
 * the viewer; and two more tools are added only when the viewer is an ImageWindow.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.awt.actions.ActionList;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.layer.actions.ActionObjectAutoContrastArea;
import lorratec.om.image.layer.actions.ActionObjectCreateRTStructContinuous;
import lorratec.om.image.layer.actions.ActionObjectCreateRTStructPolyline;
import lorratec.om.image.layer.actions.ActionObjectDrawCircle;
import lorratec.om.image.layer.actions.ActionObjectDrawContinuous;
import lorratec.om.image.layer.actions.ActionObjectDrawContinuousRT;
import lorratec.om.image.layer.actions.ActionObjectDrawEllipse;
import lorratec.om.image.layer.actions.ActionObjectDrawHipCongenitalLuxation;
import lorratec.om.image.layer.actions.ActionObjectDrawHorizontalOrVerticalLine;
import lorratec.om.image.layer.actions.ActionObjectDrawInfiniteLine;
import lorratec.om.image.layer.actions.ActionObjectDrawLabel;
import lorratec.om.image.layer.actions.ActionObjectDrawLine;
import lorratec.om.image.layer.actions.ActionObjectDrawOneLine;
import lorratec.om.image.layer.actions.ActionObjectDrawPerpendicularLine;
import lorratec.om.image.layer.actions.ActionObjectDrawPointer;
import lorratec.om.image.layer.actions.ActionObjectDrawPolyline;
import lorratec.om.image.layer.actions.ActionObjectDrawRectangle;
import lorratec.om.image.layer.actions.ActionObjectDrawRightAngle;
import lorratec.om.image.layer.actions.ActionObjectDrawSegment;
import lorratec.om.image.layer.actions.ActionObjectMeasureAngle;
import lorratec.om.image.layer.actions.ActionObjectMeasureAngleBetweenLines;
import lorratec.om.image.layer.actions.ActionObjectMeasureCalibration;
import lorratec.om.image.layer.actions.ActionObjectMeasureCalibrationCircle;
import lorratec.om.image.layer.actions.ActionObjectMeasureCobbAngle;
import lorratec.om.image.layer.actions.ActionObjectMeasureCobbAngleBetweenTwoSlices;
import lorratec.om.image.layer.actions.ActionObjectMeasureCoxometryFalseProfile;
import lorratec.om.image.layer.actions.ActionObjectMeasureCoxometryHip;
import lorratec.om.image.layer.actions.ActionObjectMeasureDistance;
import lorratec.om.image.layer.actions.ActionObjectMeasureDistanceRatio;
import lorratec.om.image.layer.actions.ActionObjectMeasureDosePointer;
import lorratec.om.image.layer.actions.ActionObjectMeasureEcho1;
import lorratec.om.image.layer.actions.ActionObjectMeasureEcho2a;
import lorratec.om.image.layer.actions.ActionObjectMeasureEcho2b;
import lorratec.om.image.layer.actions.ActionObjectMeasureEcho3;
import lorratec.om.image.layer.actions.ActionObjectMeasureExistingDistanceRatio;
import lorratec.om.image.layer.actions.ActionObjectMeasureFemoralHeadHeight;
import lorratec.om.image.layer.actions.ActionObjectMeasureFootAngles;
import lorratec.om.image.layer.actions.ActionObjectMeasureGoniometryV1;
import lorratec.om.image.layer.actions.ActionObjectMeasureGoniometryV2;
import lorratec.om.image.layer.actions.ActionObjectMeasureHeight;
import lorratec.om.image.layer.actions.ActionObjectMeasureHilgenreinerLine;
import lorratec.om.image.layer.actions.ActionObjectMeasureHoundsfield;
import lorratec.om.image.layer.actions.ActionObjectMeasurePolygonalRT;
import lorratec.om.image.layer.actions.ActionObjectMeasureSDNR;
import lorratec.om.image.layer.actions.ActionObjectMeasureSurfaceRatio;
import lorratec.om.image.layer.actions.ActionObjectMeasureTAGT;
import lorratec.om.image.layer.actions.ActionObjectMeasureTelosDistance;
import lorratec.om.image.layer.actions.ActionObjectMeasureTransischialLine;
import lorratec.om.image.layer.actions.ActionObjectModifyPolyline;
import lorratec.om.image.layer.quicktext.ActionObjectDrawQuickLabel;
import lorratec.om.image.layer.roi.ActionObjectMeasureCircleROI;
import lorratec.om.image.layer.roi.ActionObjectMeasurePolygonalROI;
import lorratec.om.image.layer.roi.ActionObjectMeasureRectangleROI;
import lorratec.om.image.layer.shortaxis.ActionObjectMeasureShortAxis;

public final class MouseActions {
  /**
   * Private, so the class serves only as a holder for the static method.
   */
  private MouseActions() {
  }

  /**
   * Appends in a fixed order: 24 per-side entries, 4 single-side entries, 55 entries with no side,
   * one per volume detection tool, and 2 more for an ImageWindow. What happens when two entries
   * share a name is decided by the ActionList. The viewer's volume detection manager must be
   * non-null, since its result is used without a check.
   */
  public static void addMouseActions(ActionList actions, ImageSliceViewer iw) {
    // Only the three click sides are looped over; the wheel side is given its own two bindings
    // further down.
    MouseToolsManager.ToolSides[] sides =
        {MouseToolsManager.ToolSides.LEFT, MouseToolsManager.ToolSides.RIGHT, MouseToolsManager.ToolSides.CENTER};
    // A new tool instance is created for every side, so the sides never share one tool object;
    // eight tools on three sides give 24 actions.
    for (MouseToolsManager.ToolSides side : sides) {
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageMagnifier(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageZoom(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageMover(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageContrast(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageNavigation(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImage3DPointer(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageSelection(), side));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageSUVPointer(), side));
    }

    // Cancel is bound to the right side only, added after the right side's eight loop bindings.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionCancel(), MouseToolsManager.ToolSides.RIGHT));
    // The wheel gets separate instances of zoom and navigation, distinct from the ones bound to
    // the click sides in the loop.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageZoom(), MouseToolsManager.ToolSides.WHEEL));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageNavigation(), MouseToolsManager.ToolSides.WHEEL));
    // The centre side also gets a null tool in addition to its eight loop bindings.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionNull(), MouseToolsManager.ToolSides.CENTER));

    // From here on the two-argument createFromTool is used, with no side argument; these 40
    // entries cover polyline editing, RT structure creation, drawing shapes and labels, and angle,
    // distance, echo and ROI measurements.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectModifyPolyline()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectCreateRTStructContinuous()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectCreateRTStructPolyline()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawPointer()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawLabel()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawInfiniteLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawOneLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawPerpendicularLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawHorizontalOrVerticalLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawSegment()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawCircle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawEllipse()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawContinuous()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawHipCongenitalLuxation()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawContinuousRT()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawRightAngle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawRectangle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawPolyline()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureAngle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureAngleBetweenLines()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCobbAngle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureGoniometryV1()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureGoniometryV2()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCoxometryHip()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCoxometryFalseProfile()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureHilgenreinerLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureDistance()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureEcho1()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureEcho2a()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureEcho2b()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureEcho3()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureHeight()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureExistingDistanceRatio()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureDistanceRatio()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureTAGT()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCircleROI()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasurePolygonalROI()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasurePolygonalRT()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureRectangleROI()));

    // A further 15 tools are registered the same way, covering more measurements, contrast by
    // area, and the quick label tool.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCobbAngleBetweenTwoSlices()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureFootAngles()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureSurfaceRatio()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureTelosDistance()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureHoundsfield()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureDosePointer()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCalibration()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureCalibrationCircle()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureSDNR()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureTransischialLine()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureFemoralHeadHeight()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectMeasureShortAxis()));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectAutoContrastArea()));
    // The quick label tool is registered twice, once with each value of its constructor flag, as
    // two separate instances.
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawQuickLabel(false)));
    actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectDrawQuickLabel(true)));

    // Volume detection tools are supplied at run time by the viewer, so their number varies; each
    // is added after the fixed tools in list order, and an empty list adds nothing.
    List<ActionManager> volumeDetectionActions = iw.getVolumeDetectionManager().getMouseActions();

    // Each manager is wrapped as is, with no side argument, like the annotation tools above.
    for (ActionManager actionManager : volumeDetectionActions) {
      actions.addAction(
          ImageWindowMouseAction.createFromTool(iw, actionManager));
    }

    // Real size and switch index are registered only for an ImageWindow; any other
    // ImageSliceViewer gets neither.
    if (iw instanceof ImageWindow) {
      actions.addAction(ImageWindowMouseAction.createFromTool(iw,
          new ActionImageRealSize()));
      actions.addAction(ImageWindowMouseAction.createFromTool(iw,
          new ActionImageSwitchIndex()));
    }
  }
}
