/*
 * Supplies the Swing actions offered for a measurement or region object drawn on an image slice,
 * such as delete, recolor, measure, toggle overlays, erase and copy values. Each nested class
 * extends the base action and takes the ComplexObject it works on in its constructor. The
 * constructor sets the command key, a translated name and tooltip, and sometimes a single-key
 * shortcut. When the action fires, it checks the object's runtime type or interface and then calls
 * the matching operation on that object, its slice or its viewer. Object types that an action does
 * not support are ignored without any message.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.FontSizeFactorChanger;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.activitycurve.ActivityCurveDisplayer;
import lorratec.om.image.activitycurve.ActivityCurveInsideSerieDisplayer;
import lorratec.om.image.actors.ISliceActor;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.VectorUtilities;

/**
 * Base type for every action in this file; its own actionPerformed does nothing, so each nested
 * subclass overrides it, and only the SDNR shape action uses the shared logger.
 */
public class ComplexObjectAction extends AbstractAction {

    /**
     * Class-wide logger; in the code shown it is written to only when the SDNR shape switch meets
     * a shape other than circle or rectangle.
     */
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public void actionPerformed(final ActionEvent evt) { }

    /**
     * Shows the optional angle of a ComplexObjectTAGT on the slice given at construction, which
     * may differ from the object's own slice.
     */
    public static class ComplexObjectActionDisplayRotationAngle extends ComplexObjectAction {

        ComplexObject complexObjectSource;
        private final ImageSlice imageSlice;

