/*
 * Presents the measures of a MeasureManagementModel as a Swing table, one row per MeasureModel in
 * its measure list. The meaning of each column is found by comparing the requested index with the
 * index that the columns map stores for each ColumnsEnum entry, so that map drives what every cell
 * holds. getValueAt turns a row's data model into strings, booleans, HTML-decorated values, icon
 * lists or the MeasureModel itself, and any exception there becomes a logged null. setValueAt
 * writes edits to the name and description straight into the row's current data model, and every
 * call reads the management model afresh.
 */
package lorratec.measure.tmr.management.model;

import com.lorratec.core.measure.model.ImageAnnotationModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.management.gui.DecoratedValue;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.geometry.PatientAxes;

class MeasureTableModel extends AbstractTableModel {
   private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
   private static final long serialVersionUID = -4635268652140170297L;

   private MeasureManagementModel measureManagementModel;
   /**
    * Makes the warning about a missing annotated slice model appear once per table model instance;
    * nothing shown resets it, so later rows lacking one are not logged.
    */
   private boolean isNullAnnotatedSliceModelAlreadyNotified = false;

   public MeasureTableModel(MeasureManagementModel measureManagementModel) {
      this.measureManagementModel = measureManagementModel;
   }

   @Override
   public int getRowCount() {
      return measureManagementModel.getMeasures().size();
   }

   @Override
   public int getColumnCount() {
      return measureManagementModel.getColumnsMap().size();
   }

   @Override
   public String getColumnName(int col) {
      // Le nom ne doit pas aller au tip pour l'id
      if(col < measureManagementModel.getColumnsMap().get(ColumnsEnum.EXAM_ID).getIndex()) {
         // The header label is taken by position from getColumns, so that list must stay in the
         // same order as the indexes held in the columns map.
         return measureManagementModel.getColumns().get(col).getLabel();
      } else {
         return "";
      }
   }

