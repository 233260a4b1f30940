package lorratec.measure.tmr.management.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureDataModelFactory;

import lorratec.om.image.layer.ComplexObject;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.RegionPoint;

/**
 * Hold all information about measure, including if selected or visible
 *
 */
public class MeasureModel {

   private ComplexObject complexObject = null;
   private MeasureDataModel measureDataModel = null;
   private boolean isHighLighted = false;
   private String uniqueExamId = "";
   private String serieUID = "";
   private String serieDescription = "";
   private MeasureDataModel initialModel = null;
   private boolean hasChanged = false;
   private boolean error = false;

   /**
    * The initial snapshot is copied after focus() so it reflects the object's data model as
    * focused; the serie fields stay empty when there is no annotated slice model.
    */
   public MeasureModel(final ComplexObject complexObject, final String uniqueExamId) {
      this.complexObject = complexObject;
      complexObject.focus();
      this.initialModel = this.complexObject.getDataModel() != null ? MeasureDataModelFactory.getInstance().copyModel(this.complexObject.getDataModel()) : null;
      this.uniqueExamId = uniqueExamId;

      if(complexObject.getDataModel() != null && complexObject.getDataModel().getAnnotatedSliceModel() != null) {
         this.serieUID = complexObject.getDataModel().getAnnotatedSliceModel().getSerie().getSerieUID();
         this.serieDescription = complexObject.getDataModel().getAnnotatedSliceModel().getSerie().getSerieDescription();
      }
   }

   public MeasureModel(final ComplexObject complexObject, final boolean isHighLighted, final String uniqueExamId) {
      this(complexObject, null, isHighLighted, uniqueExamId);
   }

   /**
    * The inherited snapshot comes from the ComplexObject, or from measureData when the object has no data model, and measureData is
    * only read back by getMeasureDataModel when the object has no data model.
    */
   public MeasureModel(final ComplexObject complexObject, final MeasureDataModel measureData, final boolean isHighLighted, final String uniqueExamId) {
      this(complexObject, uniqueExamId);
      this.isHighLighted = isHighLighted;
      this.measureDataModel = measureData;
      if(this.initialModel == null) {
         this.initialModel = MeasureDataModelFactory.getInstance().copyModel(measureData);
      }
   }

   /**
    * For a measure not yet shown on screen; without a ComplexObject, point adaptation in
    * getDiffData is skipped.
    */
   public MeasureModel(final MeasureDataModel measureData, final String uniqueExamId) {

      this.measureDataModel = measureData;
      this.initialModel = MeasureDataModelFactory.getInstance().copyModel(measureData);
      this.uniqueExamId = uniqueExamId;
      this.serieUID = measureData.getAnnotatedSliceModel() != null ? measureData.getAnnotatedSliceModel().getSerie().getSerieUID() : "";
      this.serieDescription = measureData.getAnnotatedSliceModel() != null ? measureData.getAnnotatedSliceModel().getSerie().getSerieDescription() : "";

   }