        public ComplexObjectActionDisplayRotationAngle(final ComplexObject complexObjectSource, ImageSlice slice) {
            this.complexObjectSource = complexObjectSource;
            imageSlice = slice;
            putValue(Action.ACTION_COMMAND_KEY, "displayRotationAngle" );
            putValue(Action.NAME, Language.translate("Display rotation angle"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Display rotation angle"));
            // Plain R with no modifier; the SDNR resize action below binds the same key.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // instanceof is false for null, so this one test also covers a null source and any
            // object that is not a ComplexObjectTAGT.
            if ( ! (complexObjectSource instanceof ComplexObjectTAGT ) ) return;
            ((ComplexObjectTAGT)complexObjectSource).doDisplayOptionalAngleAction(imageSlice);
        }

    }

    /**
     * Deletes one object, first asking for confirmation when its study data is saved and the
     * auto-save setting requires it.
     */
    public static class ComplexObjectActionDelete extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionDelete(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "deleteAction" );
            putValue(Action.NAME, Language.translate("Delete"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Delete"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Test if auto-save in the modified study file is activated
            boolean continueDeletion = true;
            // Confirmation is only considered when the object has a data model whose saved flag is
            // true; objects without a model, or with an unsaved one, are deleted with no dialog.
            if ((complexObjectSource.getDataModel() != null) && (complexObjectSource.getDataModel().getIsSaved())) {
                // Auto-save mode
                String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
                if ("always".equals(autoSaveMeasures.toLowerCase())) {
                    // Confirmation of deletion
                    if (!LorratecDialog.okCancelDialog("Delete measure",
                            "Do you really want to delete this measure ?",
                            complexObjectSource.getImageSlice().getImageSliceViewer(), LorratecDialog.ICON_QUESTION)) {
                        continueDeletion = false;
                    }
                }
            }

            // Don't continue deletion
            if (continueDeletion == false) return;

            // Error
            if (complexObjectSource == null) return;

            // The from-action flag is set before doDeleteAction runs, so anything doDeleteAction
            // reads from that flag already sees true.
            complexObjectSource.setDeleteFromAction(true);
            complexObjectSource.doDeleteAction();
        }

    }

    /**
     * Adds a volume measurement to the object, or moves the label of its existing volume, anchored
     * at a point taken from the actor passed in.
     */
    public static class ComplexObjectActionMeasureVolume extends ComplexObjectAction {

        ComplexObject complexObjectSource;
        /**
         * Kept between invocations; if the actor is null or of a type not handled below, the next
         * call reuses the previous position.
         */
        private BasicObjectPoint position = null;
        /**
         * Fixed when the action is built, whereas the surface and perimeter actions look up the
         * slice's current actor at the time they run.
         */
        private final ISliceActor currentActor;

        public ComplexObjectActionMeasureVolume(final ComplexObject complexObjectSource, ISliceActor currentActor) {
            this.complexObjectSource = complexObjectSource;
            this.currentActor = currentActor;
            putValue(Action.ACTION_COMMAND_KEY, "measureVolumeAction");
            putValue(Action.NAME, Language.translate("Measure volume") );
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Measure volume") );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // If the ROI is a ComplexObjectCircle...
            if (complexObjectSource instanceof ComplexObjectCircle) position = null;

            // Else, if an actor is selected...
            else if (currentActor != null) {
                // The anchor comes from the selected actor's basic object: a point itself, a
                // line's first extremity, or a polyline's first point.
                if (currentActor instanceof BasicObjectPointActor) {
                    position = (BasicObjectPoint) ((BasicObjectPointActor) currentActor).getRelatedBasicObject();
                } else if (currentActor instanceof BasicObjectLineActor) {
                    final BasicObjectLine line = (BasicObjectLine) ((BasicObjectLineActor) currentActor).getRelatedBasicObject();
                    position = line.getFirstExtremity();
                } else if (currentActor instanceof BasicObjectPolylineActor) {
                    final BasicObjectPolyline polyline = (BasicObjectPolyline) ((BasicObjectPolylineActor) currentActor).getRelatedBasicObject();
                    position = polyline.getPolylinePoints().get(0);
                }
            }

            // On the first run the volume object is created and linked to the slice; on later runs
            // only its label position changes.
            if (complexObjectSource.getComplexObjectVolume() == null) {
                ImageSliceViewer imageSliceViewer = complexObjectSource.getImageSlice().getImageSliceViewer();
                // The viewer's current layer must be a StudyLayerObjects, otherwise this cast
                // throws.
                StudyLayerObjects slo = (StudyLayerObjects) imageSliceViewer.getCurrentLayer();
                // The volume is built from the object's multi-slice object and the anchor, which
                // is null for circles.
                complexObjectSource.setComplexObjectVolume(new ComplexObjectVolume(complexObjectSource.getMultiSliceObject(), position));
                // The reference links the new volume to the source slice and to the object that
                // the layer reports as the target for additions.
                complexObjectSource.getComplexObjectVolume().setReference(complexObjectSource.getImageSlice(),
                                                                          slo.getObjectToAddTo(false));
            }
            else {
                // A null position is passed through unchanged here as well, for example after a
                // circle resets it.
                complexObjectSource.getComplexObjectVolume().setDisplayVolumeLabel(position);
            }
        }

    }

    /**
     * Toggles between normal and bold line drawing on the object, bound to plain B.
     */
    public static class ComplexObjectActionBoldDrawing extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionBoldDrawing(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "Normal/Bold drawing");
            putValue(Action.NAME, Language.translate("Normal/Bold drawing"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Normal/Bold drawing") );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // All the drawing change is done by the object's own method; the action only checks
            // for null.
            complexObjectSource.doBoldDrawingAction();
        }

    }

    /**
     * Lets the user pick a new object color in a modal color chooser opened over the slice viewer.
     */
    public static class ComplexObjectActionChangeColor extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionChangeColor(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "changeColorAction");
            putValue(Action.NAME, Language.translate("Change color") );
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Change color") );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // The chooser opens on the object's current color, so confirming without a change
            // passes that same color back.
            final Color c = JColorChooser.showDialog(complexObjectSource.getImageSlice().getImageSliceViewer(), Language.translate("Set the new object parameters")+" ... ", complexObjectSource.getColor());
            // JColorChooser.showDialog returns null when the dialog is cancelled or closed, and in
            // that case the color is left as it was.
            if (c == null) return;

            complexObjectSource.doChangeColorAction(c);
        }

    }

