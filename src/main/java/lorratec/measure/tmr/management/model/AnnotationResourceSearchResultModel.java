/*
 * Presents a list of annotation resources as a read-only Swing table of ten string columns. Each
 * cell is worked out on demand in getValueAt. The row's semantic annotation leads to the first
 * image flagged as annotated, and from there to its series, study and patient, with null passed
 * down the chain instead of an exception. The value column instead converts the whole resource
 * through the measure converter and wraps its lines in HTML. The local issuer namespace, read once
 * at construction, decides which patient identifier is shown, and listeners are ignored, so tables
 * are never told of changes.
 */
package lorratec.measure.tmr.management.model;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.ImageTechnicalData;
import com.lorratec.model.core.Modality;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;
import com.lorratec.model.core.annotation.calculation.Calculation;
import com.lorratec.model.core.annotation.calculation.Measure;
import com.lorratec.model.core.annotation.calculation.MeasureValue;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.model.core.users.User;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.IssuerManager;
import lorratec.util.Language;

public class AnnotationResourceSearchResultModel implements TableModel {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/**
	 * Formats the last-modification column to the second, with a 24-hour clock.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	public static final String LOCAL_HOSPITAL_ID_ISSUER = "local";

	/**
	 * Rows in list order; empty by default, so the no-argument constructor gives zero rows. The
	 * list passed in is assigned as is, so later changes to it show up in the table without any
	 * event.
	 */
	private List<AnnotationResource> annotationResourceList = new ArrayList<>();

	/**
	 * Namespace of the local identifier issuer; stays null when the issuer manager had not
	 * finished initialising at construction, which switches the patient-ID column to its fallback.
	 */
	private String local;

	public AnnotationResourceSearchResultModel() {
		// Do nothing
	}

	public AnnotationResourceSearchResultModel(List<AnnotationResource> annotationResourceList) {
		this();
		this.annotationResourceList = annotationResourceList;
		// The namespace is read only once, so a model built before the issuer manager finished
		// initialising keeps the fallback for its whole life.
		if (IssuerManager.getInstance().initialisationDone) {
			this.local = IssuerManager.getInstance().getLocal().namespace;
		}
	}

	/**
	 * Joins the parts that are present with single spaces; since the type part already ends in a
	 * space, type T, value 12.5 and unit mm give "T:  12.5 mm". A trailing asterisk marks the
	 * master value, but only when notAlone is true.
	 */
	private static String formatMeasureValue(MeasureValue measureValue, boolean notAlone) {
		List<String> measureValuePart = new ArrayList<>();
		if (measureValue.getType() != null) {
			MeasureValueType measureValueType = MeasureValueType.getValueType(measureValue.getType());
			measureValuePart.add(measureValueType + ": ");
		}
		if (measureValue.getValue() != null) {
			measureValuePart.add(String.valueOf(measureValue.getValue()));
		}
		if (measureValue.getUnit() != null) {
			measureValuePart.add(measureValue.getUnit().getUnit());
		}
		String masterSuffix = notAlone && measureValue.isMaster() ? " *" : "";

		return measureValuePart.stream().collect(Collectors.joining(" ")) + masterSuffix;
	}

	@Override
	public int getRowCount() {
		return annotationResourceList.size();
	}