   /**
    * Refreshes the object's color and hide/in-out state as a side effect, so calling it is not
    * read-only.
    */
   public boolean hasChanged() {
      if(complexObject != null) {
         complexObject.updateColor();
         complexObject.updateDataModelHideInOut();  // this means update is visible
      }

      // Models with change checking disabled never count as changed, whatever their content.
      if(!getMeasureDataModel().isCheckChanges()) {
         return false;
      }

      // A measure saved in neither snapshot is new: it counts as changed unless it was deleted
      // before ever being saved.
      if(!initialModel.getIsSaved() && !getMeasureDataModel().getIsSaved()) { // new ones
         if(getMeasureDataModel().isDeleted()) {
            return false;
         }
         return true;
      }

      if(initialModel.isDeleted() == false && getMeasureDataModel().isDeleted() == true) {
         return true;   // measure has became deleted
      }

      // Compare saved and initial infos to see if there's any difference
      String diff = getDiffData();
      if(!diff.isEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works on a copy of the initial model, because adapting its points to the current model's
    * point kinds would otherwise overwrite the snapshot.
    */
   public String getDiffData() {
      MeasureDataModel initialModelCopy = MeasureDataModelFactory.getInstance().copyModel(initialModel);
      MeasureDataModel currentModel = getMeasureDataModel();
      adaptAllMeasureDataModelPoints(initialModelCopy, currentModel, complexObject);
      return initialModelCopy.getDiffData(currentModel);
   }

   public boolean becameDeleted() {
      return getMeasureDataModel().isDeleted() && !initialModel.isDeleted();
   }

   /**
    * Sets every {@link Point3D} of source {@link MeasureDataModel} toward the other kind of {@link Point3D} of the other
    * {@link MeasureDataModel}.
    *
    * @param source
    *           The {@link MeasureDataModel} which was modified and which contains {@link Point3D} to change.
    * @param other
    *           The {@link MeasureDataModel} which we take {@link Point3D} kind as reference for changing those of source.
    * @param complexObject
    *           The {@link ComplexObject} of the previous DataModel, needed for it's sliceModel, itself needed for conversion
    *           methods.
    */
   private static void adaptAllMeasureDataModelPoints(final MeasureDataModel source,
                                                      final MeasureDataModel other,
                                                      final ComplexObject complexObject)
   {
      // Without a ComplexObject there is no slice model to convert with, so the points are
      // compared as they are.
      if(source == null || other == null || complexObject == null) {
         return;
      }

      source.setLabelPosition(adaptPoint(source.getLabelPosition(), other.getLabelPosition(), complexObject));

      // Only the points present in both models are adapted
      int sourceSize = source.getPoints() != null ? source.getPoints().size() : 0;
      int otherSize = other.getPoints() != null ? other.getPoints().size() : 0;
      // Points beyond the shorter list keep their original kind; the diff then still sees the
      // differing count.
      int size = Math.min(sourceSize, otherSize);
      for(int index = 0; index < size; index++) {
         source.setPointAtIndex(adaptPoint(source.getPoints().get(index), other.getPoints().get(index), complexObject), index);
      }

      source.setFocusPoint(adaptPoint(source.getFocusPoint(), other.getFocusPoint(), complexObject));
   }

   /**
    * Converts source point toward other's {@link Point3D} kind using object's sliceModel.
    *
    * @param source
    *           The {@link Point3D} to convert
    * @param other
    *           The {@link Point3D} used as reference for the conversion
    * @param complexObject
    *           The {@link ComplexObject} of the previous DataModel, needed for it's sliceModel, itself needed for conversion
    *           methods.
    * @return source as other's {@link Point3D} kind
    */
   private static Point3D adaptPoint(final Point3D source,
                                     final Point3D other,
                                     final ComplexObject complexObject)
   {
      // Any null pointer means there's no change to process
      if(other == null || complexObject == null) {
         return source;
      }

      // Conversion always goes through an ImagePoint first, then to the kind of the reference
      // point; any other kind yields the ImagePoint-free source unchanged.
      Point3D copy = source;
      ImagePoint imagePoint = complexObject.toImagePoint(source);
      if(imagePoint != null) { // If the source's conversion toward an ImagePoint failed, there is no way to adapt other
         if(other instanceof ImagePoint) {
            copy = imagePoint;
         } else if(other instanceof RegionPoint) {
            copy = complexObject.toRegionPoint(imagePoint);
         } else if(other instanceof PatientPosition3D) {
            copy = complexObject.toPatientPosition3D(imagePoint);
         }
      }
      return copy;
   }

   /**
    * Called after saving so the current state becomes the new baseline; the snapshot is updated in
    * place, not replaced.
    */
   public void updateInitialModel() {
      this.initialModel.copy(this.getMeasureDataModel());
      this.hasChanged = false;
   }

   /**
    * The ComplexObject's data model wins over the stored one, so setMeasureDataModel has no
    * visible effect while an object with a data model is attached.
    */
   public MeasureDataModel getMeasureDataModel() {
      MeasureDataModel measureDataModel = this.complexObject != null ? this.complexObject.getDataModel() : null;
      if(measureDataModel != null) {
         return measureDataModel;
      }
      return this.measureDataModel;
   }

   public ComplexObject getComplexObject() {
      return complexObject;
   }

   public void setComplexObject(final ComplexObject complexObject) {
      this.complexObject = complexObject;
   }

   public boolean isHighLighted() {
      return isHighLighted;
   }

   public void setHighLighted(final boolean isHighLighted) {
      this.isHighLighted = isHighLighted;
   }

   public String getUniqueExamId() {
      return uniqueExamId;
   }

   public void setUniqueExamId(final String uniqueExamId) {
      this.uniqueExamId = uniqueExamId;
   }

   public String getSerieUID() {
      return this.serieUID;
   }

   public void setSerieUID(final String serieUID) {
      this.serieUID = serieUID;
   }

   /**
    * An empty description falls back to the serie UID; a null one yields an empty string.
    */
   public String getSerieDescription() {
      if(serieDescription != null) {
         return serieDescription.isEmpty() ? serieUID  : serieDescription;
      } else {
         return "";
      }

   }

   public void setSerieDescription(String serieDescription) {
      this.serieDescription = serieDescription;
   }

   public void setHasChanged(final boolean hasChanged) {
      this.hasChanged = hasChanged;
   }

   public boolean changed() {
      return this.hasChanged;
   }

   public void setMeasureDataModel(MeasureDataModel measureDataModel) {
      this.measureDataModel = measureDataModel;
   }

   public boolean isShown() {
      return complexObject == null ? false : complexObject.isVisible();
   }

   /**
    * Only the stored model is reset; while a ComplexObject supplies a data model,
    * getMeasureDataModel keeps returning that one.
    */
   public void resetModel() {
      measureDataModel = MeasureDataModelFactory.getInstance().copyModel(this.initialModel);
   }

   public boolean isError() {
      return error;
   }

   public void setError(boolean error) {
      this.error = error;
   }

   public MeasureDataModel getInitialModelCopy() {
      return MeasureDataModelFactory.getInstance().copyModel(this.initialModel);
   }
}