    /**
     * Toggles display of the diameter on circle objects without eraser; no keyboard shortcut is
     * assigned.
     */
    public static class ComplexObjectActionDisplayDiameter extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionDisplayDiameter(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "displayDiameterAction");
            putValue(Action.NAME, Language.translate("Display/Undisplay diameter") );
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Display/Undisplay diameter") );
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // Every other object type, including other circle classes, is ignored.
            if (complexObjectSource instanceof ComplexObjectCircleWithoutEraser) {
                final ComplexObjectCircleWithoutEraser complexCircle = (ComplexObjectCircleWithoutEraser) complexObjectSource;
                // Reads the current flag from the basic circle's params and writes its negation
                // through the circle, so each run flips it: shown becomes hidden and back again.
                complexCircle.getParams().getBasicCircle().setVisibleDiameter(!complexCircle.getParams().getBasicCircle().getParams().isVisibleDiameter());
                ((complexObjectSource.getImageSlice())).repaint();
            }
        }

    }

    /**
     * Toggles whether the object is drawn on every slice of the series, bound to plain D.
     */
    public static class ComplexObjectActionOnAllSlices extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionOnAllSlices(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "onAllSlicesAction");
	        putValue(Action.NAME, Language.translate("Display/Undisplay on all slices"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Display/Undisplay on all slices"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // The toggle itself is done inside doOnAllSliceAction; this action only guards against
            // a null source.
            complexObjectSource.doOnAllSliceAction();
        }

    }

    /**
     * This action deletes all new objects, after confirmation.
     */
    public static class ComplexObjectActionDeleteAll extends ComplexObjectAction {

        /**
         * Only used for the dialog's parent viewer and as the receiver of doDeleteAllAction, so it
         * must be non-null when the action fires.
         */
        ComplexObject complexObjectSource;

        public ComplexObjectActionDeleteAll(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "deleteAllAction");
            putValue(Action.NAME, Language.translate("Delete all new objects"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Delete all new objects"));
            // Shift+Delete, which keeps it apart from the single-object Delete shortcut bound
            // without modifiers.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK) );
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // The buttons are passed as OK then Cancel; a result of 1 stops the deletion, and any
            // other result goes on to delete.
            if (LorratecDialog.dialog(Language.translate("Delete all new items"),
                                     Language.translate("Do you really want to delete all new items ?")+"\n"+
                                     Language.translate("Note that already saved objects will not be deleted here."),
                                     Language.translate("OK"),
                                     Language.translate("Cancel"),
                                     complexObjectSource.getImageSlice().getImageSliceViewer(),
                                     LorratecDialog.ICON_QUESTION) == 1) return;

            // Which objects count as new and are removed is decided inside doDeleteAllAction; the
            // dialog text says already saved objects are kept.
            complexObjectSource.doDeleteAllAction();
        }

    }

    /**
     * Shows the surface label of a surface-and-perimeter object, anchored at a point from the
     * slice's currently selected actor.
     */
    public static class ComplexObjectActionMeasureSurface extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionMeasureSurface(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "measureSurface");
            putValue(Action.NAME, Language.translate("Measure surface"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Measure surface"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
        }

        /**
         * Kept between runs, so when no handled actor is selected, the anchor from the previous
         * run is reused.
         */
        BasicObjectPoint position = null;

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // if the ROI is a ComplexObjectCircle
            if (complexObjectSource instanceof ComplexObjectCircle) position = null;
            else {
                // find position from the selected actor
                if (complexObjectSource.getImageSlice().getActorsList().getCurrentActor() != null) {
                    // The actor is read from the slice's actor list at the moment the action
                    // fires, not when the action was created.
                    final ISliceActor currentActor = complexObjectSource.getImageSlice().getActorsList().getCurrentActor();
                    // Example: with a line actor selected, the label is anchored at the line's
                    // first extremity; with a polyline, at its first point.
                    if (currentActor instanceof BasicObjectPointActor) {
                        position = (BasicObjectPoint) ((BasicObjectPointActor) currentActor).getRelatedBasicObject();
                    } else if (currentActor instanceof BasicObjectLineActor) {
                        final BasicObjectLine line = (BasicObjectLine) ((BasicObjectLineActor) currentActor).getRelatedBasicObject();
                        position = line.getFirstExtremity();
                    } else if (currentActor instanceof BasicObjectPolylineActor) {
                        final BasicObjectPolyline polyline = (BasicObjectPolyline) ((BasicObjectPolylineActor) currentActor).getRelatedBasicObject();
                        position = polyline.getPolylinePoints().get(0);
                    }
                }
            }

            // Only ComplexObjectSurfaceAndPerimeter gets the label; for other types the anchor is
            // worked out and then not used.
            if (complexObjectSource instanceof ComplexObjectSurfaceAndPerimeter) {
                final ComplexObjectSurfaceAndPerimeter complexObject = (ComplexObjectSurfaceAndPerimeter) complexObjectSource;
                complexObject.setDisplaySurfaceLabel(position);
            }
        }

    }

    /**
     * Shows the perimeter label of a surface-and-perimeter object, using the same anchor rules as
     * the surface action.
     */
    public static class ComplexObjectActionMeasurePerimeter extends ComplexObjectAction {

        ComplexObject complexObjectSource;
        BasicObjectPoint position = null;

        public ComplexObjectActionMeasurePerimeter(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "measurePerimeter");
            putValue(Action.NAME, Language.translate("Measure perimeter"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Measure perimeter"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;

            // If the ROI is a ComplexObjectCircle or ComplexObjectCircleROI...
            if ((complexObjectSource instanceof ComplexObjectCircle) ||
                (complexObjectSource instanceof ComplexObjectCircleROI)) {
                // Unlike the surface action, circle ROIs also get a null anchor here, not only
                // ComplexObjectCircle.
                position = null;
            } else { // Else...
                // If an actor is selected
                if (complexObjectSource.getImageSlice().getActorsList().getCurrentActor() != null) {
                    // Looked up at action time; point, line and polyline actors give the anchor,
                    // and other actor types leave the previous position.
                    final ISliceActor currentActor = complexObjectSource.getImageSlice().getActorsList().getCurrentActor();
                    if (currentActor instanceof BasicObjectPointActor) {
                        position = (BasicObjectPoint) ((BasicObjectPointActor) currentActor).getRelatedBasicObject();
                    } else if (currentActor instanceof BasicObjectLineActor) {
                        final BasicObjectLine line = (BasicObjectLine) ((BasicObjectLineActor) currentActor).getRelatedBasicObject();
                        position = line.getFirstExtremity();
                    } else if (currentActor instanceof BasicObjectPolylineActor) {
                        final BasicObjectPolyline polyline = (BasicObjectPolyline) ((BasicObjectPolylineActor) currentActor).getRelatedBasicObject();
                        position = polyline.getPolylinePoints().get(0);
                    }
                }
            }

            // The label is set only on ComplexObjectSurfaceAndPerimeter instances; other types do
            // nothing.
            if (complexObjectSource instanceof ComplexObjectSurfaceAndPerimeter) {
                final ComplexObjectSurfaceAndPerimeter complexObject = (ComplexObjectSurfaceAndPerimeter) complexObjectSource;
                complexObject.setDisplayPerimeterLabel(position);
            }
        }

    }

    /**
     * Switches the eraser tool of an eraser-capable object to its other mode and redraws, bound to
     * plain E.
     */
    public static class ComplexObjectActionErase extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionErase(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "erase");
            putValue(Action.NAME, Language.translate("Erase this zone"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Erase this zone"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;
            // Objects that do not implement IEraserTool have no eraser, so the action does nothing
            // for them.
            if (!(complexObjectSource instanceof IEraserTool)) return;
            ((IEraserTool)complexObjectSource).getBasicEraserTool().setOtherMode();
            // Every slice the object is drawn on is redrawn, so the mode change is visible
            // wherever the object appears.
            complexObjectSource.repaintSlices();
        }

    }

    /**
     * Switches the hide-outside tool of an eraser-capable object to its other mode, bound to plain
     * H.
     */
    public static class ComplexObjectActionHideOutside extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionHideOutside(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "hideOutside");
            putValue(Action.NAME, Language.translate("Hide outside this zone"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Hide outside this zone"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null) return;
            if (!(complexObjectSource instanceof IEraserTool)) return;
            ((IEraserTool)complexObjectSource).getBasicHideOutsideTool().setOtherMode();
            complexObjectSource.repaintSlices();
        }

    }

    /**
     * Shows the optional valgus angle of a ComplexObjectGoniometryV1 on the slice given at
     * construction.
     */
    public static class ComplexObjectActionDisplayValgusAngle extends ComplexObjectAction {

        ComplexObject complexObjectSource;
        private final ImageSlice imageSlice;

        public ComplexObjectActionDisplayValgusAngle(final ComplexObject complexObjectSource, ImageSlice slice) {
            this.complexObjectSource = complexObjectSource;
            imageSlice = slice;
            putValue(Action.ACTION_COMMAND_KEY, "displayValgusAngle" );
            putValue(Action.NAME, Language.translate("Display valgus angle"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Display valgus angle"));
            // Plain V, the same key that the volume action binds.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Null and non-GoniometryV1 sources both fail this test and are ignored.
            if ( ! (complexObjectSource instanceof ComplexObjectGoniometryV1 ) ) return;
            ((ComplexObjectGoniometryV1)complexObjectSource).doDisplayOptionalAngleAction(imageSlice);
        }

    }

    /**
     * Turns the display of surfaces on an SDNR object on or off.
     */
    public static class ComplexObjectActionSDNRDisplaySurfaces extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionSDNRDisplaySurfaces(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "displaySDNRSurfaces" );
            putValue(Action.NAME, Language.translate("Display surfaces"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Display surfaces") );
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            if ( ! (complexObjectSource instanceof ComplexObjectSDNR) ) return;
            ComplexObjectSDNR sdnr = (ComplexObjectSDNR)complexObjectSource;
            // Reads the current flag and writes its negation, so two runs in a row bring back the
            // original state.
            sdnr.setDisplayedSurfaces(! sdnr.isDisplayedSurfaces() );
        }

    }

    /**
     * Switches an SDNR region between circle and rectangle shapes.
     */
    public static class ComplexObjectActionSDNRChangeShape extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionSDNRChangeShape(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "changeROIShape" );
            putValue(Action.NAME, Language.translate("Change ROI shape"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Change ROI shape") );
        }


        @Override
        public void actionPerformed(final ActionEvent evt) {
            if ( ! (complexObjectSource instanceof ComplexObjectSDNR) ) return;
            ComplexObjectSDNR sdnr = (ComplexObjectSDNR)complexObjectSource;
            // Circle becomes rectangle and rectangle becomes circle; any other enum value is
            // logged and the shape stays as it was.
            switch (sdnr.getShape()) {
            case CIRCLE:
                sdnr.setShape(ComplexObjectSDNR.SDNRShape.RECTANGLE);
                break;
            case RECTANGLE:
                sdnr.setShape(ComplexObjectSDNR.SDNRShape.CIRCLE);
                break;
            default:
                // Written at info level only; the user sees no message and the shape is unchanged.
                LOGGER.info("Unknown ROI shape");
            }
        }

    }

    /**
     * Asks for a new size in a dialog and resizes the SDNR region, bound to plain R.
     */
    public static class ComplexObjectActionSDNRResizeROI extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionSDNRResizeROI(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "resizeRoi" );
            putValue(Action.NAME, Language.translate("Resize ROI"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Resize ROI") );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Both the dialog and the resize are done by the SDNR object; other types are ignored.
            if ( ! (complexObjectSource instanceof ComplexObjectSDNR) ) return;
            ((ComplexObjectSDNR)complexObjectSource).displaySizeDialogAndResizeROI();
        }

    }

    /**
     * For curve-shaped objects, selects the mouse tool named "ModifyPolyLeft" in the slice
     * viewer's tool manager so the polyline can be edited by mouse; objects that are not
     * IComplexCurveShape are ignored.
     */
    public static class ComplexObjectActionModifyPolyline extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionModifyPolyline(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "Modify polyline");
            putValue(Action.NAME, Language.translate("Modify polyline"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Modify polyline") );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // Check that the ROI is a curve shape
            if ( !(complexObjectSource instanceof IComplexCurveShape)) return;

            // Select the polyline modifyer
            complexObjectSource.getImageSlice().getImageSliceViewer().getMouseToolsManager().setActionSelected("ModifyPolyLeft", true);
        }

    }

    /**
     * Opens an activity curve for a region across the viewers of the same study; the action only
     * reports itself enabled when at least two such viewers are open.
     */
    public static class ComplexObjectActionActivityCurve extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionActivityCurve(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "activitycurve");
            putValue(Action.NAME, Language.translate("Display activity curve"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Activity curve") );
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // Only region objects (IComplexROI) can have an activity curve; null and other types
            // return here.
            if (complexObjectSource == null || !(complexObjectSource instanceof IComplexROI)) return;
            // The displayer is created and not kept; whatever it displays is started from its
            // constructor, using the region, its study and its slice viewer.
            new ActivityCurveDisplayer(complexObjectSource, complexObjectSource.getDicomImage().getDicomStudy(), complexObjectSource.getImageSlice().getImageSliceViewer());
        }

        /**
         * Worked out again on every call by scanning all viewers, so the enabled state follows the
         * windows open at that moment.
         */
        @Override
        public boolean isEnabled() {
            // Collects the viewers that are ImageWindows showing a study with the same exam index
            // as the source's study.
            Vector<Viewer> viewers = VectorUtilities.collect(ViewerManager.getViewerList(), new Condition<Viewer>() {
                @Override
                public boolean test(final Viewer viewerToTest) {
                    if (viewerToTest instanceof ImageWindow) {
                        final ImageWindow iw = (ImageWindow) viewerToTest;
                        // Windows with no study are skipped; the source's own image must have a
                        // study, since its exam index is read on every test.
                        if (iw.getDicomStudy() != null && iw.getDicomStudy().getExamIndex().equals(complexObjectSource.getDicomImage().getDicomStudy().getExamIndex())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Example: two windows open on the same exam gives size 2, so the action is enabled;
            // one window, including the source's own, gives 1 and disables it.
            return viewers.size() >= 2;
        }

    }

    /**
     * Opens an activity curve of a region computed within a single series; it has no viewer-count
     * rule and stays enabled by default.
     */
    public static class ComplexObjectActionActivityCurveInsideSerie extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionActivityCurveInsideSerie(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "activityCurveInsideSerie");
            putValue(Action.NAME, Language.translate("Display inside serie activity curve"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Activity curve inside serie") );
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (complexObjectSource == null || !(complexObjectSource instanceof IComplexROI)) return;
            // As with the cross-viewer curve, the displayer is created from the region, its study
            // and its slice viewer, and is not kept.
            new ActivityCurveInsideSerieDisplayer(complexObjectSource, complexObjectSource.getDicomImage().getDicomStudy(), complexObjectSource.getImageSlice().getImageSliceViewer());
        }

    }

    /**
     * Reverses the order of the two distances of a ratio-of-distances object, bound to plain I.
     */
    public static class ComplexObjectActionRatioDistancesInvertOrder extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionRatioDistancesInvertOrder(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "Invert order");
            putValue(Action.NAME, Language.translate("Invert order"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Invert order"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (!(complexObjectSource instanceof ComplexObjectRatioDistances)) return;

            final ComplexObjectRatioDistances complexRatio = (ComplexObjectRatioDistances) complexObjectSource;
            // The order is replaced by the one getOtherOrder returns, and the slices are then
            // redrawn to show the new ratio.
            complexRatio.getRatioDistances().getParams().setOrder(complexRatio.getRatioDistances().getOtherOrder());
            complexRatio.repaintSlices();
        }

    }

    /**
     * Puts the SDNR value text of an SDNR object on the system clipboard.
     */
    public static class ComplexObjectActionSDNRCopy extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionSDNRCopy(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "Copy SDNR value" );
            putValue(Action.NAME, Language.translate("Copy SDNR value"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Copy SDNR value") );
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            if ( ! (complexObjectSource instanceof ComplexObjectSDNR) ) return;

            // The same StringSelection is passed as both contents and clipboard owner, since
            // StringSelection also implements ClipboardOwner.
            StringSelection strSel = new StringSelection(((ComplexObjectSDNR)complexObjectSource).getSDNRValueString());
            System.out.println(((ComplexObjectSDNR)complexObjectSource).getSDNRValueString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel,strSel);

        }

    }

    /**
     * Prompts for a new font size factor for objects that support one, asking again until a valid
     * number is entered or the dialog is cancelled.
     */
    public static class ComplexObjectActionChangeFontSizeFactor extends ComplexObjectAction {

        private ComplexObject complexObjectSource;

        public ComplexObjectActionChangeFontSizeFactor(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "Change font size");
            putValue(Action.NAME, Language.translate("Change font size"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Change font size") );
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Only objects that are also FontSizeFactorChanger are handled; the others, and null,
            // return here.
            if ( ! (complexObjectSource instanceof FontSizeFactorChanger )) return;

            FontSizeFactorChanger  changer = (FontSizeFactorChanger)complexObjectSource;


            // The current factor is the dialog's initial value, and it stays as the default shown
            // after an invalid entry.
            double factor = changer.getFontSizeFactor();

            String title = Language.translate("Change font size factor");
            String txt = Language.translate("Font size factor");
            String result = null;
            boolean isOk;
            // Each pass shows the dialog; a parse failure swaps the prompt for an error text and
            // sets isOk false for the loop test.
            do {
                try {
                    // The previous factor, written as text by Double.toString, is offered as the
                    // default answer.
                    result = LorratecInputDialog.simpleDialog(title, txt,Double.toString(factor), complexObjectSource.getImageSlice().getImageSliceViewer());
                    // Example: "1.5" sets factor to 1.5 and ends the loop; "abc" throws
                    // NumberFormatException and asks again; a null result makes parseDouble throw
                    // too, and the loop stops because result is null.
                    factor = Double.parseDouble(result);
                    isOk = true;
                }
                catch(Exception ex) {
                    // From the second prompt on, only the error text is shown in place of the
                    // original label.
                    txt = Language.translate("The provided value is not valid")+".\n"+
                          Language.translate("Enter a correct font size factor")+".";
                    isOk = false;
                }
            }
            while(result != null && !isOk );//do not continue if cancel is hit or we have a valid result


            // Only a successfully parsed value is applied; a cancelled dialog leaves the factor
            // and the drawing as they were.
            if (isOk) {
                changer.setFontSizeFactor(factor);
                complexObjectSource.repaintSlices();
            }

        }

    }

    /**
     * Shows or hides the axis length on version-2 goniometry objects; no keyboard shortcut is
     * assigned.
     */
    public static class ComplexObjectActionShowAxisLength extends ComplexObjectAction {

        ComplexObject complexObjectSource;

        public ComplexObjectActionShowAxisLength(final ComplexObject complexObjectSource) {
            this.complexObjectSource = complexObjectSource;
            putValue(Action.ACTION_COMMAND_KEY, "showAxisLengthAction");
            putValue(Action.NAME, Language.translate("Show/hide axis length"));
            putValue(Action.SHORT_DESCRIPTION, Language.translate("Show/hide axis length") );
        }


        @Override
        public void actionPerformed(final ActionEvent evt) {
            if (complexObjectSource == null) return;

            // All other object types are ignored, including the version-1 goniometry object used
            // by the valgus action.
            if (complexObjectSource instanceof ComplexObjectGoniometryV2) {
                final ComplexObjectGoniometryV2 complexObjectGoniometry = (ComplexObjectGoniometryV2) complexObjectSource;
                // Flips the visibility flag and then repaints the object's slice so the change
                // shows.
                complexObjectGoniometry.setAxisLengthVisible(!complexObjectGoniometry.isAxisLengthVisible());
                ((complexObjectSource.getImageSlice())).repaint();
            }

        }

    }

}