	@Override
	public int getColumnCount() {
		// Fixed at ten to match indices 0 to 9 handled in getColumnName and getValueAt.
		return 10;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Every header except column 5 is translated; any index outside 0 to 9 gives a null
		// header.
		if (columnIndex == 0) {
			return Language.translate("Patient");
		}
		if (columnIndex == 1) {
			return Language.translate("Patient ID");
		}
		if (columnIndex == 2) {
			return Language.translate("Accession number");
		}
		if (columnIndex == 3) {
			return Language.translate("Modality");
		}
		if (columnIndex == 4) {
			return Language.translate("Series");
		}
		if (columnIndex == 5) {
			return "ElId";
		}
		if (columnIndex == 6) {
			return Language.translate("Type");
		}
		if (columnIndex == 7) {
			return Language.translate("Value");
		}
		if (columnIndex == 8) {
			return Language.translate("Last modification date");
		}
		if (columnIndex == 9) {
			return Language.translate("Last modification by");
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// An index outside the list throws; a null entry or a missing annotation gives a null cell
		// in every column.
		AnnotationResource annotationResource = annotationResourceList.get(rowIndex);

		if (annotationResource == null) {
			return null;
		}

		// Annotation
		SemanticAnnotation semanticAnnotation = annotationResource.getAnnotation();
		if (semanticAnnotation == null) {
			return null;
		}

		List<Image> imageList = semanticAnnotation.getImages();
		Image annotatedImage = null;
		// Only the first image whose technical data is flagged annotated counts; if none is,
		// columns 1 to 5 come out null and column 0 shows "?, ?".
		for (Image image : imageList) {
			ImageTechnicalData imageTechnicalData = image.getTechnicalData();
			if (imageTechnicalData != null && imageTechnicalData.isAnnotated()) {
				annotatedImage = image;
				break;
			}
		}

		// Each link is null-guarded, so a break anywhere leaves every column that depends on a
		// later link null.
		Series series = annotatedImage != null ? annotatedImage.getSeries() : null;
		Study study = series != null ? series.getStudy() : null;
		Patient patient = study != null ? study.getPatient() : null;

		Calculation calculation = semanticAnnotation.getCalculation();
		Measure measure = calculation != null ? calculation.getMeasure() : null;

		String elId = series != null ? series.getInternalId() : null;

		if (columnIndex == 0) {

			PersonName patientName = patient != null ? patient.getName() : null;
			String patientFamilyName = patientName != null ? patientName.getFamilyName() : null;
			String patientGivenName = patientName != null ? patientName.getGivenName() : null;

			// A missing or empty part becomes "?", so a family name with no given name shows as
			// "<family>, ?".
			String patientNameText = (patientFamilyName != null && !patientFamilyName.isEmpty()) ? patientFamilyName : "?";
			patientNameText += ", ";
			patientNameText += (patientGivenName != null && !patientGivenName.isEmpty()) ? patientGivenName : "?";

			return patientNameText;
		}

		if (columnIndex == 1) {

			if (patient != null) {

				Identifier id = null;

				// With a local namespace, that issuer's technical ID wins, then its secondary ID;
				// without one, an ID is shown only when the patient has exactly one, because with
				// several there is nothing to choose by.
				if (StringUtils.isNotEmpty(this.local)) {
					// With local issuer
					id = patient.getId(IdType.TECHNICAL, this.local);
					if (id == null) {
						// Technical id not found, try with secondary id
						id = patient.getId(IdType.SECONDARY, this.local);
					}
				} else if (patient.getIdentifiers().size() == 1) {
					// No local issuer and only one ID available...use it
					id = patient.getIdentifiers().get(0);
				} else if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to determine local ID");
				}

				return id != null ? id.getValue() : null;
			}

			return null;
		}
		if (columnIndex == 2) {
			String accessionNumber = study != null ? study.getAccessionNumber() : null;
			return accessionNumber;
		}
		if (columnIndex == 3) {
			Modality modality = series != null ? series.getModality() : null;
			String modalityAcronym = modality != null ? modality.getAcronym() : null;
			return modalityAcronym;
		}
		if (columnIndex == 4) {
			String description = series != null ? series.getDescription() : null;
			return description;
		}
		if (columnIndex == 5) {
			return elId;
		}
		if (columnIndex == 6) {
			String measureType = measure != null ? measure.getType() : null;
			return measureType;
		}
		if (columnIndex == 7) {
			// Fetches the row again and converts it on every call, apart from the annotation chain
			// above; a null model gives "<html></html>". Values are split by HTML line breaks so
			// that a measure with several values renders on several lines.
			MeasureDataModel measureDataModel = getMeasureDataModel(rowIndex);
			String measureValues = measureDataModel != null ? measureDataModel.getMeasureValue("<br />") : "";
			return "<html>" + measureValues + "</html>";
		}
		if (columnIndex == 8) {
			LocalDateTime updatedTime = semanticAnnotation.getUpdatedTime();

			// A missing update time leaves the cell null rather than empty.
			String formattedUpdatedTime = updatedTime != null ? updatedTime.format(DATE_TIME_FORMATTER) : null;
			return formattedUpdatedTime;
		}
		if (columnIndex == 9) {
			User user = semanticAnnotation.getUser();
			String userLoginName = user != null ? user.getLoginName() : null;
			return userLoginName;
		}

		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Do nothing
	}

	@Override
	public void addTableModelListener(TableModelListener tableModelListener) {
		// Do Nothing
	}

	@Override
	public void removeTableModelListener(TableModelListener tableModelListener) {
		// Do Nothing
	}

	/**
	 * Throws for an index outside the list; returns null when the list holds a null entry.
	 */
	public AnnotationResource getAnnotationResource(int index) {
		return this.annotationResourceList.get(index);
	}

	/**
	 * Returns null only for a null entry; otherwise hands the resource to the converter on every
	 * call, with no caching here.
	 */
	public MeasureDataModel getMeasureDataModel(int index) {

		AnnotationResource annotationResource = getAnnotationResource(index);
		if (annotationResource == null) {
			return null;
		}

		return MeasureDataModelConverter.getInstance().convert(annotationResource);
	}
}