   @Override
   public Class getColumnClass(int c) {
      try {
         // The class comes from the runtime type of row 0's value, such as Boolean for VISIBLE or
         // ArrayList for INFO; when row 0 has no value, getValueAt returns null, getClass throws,
         // and the catch falls back to String.
         return getValueAt(0, c).getClass();
      } catch(Exception e) {
         return String.class;
      }
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      try {
         // An empty list yields null, while an index past the end of a non-empty list throws and
         // ends in the catch below, which also returns null.
         if(measureManagementModel.getMeasures().isEmpty() || measureManagementModel.getMeasures().get(rowIndex) == null) {
            return null;
         } else {
            MeasureModel measureModel = measureManagementModel.getMeasures().get(rowIndex);
            if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.COLOR).getIndex()) {
               return "";
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.VISIBLE).getIndex()) {
               // If no complexobject, measure has never been display on the current ComplexObjectContainer.
               // It should appear hidden by default
               return measureModel.getComplexObject() != null;
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.NAME).getIndex()) {
               return measureModel.getMeasureDataModel().getMeasureLabelValue();
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.TYPE).getIndex()) {
               // Display Generic type according to their DICOM codification
               if(measureModel.getMeasureDataModel().getType() == MeasureType.GENERIC) {
                  // Generic measures show the code meaning of their image annotation, or null when
                  // they have none.
                  final ImageAnnotationModel imageAnnotation = measureModel.getMeasureDataModel().getImageAnnotation();
                  return imageAnnotation != null ? imageAnnotation.getCodeMeaning() : null;
               }

               return measureModel.getMeasureDataModel().getType().getLabel();
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.VALUE).getIndex()) {

               // Error takes precedence over warnings; both branches show the value in red, with
               // short axis measures getting the server inconsistency text and all other types the
               // redo text.
               if(measureModel.isError()) {
                  if(measureModel.getMeasureDataModel().getType() == MeasureType.SHORT_AXIS) {
                     return new DecoratedValue("<font color='red'>"
                                               + measureModel.getMeasureDataModel().getMeasureValue("<br>")
                                               + "</font>",
                                               "<font color='red'>"
                                               + Language.translate("Inconsistency found with the measure on the server")
                                               + "</font>",
                                               measureManagementModel.WARNING_ICON);
                  } else {
                     return new DecoratedValue("<font color='red'>"
                                               + measureModel.getMeasureDataModel().getMeasureValue("<br>")
                                               + "</font>",
                                               "<font color='red'>"
                                               + Language.translate("The measure cannot be displayed, please check or redo this measure.")
                                               + "</font>",
                                               measureManagementModel.WARNING_ICON);
                  }
               } else if(measureModel.getMeasureDataModel().hasWarning()) {
                  // Reached only for measures without the error flag that report a warning, shown
                  // in orange with the warning icon.
                  return new DecoratedValue("<font color='orange'>"
                                            + measureModel.getMeasureDataModel().getMeasureValue("<br>")
                                            + "</font>",
                                            "<font color='orange'>"
                                            + Language.translate("The measure has some warnings, check description")
                                            + "</font>",
                                            measureManagementModel.WARNING_ICON);
               } else {
                  final ComplexObject complexObject = measureModel != null ? measureModel.getComplexObject() : null;
                  final ImageSlice imageSlice = (complexObject != null ? complexObject.getImageSlice() : null);
                  final dicomImage complexObjectDicomImage = (imageSlice != null ? imageSlice.getDicomImage() : null);
                  // The in-memory value is trusted when there is no image or its DICOM patient
                  // axes cannot be read; otherwise it is trusted only if the image axes
                  // approximately match the axes stored in the measure.
                  boolean useInMemoryMeasureValue = complexObjectDicomImage == null || DicomUtilities.getPatientAxes(complexObjectDicomImage) == null;

                  if(!useInMemoryMeasureValue) {
                     final PatientAxes currentPatientAxes = (complexObjectDicomImage != null ? complexObjectDicomImage.getPatientAxes() : null);
                     final MeasureDataModel measureDataModel = (measureModel != null ? measureModel.getMeasureDataModel() : null);
                     final PatientAxes measurePatientAxes = (measureDataModel != null ? new PatientAxes(measureDataModel.getAxes()) : null);
                     useInMemoryMeasureValue = currentPatientAxes != null && measurePatientAxes != null && currentPatientAxes.equalsApprox(measurePatientAxes);
                  }

                  final String inMemoryMeasureValue = measureModel.getMeasureDataModel().getMeasureValue("<br />");
                  final String initialCopyMeasureValue = measureModel.getInitialModelCopy().getMeasureValue("<br />");
                  // When the axes differ, for instance a measure whose stored axes do not match
                  // the image it is now attached to, the value from the initial snapshot is shown
                  // instead of the in-memory one.
                  final String displayedMeasureValue = (useInMemoryMeasureValue ? inMemoryMeasureValue : initialCopyMeasureValue);
                  DecoratedValue decoratedValue = new DecoratedValue(displayedMeasureValue, measureModel.getSerieDescription(), null);
                  // In dev mode, the fallback case is flagged in red only when the two values
                  // differ as strings, and the second text carries the in-memory value for
                  // comparison.
                  if(thisLorratecApplication.isDevModeEnabled() && !(useInMemoryMeasureValue || initialCopyMeasureValue.equals(inMemoryMeasureValue))) {
                     decoratedValue = new DecoratedValue("<font color='red'>"
                                                         + initialCopyMeasureValue
                                                         + "</font>",
                                                         "<font color='red'>"
                                                         + "In-memory measure value: " + inMemoryMeasureValue
                                                         + "</font>",
                                                         measureManagementModel.WARNING_ICON);
                  }
                  return decoratedValue;
               }
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.DESCRIPTION).getIndex()) {
               // Newlines become BR tags so that multi-line descriptions render inside the HTML
               // cell.
               return measureModel.getMeasureDataModel().getMeasureDescriptionValue().replaceAll("\n", "<BR>");
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.EXAM_ID).getIndex()) {
               // The ID has the form uniqueExamId_serieUID_SOP, and when no annotated slice model
               // exists it drops the SOP and keeps uniqueExamId_serieUID.
               if(measureModel.getMeasureDataModel().getAnnotatedSliceModel() == null) {
                  if(!isNullAnnotatedSliceModelAlreadyNotified) {
                     LOGGER.warn("The annotated slice model is null for {}, can not get the SOP, return only part of the ID (containing uniqueExamId and Serie UID)", measureModel.getMeasureDataModel().getMeasureLabelValue());
                     isNullAnnotatedSliceModelAlreadyNotified = true;
                  }
                  return measureModel.getUniqueExamId() + "_" + measureModel.getSerieUID();
               } else {
                  return measureModel.getUniqueExamId() + "_" + measureModel.getSerieUID() + "_" + measureModel.getMeasureDataModel().getAnnotatedSliceModel().getSOP();
               }
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.MEASURE).getIndex()) {
               // Returning the row object lets callers read the MeasureModel back through this
               // column.
               return measureModel;
            } else if(columnIndex == measureManagementModel.getColumnsMap().get(ColumnsEnum.INFO).getIndex()) {
               // The list holds one or two icons: the tracker icon first when the MEASURE_TRACKER
               // label is present, then exactly one dimension icon.
               List<ImageIcon> icons = new ArrayList<ImageIcon>();
               if(measureModel.getMeasureDataModel().getLabels().contains(MeasureLabel.MEASURE_TRACKER)) {
                  ImageIcon icon = ImageIconManager.getInstance().retrieveDefaultIcon(measureManagementModel.MT_ICON);
                  icon.setDescription(Language.translate("The measure is linked to a measure tracker"));
                  icons.add(icon);
               }
               ImageIcon icon = ImageIconManager.getInstance().retrieveDefaultIcon(measureManagementModel.MSR_2D_ICON);
               icon.setDescription(Language.translate("The measure has been done in a 2D viewer"));
               // Dimension 3 replaces the 2D icon with the M.P.R one; any other dimension keeps
               // the 2D icon.
               if(measureModel.getMeasureDataModel().getDimension().intValue() == 3) {
                  icon = ImageIconManager.getInstance().retrieveDefaultIcon(measureManagementModel.MSR_3D_ICON);
                  icon.setDescription(Language.translate("The measure has been done in M.P.R"));
               }
               icons.add(icon);
               return icons;
            } else {
               return null;
            }
         }
      } catch(Exception e) {
         // Every failure while building a cell is logged with its row and column and shown as an
         // empty cell instead of being propagated to the table.
         LOGGER.error("Error during measure table model value retrieve at row " + rowIndex + " and column "
                      + columnIndex,
                      e);
         return null;
      }
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      // Editability is read by position from getColumns, the same ordering used for header labels.
      return measureManagementModel.getColumns().get(col).isEditable();
   }


   @Override
   public void setValueAt(final Object value, int row, int col) {
      // Only NAME and DESCRIPTION edits are stored, each cast to String, and edits to any other
      // column are silently ignored; the write goes to getMeasureDataModel, which is the attached
      // ComplexObject's model when one exists.
      if(col == measureManagementModel.getColumnsMap().get(ColumnsEnum.NAME).getIndex()) {
         measureManagementModel.getMeasures().get(row).getMeasureDataModel().setMeasureLabelValue((String)value);
      } else if(col == measureManagementModel.getColumnsMap().get(ColumnsEnum.DESCRIPTION).getIndex()) {
         measureManagementModel.getMeasures().get(row).getMeasureDataModel().setMeasureDescriptionValue((String)value);
      }
   }

}
