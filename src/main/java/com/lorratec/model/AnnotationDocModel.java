/*
 * Builds and serialises an annotation document model that pairs a measurement data model with a
 * form template, and provides two static builders that assemble fixed form templates term by term.
 * Each builder creates a TermFactory keyed by its template UID and uses it to make every root
 * concept, question concept and allowed, valid or characteristic term. It attaches those terms to
 * components and the components to a Template, then returns the template. The private Lexicon enum
 * gives each term its code system name, version and resolved URI. The custom readObject and
 * writeObject frame only the measurement model between start and end tags built from the class
 * name, so the two methods must keep the same order of steps.
 */
package com.lorratec.model;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.atb2.AllowedTerm;
import com.lorratec.model.atb2.AnatomicEntity;
import com.lorratec.model.atb2.Characteristic;
import com.lorratec.model.atb2.CharacteristicAllowedTerm;
import com.lorratec.model.atb2.Component;
import com.lorratec.model.atb2.ComponentLayout;
import com.lorratec.model.atb2.ImagingObservation;
import com.lorratec.model.atb2.ImagingObservationCharacteristic;
import com.lorratec.model.atb2.Inference;
import com.lorratec.model.atb2.QuestionType;
import com.lorratec.model.atb2.Template;
import com.lorratec.model.atb2.TemplateLayout;
import com.lorratec.model.atb2.ValidTerm;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

/**
 * Holds two mutable references set by the constructor or the setters, and neither is checked for
 * null, so callers must allow for null, as getContainedElIds does. Only measureDataModel takes
 * part in the custom serialisation below. annotationDocFormModel is neither written nor read
 * there, so it is left null after deserialisation.
 */
public class AnnotationDocModel extends TMSerialiser{
	/**
	 * Logs under the annotation-document category; it is used for date parse failures in both
	 * builders and for unexpected errors in readObject.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_DOC);

	/**
	 * Fixed stream version for Java serialisation; changing it makes previously written streams
	 * fail to load with an InvalidClassException.
	 */
	private static final long serialVersionUID = 8723000044993419851L;
	/**
	 * Forms the body of the framing tags: writeObject and readObject prefix it with "s" for start
	 * and "e" for end, giving for example "scom.lorratec.model.AnnotationDocModel". Renaming or
	 * moving the class changes both tags, so streams written under the old name no longer carry
	 * the tag that readObject looks for.
	 */
	private static final String serialTagName = AnnotationDocModel.class.getName();
	
	private MeasureDataModel measureDataModel;
	private Template annotationDocFormModel;
	
	/**
	 * Stores both references as given, with no null check, so either may be null from the start.
	 */
	public AnnotationDocModel(MeasureDataModel measureDataModel, Template annotationDocFormModel) {
		super();
		this.measureDataModel = measureDataModel;
		this.annotationDocFormModel = annotationDocFormModel;
	}
	
	public MeasureDataModel getMeasureDataModel() {
		return measureDataModel;
	}

	/**
	 * The model set here is what writeObject serialises and what getContainedElIds reads.
	 */
	public void setMeasureDataModel(MeasureDataModel measureDataModel) {
		this.measureDataModel = measureDataModel;
	}

	public Template getAnnotationDocFormModel() {
		return annotationDocFormModel;
	}

	/**
	 * Replacing the template does not change what is serialised, because writeObject writes only
	 * the measurement model.
	 */
	public void setAnnotationDocFormModel(Template annotationDocFormModel) {
		this.annotationDocFormModel = annotationDocFormModel;
	}

	/**
	 * Returns a new list on each call, holding at most one element: the element id of the
	 * measurement model's annotated slice. It is empty but never null when either the measurement
	 * model or its annotated slice is null, so callers can iterate it without a null check.
	 */
	public List<String> getContainedElIds(){
		List<String> elIds = new ArrayList<>();
		if(this.measureDataModel != null){
			SliceModel model = measureDataModel.getAnnotatedSliceModel();
			if(model != null){
				elIds.add(model.getElId());
			}
		}
		return elIds;
	}
	
	/**
	 * Reverses writeObject in three steps: it seeks the start tag, reads the framed measurement
	 * model, then seeks the end tag. These steps must stay in the same order as the three writes
	 * in writeObject.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		try{
			// If the stream runs out (EOFException) or reaches primitive data
			// (OptionalDataException) here or in the next two calls, the first catch turns that
			// into a ClassNotFoundException that names the tag.
			seek(ois, "s"+serialTagName);
			// Builds the end tag once and passes it both to getNextObject and to the closing seek,
			// matching the trailing TAG that writeObject writes.
			String serialTag = "e"+serialTagName;
			// Assumes the framed object is a MeasureDataModel. Any other type raises
			// ClassCastException, which the generic handler only logs, leaving the field unset. An
			// EndTAGException from any of these calls is caught with no action, which also returns
			// the object as far as it was filled.
			measureDataModel = (MeasureDataModel) getNextObject(ois, serialTag);
			// Runs after the model is read so that the end tag written last by writeObject is
			// matched.
			seek(ois, serialTag);
		}catch(EOFException | OptionalDataException eof){
			// Turns a stream that ends or switches to primitive data before the frame is complete
			// into a ClassNotFoundException carrying the tag name, so the caller of
			// deserialisation sees that instead of the raw stream exception.
			throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
		}catch(EndTAGException eof){
			
		}catch(Exception e){
			// Any other exception is logged with the tag name and not rethrown, so deserialisation
			// carries on and measureDataModel may still be null.
			LOGGER.error("An error occurred during the object read in "+serialTagName, e);
		}
	}
	
	/**
	 * Writes exactly three objects, a start TAG, the measurement model and an end TAG, and
	 * readObject expects them in that order. The form template is not written. A null measurement
	 * model is written as a null reference between the two tags.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException{
		oos.writeObject(new TAG("s" + serialTagName));
		oos.writeObject(measureDataModel);
		oos.writeObject(new TAG("e" + serialTagName));
	}
	
	/**
	 * Each of the two code systems has a base URI, a code system name and a version. TermFactory
	 * copies the name and version into every term it makes and calls resolve to build the term
	 * URI.
	 */
	private enum Lexicon{
		RADLEX(URI.create("http://www.radlex.org/RID/"), "RadLex", "3.10"),
		SEMIA(URI.create("http://terms.example/lexicon/"), "99SEMIALEX", "1.0");
		
		private final URI baseUri;
		private final String codeSystemName;
		private final String codeSystemVersion;
		
		Lexicon(URI baseUri, String codeSystemName, String codeSystemVersion){
			this.baseUri = baseUri;
			this.codeSystemName = codeSystemName;
			this.codeSystemVersion = codeSystemVersion;
		}
		
		/**
		 * Resolves the code against the base URI using java.net.URI rules; both base paths end in
		 * a slash, so a plain code such as RID1301 is appended to the base path. String.valueOf
		 * then turns the resulting URI into text. A code containing a slash, a leading slash or a
		 * colon would resolve differently, and characters not allowed in a URI, such as a space,
		 * make URI.create inside resolve throw IllegalArgumentException.
		 */
		public String resolve(String uriLocalPart){
			return String.valueOf(baseUri.resolve(uriLocalPart));
		}
	}
	
	/**
	 * Selects which ConceptDescriptor subclass TermFactory.make creates; UNDEFINED falls through
	 * to the default branch and gives a plain ConceptDescriptor.
	 */
	private enum TermType{ALLOWED, CHARACTERISTIC_ALLOWED, VALID, UNDEFINED}

	
	/**
	 * Makes terms whose code values are scoped by a parent id, which both builders set to their
	 * template UID. As a result, the same lexicon code used in both templates gives two different
	 * decorated code values.
	 */
	private static final class TermFactory{
		private String parentId;
		
		/**
		 * The parent id is not checked; a null one would appear as the text "null" at the start of
		 * every decorated code value, because string concatenation renders null that way.
		 */
		public TermFactory(String parentId){
			this.parentId = parentId;
		}
		
		/**
		 * Builds one term from a lexicon, a display meaning and a lexicon code. The URI comes from
		 * lexicon.resolve(codeValue) and the name and version from the lexicon, while the code
		 * value is decorated as parentId, a dot, a lexicon prefix and the code. With parentId "X",
		 * RADLEX and "RID1301" the result is "X.RadLex.RID1301"; with SEMIA and "SEMIA220" it is
		 * "X.SEMIALex.SEMIA220". Callers that cast the result must pass the matching TermType, or
		 * the cast throws ClassCastException.
		 */
		ConceptDescriptor make(TermType termType, Lexicon lexicon, String codeMeaning, String codeValue){
			String lexiconPart = "";
			// Chooses the prefix by comparing the lexicon's code system name without regard to
			// case. A name matching neither branch leaves the prefix empty, giving
			// "parentId.codeValue"; both current constants match one of the branches.
			if("RadLex".equalsIgnoreCase(lexicon.codeSystemName)){
				lexiconPart = "RadLex.";
			}else if("99SEMIALEX".equalsIgnoreCase(lexicon.codeSystemName)){
				lexiconPart = "SEMIALex.";
			}
			String decoratedCodeValue = parentId + "." + lexiconPart + codeValue;

			
			// Declared final so the compiler checks that every branch of the switch, default
			// included, assigns it exactly once before the return.
			final ConceptDescriptor term;
			switch (termType) {
			case ALLOWED:
				term = new AllowedTerm(lexicon.resolve(codeValue), 
						codeMeaning, 
						decoratedCodeValue, 
						lexicon.codeSystemName, 
						lexicon.codeSystemVersion);
				break;
			// Takes the same arguments as the other branches plus a trailing null, the only extra
			// constructor argument among the four kinds.
			case CHARACTERISTIC_ALLOWED:
				term = new CharacteristicAllowedTerm(lexicon.resolve(codeValue), 
						codeMeaning, 
						decoratedCodeValue, 
						lexicon.codeSystemName, 
						lexicon.codeSystemVersion, null);
				break;
			case VALID:
				term = new ValidTerm(lexicon.resolve(codeValue), 
						codeMeaning, 
						decoratedCodeValue, 
						lexicon.codeSystemName, 
						lexicon.codeSystemVersion);
				break;

			// Handles UNDEFINED, which the three-argument overload passes; the result is not an
			// AllowedTerm, ValidTerm or CharacteristicAllowedTerm and must not be cast to one.
			default:
				term = new ConceptDescriptor(lexicon.resolve(codeValue), 
						codeMeaning, 
						decoratedCodeValue, 
						lexicon.codeSystemName, 
						lexicon.codeSystemVersion);
				break;
			}
			return term;
		}
		
		/**
		 * Used for template root concepts and question-type concepts, which the builders never
		 * cast to a subclass.
		 */
		ConceptDescriptor make(Lexicon lexicon, String codeMeaning, String codeValue){
			return this.make(TermType.UNDEFINED, lexicon, codeMeaning, codeValue);
		}
	}
	
	/**
	 * Builds a hard-coded lung (RECIST/PERCIST) annotation form template.
	 */
	public static Template buildSpecificForm_SEMIA_MontGodinne(){
		
		// Stays null when parsing fails; the failure is only logged, and the template is still
		// built with a null creation date.
		Date templateCreation = null;
		try {
			templateCreation = com.lorratec.model.atb2.Template.DATE_FORMAT.parse("2015-07-27");
		} catch (ParseException e) {
			LOGGER.error("Template date parsing problem", e);
		}
		
		TemplateLayout layout = new TemplateLayout(
				Arrays.asList(new Integer[]{2, 5, 9, 11, 12, 13}), 
				Arrays.asList(new Integer[]{3, 6, 8}));
		// Identifies the template and also seeds the TermFactory, so every decorated code value
		// made below begins with this UID followed by a dot.
		String templateUid = "2.25.139053467886714553519464445282578614368";
		TermFactory termFactory = new TermFactory(templateUid);
		// Takes its root concept from RadLex, so the concept's code value is this UID followed by
		// ".RadLex.RID1301".
		Template annotationDocFormModel = new Template(termFactory.make(Lexicon.RADLEX, "lung", "RID1301"),
				templateUid,
				"1.0",
				"Poumon - RECIST/PERCIST",
				"Caractérisation d'examen du poumon - RECIST/PERCIST",
				null, 
				templateCreation, 
				"Default User", 
				layout, 
				null, 
				null);
		
		// Every block below follows one pattern: a QuestionType is built from an UNDEFINED
		// concept, a component is built with that question type, allowed terms are added through a
		// cast to the component's concrete class, and the component is then added. The variables
		// component and questionType are reassigned in each block, so each cast must name the
		// class constructed in that same block.
		QuestionType questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Type de lésion", "SEMIA220"),
				null);
		
		// Builds an AnatomicEntity, so its allowed terms are added through an AnatomicEntity cast.
		// Both terms come from the SEMIA lexicon and give code values such as the UID followed by
		// ".SEMIALex.SEMIA023".
		Component component = new AnatomicEntity("2.25.234388698155299402238962227132682511671", 
				"Type de lésion", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType,
				false, 
				null, 
				null,
				new ComponentLayout(null, 2));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Cible", "SEMIA023"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Non-cible", "SEMIA024"));
		annotationDocFormModel.addComponent(component);
		
		// Uses SEMIA001 for the question concept, while the ten allowed terms labelled "1" to "10"
		// use SEMIA002 to SEMIA011, so each code is one above its label.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Identification de la lésion", "SEMIA001"),
				null);
		component = new AnatomicEntity("2.25.194888296307951485196869675982766076643", 
				"Identification de la lésion", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 2));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "1", "SEMIA002"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "2", "SEMIA003"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "3", "SEMIA004"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "4", "SEMIA005"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "5", "SEMIA006"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "6", "SEMIA007"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "7", "SEMIA008"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "8", "SEMIA009"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "9", "SEMIA010"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "10", "SEMIA011"));
		annotationDocFormModel.addComponent(component);
		
		// Takes the right-lung question and its ten segment terms all from RadLex. The segment
		// codes run from RID1304 to RID1324 in label order, with uneven gaps between them.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Poumon droit", "RID1302"),
				null);
		// Passes 5 rather than 1 as its fifth argument and 1 rather than 2 to ComponentLayout,
		// unlike the two components above; AnatomicEntity and ComponentLayout define what those
		// values mean.
		component = new AnatomicEntity("2.25.86808827078389754707566601016539539714", 
				"Poumon droit", 
				null, 
				1, 
				5, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "1: Apical", "RID1304"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "2: Postérieur", "RID1306"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "3: Antérieur", "RID1308"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "4: Latéral", "RID1311"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "5: Médial", "RID1313"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "6: Supérieur", "RID1316"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "7: Basal médial", "RID1318"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "8: Basal antérieur", "RID1320"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "9: Basal latéral", "RID1322"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "10: Basal postérieur", "RID1324"));
		annotationDocFormModel.addComponent(component);
		
		// Lists the left-lung segments by label, not by code: "4" uses RID1336 and "5" uses
		// RID1334, so the order of the list follows the labels.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Poumon gauche", "RID1326"),
				null);
		component = new AnatomicEntity("2.25.31822076729215931546890999457183786790", 
				"Poumon gauche", 
				null, 
				1, 
				5, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "1-2: Apico-postérieur", "RID1329"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "3: Antérieur", "RID1331"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "4: Supérieur de la lingula", "RID1336"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "5: Inférieur de la lingula", "RID1334"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "6: Supérieur", "RID1339"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "7-8: Basal antérieur-médial", "RID1341"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "9: Basal latéral", "RID1343"));
		((AnatomicEntity)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "10: Basal postérieur", "RID1345"));
		annotationDocFormModel.addComponent(component);

		// From here on the components are ImagingObservation instances, so the casts switch to
		// ImagingObservation; casting one of them to AnatomicEntity would throw
		// ClassCastException.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Proximité", "SEMIA025"),
				null);
		component = new ImagingObservation("2.25.232398298155023231904031146157531161093", 
				"Proximité", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 2));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Contact pleural", "SEMIA026"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Envahissement pleural", "SEMIA027"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Envahissement scissural", "SEMIA028"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Envahissement transscissural", "SEMIA029"));
		annotationDocFormModel.addComponent(component);

		// Mixes lexicons within one component: RadLex terms get the ".RadLex." infix and SEMIA
		// terms the ".SEMIALex." infix, so the UID followed by ".RadLex.RID39133" sits next to the
		// UID followed by ".SEMIALex.SEMIA071". The question code RID43364 appears again in the
		// second builder, where the other template UID keeps the decorated values apart.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Forme", "RID43364"),
				null);
		component = new ImagingObservation("2.25.187720205328574392576106538259301080924", 
				"Forme", 
				null, 
				1, 
				5, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Polylobulé", "RID39133"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Triangulaire", "SEMIA071"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Ovoide", "SEMIA072"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Croissant d'air", "RID35000"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Queue de comète", "RID34407"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Affaissé", "RID5784"));
		annotationDocFormModel.addComponent(component);

		
		// Uses RID5799 and RID5800, which the second builder reuses as characteristic allowed
		// terms; the different term type and template UID make those separate objects with
		// different code values.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Contour", "RID43359"),
				null);
		component = new ImagingObservation("2.25.207295361487138216764833202983850881348", 
				"Contour", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Régulier", "RID5714"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Irrégulier", "RID5715"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Rond", "RID5799"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Ovale", "RID5800"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Spiculé", "RID5713"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Lobulé", "RID5711"));
		annotationDocFormModel.addComponent(component);

		
		// Uses RID5196 for the "Calcification" term here, a different code from the SEMIA080
		// calcification question further down, so the two never share a code value.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Tissu", "RID5043"),
				null);
		component = new ImagingObservation("2.25.248074797302978941861782476770721854853", 
				"Tissu", 
				null, 
				1, 
				3, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Nécrose", "RID5171"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Calcification", "RID5196"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Graisseux", "RID5216"));
		annotationDocFormModel.addComponent(component);

		
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Texture", "RID6041"),
				null);
		component = new ImagingObservation("2.25.307994731161291628073209359564672956101", 
				"Texture", 
				null, 
				1, 
				3, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Charnu", "RID34240"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Verre dépoli", "RID45726"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Mixte", "RID5890"));
		annotationDocFormModel.addComponent(component);

		
		// Lists six SEMIA terms by type label. "Type 3" uses SEMIA084 before "Type 4" with
		// SEMIA083, and "Type 5" and "Type 6" likewise swap SEMIA086 and SEMIA085, so the order of
		// the list follows the labels rather than the codes.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Calcification", "SEMIA080"),
				null);
		component = new ImagingObservation("2.25.150838933608863619711560421880436871206", 
				"Calcification", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 1: Diffuse", "SEMIA081"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 2: Centrale", "SEMIA082"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 3: Lamellaire et concentrique", "SEMIA084"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 4: Popcorn", "SEMIA083"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 5: Excentrique", "SEMIA086"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Type 6: Dispersée", "SEMIA085"));
		annotationDocFormModel.addComponent(component);

		
		// Offers two SEMIA terms, SEMIA101 and SEMIA102, for the question concept SEMIA100.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Rehaussement", "SEMIA100"),
				null);
		component = new ImagingObservation("2.25.8784737972565119483756675681306905877", 
				"Rehaussement", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Insignifiant", "SEMIA101"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Significatif", "SEMIA102"));
		annotationDocFormModel.addComponent(component);

		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Activité métabolique", "RID12781"),
				null);
		// Differs from the other imaging observations: the third argument is an HTML string rather
		// than null, the seventh argument is true instead of false, and the layout argument is
		// null. The single allowed term is SUV max, RID12782, one code above the question concept
		// RID12781.
		component = new ImagingObservation("2.25.223012556645533654422072114251486362741", 
				"Activité métabolique", 
				"<html>S'il y a lieu de prendre en compte l'activité métabolique, veuillez <b>activer le bouton SUV max</b> et indiquer la valeur dans le champ suivant:</html>", 
				1, 
				1, 
				true, 
				true, 
				null, 
				"Default User", 
				questionType, 
				false, 
				null, 
				null,
				null);
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "SUV max", "RID12782"));
		annotationDocFormModel.addComponent(component);

		// Builds both of the last components as Inference objects, with one argument fewer than
		// the other component constructors and with Inference casts when terms are added.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "RECIST", "RID5683"),
				null);
		// Passes true as its eleventh argument, whereas every AnatomicEntity and
		// ImagingObservation above passes false in that position.
		component = new Inference("2.25.82809282989857425763235206996436325910", 
				"RECIST", 
				null, 
				1, 
				1, 
				true, 
				true, 
				null, 
				"Default User", 
				questionType, 
				true, 
				null,
				new ComponentLayout(null, 1));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Réponse complète", "RID5689"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Réponse partielle", "RID5687"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Maladie en progression", "RID39162"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Maladie stable", "RID5734"));
		annotationDocFormModel.addComponent(component);

		
		// Makes the four PERCIST terms follow the same outcome order as the RECIST terms above,
		// with SEMIA061 to SEMIA064 in sequence.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "PERCIST", "SEMIA060"),
				null);
		component = new Inference("2.25.30234736619591687371701317929690846690", 
				"PERCIST", 
				null, 
				1, 
				1, 
				true, 
				true, 
				null, 
				"Default User", 
				questionType, 
				true, 
				null, 
				new ComponentLayout(null, 1));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Réponse métabolique complète", "SEMIA061"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Réponse métabolique partielle", "SEMIA062"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Maladie métabolique en progression", "SEMIA063"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Maladie métabolique stable", "SEMIA064"));
		annotationDocFormModel.addComponent(component);
		
		// Returns a newly built template on each call and caches nothing, so two calls give two
		// independent object graphs with identical UIDs and code values.
		return annotationDocFormModel;
	}

	/**
	 * Builds a hard-coded MR/MG breast (BI-RADS) annotation form template.
	 */
	public static Template buildSpecificForm_SEMIA_Bordet(){
		
		// As in the first builder, a parse failure is logged and the template is still built with
		// a null creation date.
		Date templateCreation = null;
		try {
			templateCreation = Template.DATE_FORMAT.parse("2015-07-31");
		} catch (ParseException e) {
			LOGGER.error("Template date parsing problem", e);
		}
		
		// Passes only the first list; the second argument is null, unlike in the first builder.
		TemplateLayout layout = new TemplateLayout(
				Arrays.asList(new Integer[]{3, 4, 7}),
				null);
		// Seeds this builder's TermFactory, so all of its decorated values begin with this UID and
		// never equal the first builder's, even for shared codes such as RID43364 and RID43359.
		String templateUid = "2.25.32029968087118101017277979777249373549";
		TermFactory termFactory = new TermFactory(templateUid);
		// Passes an empty string as the sixth argument, where the first builder passes null, and
		// "1.4" as the third argument.
		Template annotationDocFormModel = new Template(termFactory.make(Lexicon.RADLEX, "set of BI-RADS terms", "RID34298"), 
				templateUid, 
				"1.4", 
				"MR/MG Breast (SEMIA)", 
				"MRI/MG Breast Evaluation Report", 
				"",
				templateCreation, 
				"Sample Clinic", 
				layout, 
				null, 
				null);
		
		QuestionType questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Enhancement pattern (MR)", "RID34300"),
				null);
		// Passes a plain-text third argument and a null layout, and false in the sixth position,
		// where most other components pass true.
		Component component = new ImagingObservation(
				"2.25.5439977310087.1622512006903.145090474663", 
				"Enhancement pattern (MR)", 
				"Mass or non-mass", 
				1, 
				1, 
				false, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				null);
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "focus", "RID34301"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "mass enhancement pattern", "RID34420"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "non-mass-like enhancement", "RID34342"));
		annotationDocFormModel.addComponent(component);

		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Göttingen score", "SEMIA039"),
				null);
		// Makes the question concept and the single allowed term below both from SEMIA039, so they
		// carry the same decorated code value but are separate objects of different types. This is
		// the only component in the file whose ComponentLayout receives a non-null first list.
		component = new ImagingObservation(
				"2.25.5439977310788.1622512007604.145090474695", 
				"Mass Observations (MR)", 
				null, 
				1, 
				1, 
				false, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				new ComponentLayout(Arrays.asList(new Integer[]{4}), 0));
		// Fills the allowed term with nine VALID terms labelled "0" to "8" (SEMIA040 to SEMIA048)
		// before attaching it to the component, so the list of values is nested inside the term.
		AllowedTerm allowedTerm = 
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Göttingen score", "SEMIA039");
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "0", "SEMIA040"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "1", "SEMIA041"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "2", "SEMIA042"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "3", "SEMIA043"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "4", "SEMIA044"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "5", "SEMIA045"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "6", "SEMIA046"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "7", "SEMIA047"));
		allowedTerm.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.SEMIA, "8", "SEMIA048"));
		((ImagingObservation)component).addAllowedTerm(allowedTerm);
		
		// The characteristic blocks below reach this same component through the variable
		// component, after addComponent, so component must not be reassigned until the last
		// addImagingObservationCharacteristic call.
		annotationDocFormModel.addComponent(component);

		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Shape", "RID43364"),
				null);
		// Holds each characteristic in a Characteristic variable and casts it back to
		// ImagingObservationCharacteristic when attaching it. Its terms use
		// CHARACTERISTIC_ALLOWED, so the cast to CharacteristicAllowedTerm matches the subclass
		// that make builds.
		Characteristic characteristic = new ImagingObservationCharacteristic(
				"2.25.5439977312190.1622512009006.145090474759", 
				"Shape", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null);
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "round", "RID5799"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "oval", "RID5800"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "polygonal", "RID34291"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "linear", "RID5811"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "irregular", "RID5809"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "spiculated", "RID34284"));
		((ImagingObservation)component).addImagingObservationCharacteristic(
				(ImagingObservationCharacteristic) characteristic);
		
		// Uses RID43359, the code the first builder uses for Contour; the different UID prefix
		// keeps the two decorated values distinct.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Margin", "RID43359"),
				null);
		characteristic = new ImagingObservationCharacteristic(
				"2.25.5439977313592.1622512010408.145090474823", 
				"Margin", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null);
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "circumscribed", "RID34279"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "indistinct", "RID34283"));
		((ImagingObservation)component).addImagingObservationCharacteristic(
				(ImagingObservationCharacteristic) characteristic);

		// Uses the question code RID34420, the same code as the "mass enhancement pattern" allowed
		// term in this template's first component, so both carry the UID followed by
		// ".RadLex.RID34420".
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Enhancing pattern", "RID34420"),
				null);
		characteristic = new ImagingObservationCharacteristic(
				"2.25.5439977312891.1622512009707.145090474791", 
				"Enhancing pattern", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null);
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "homogeneous", "RID34304"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "heterogeneous", "RID34305"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "septated", "RID5907"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.RADLEX, "rim", "RID5980"));
		((ImagingObservation)component).addImagingObservationCharacteristic(
				(ImagingObservationCharacteristic) characteristic);

		
		// Takes the three initial-increase bands from SEMIA032 to SEMIA034; their percentage
		// labels are display text only and no code here compares values against them.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Dynamic criterions: initial increase", "SEMIA031"),
				null);
		characteristic = new ImagingObservationCharacteristic(
				"2.25.5439977311489.1622512008305.145090474727", 
				"Dynamic criterions: initial increase", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null);
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "below 50%", "SEMIA032"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "50% - 100%", "SEMIA033"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "above 100%", "SEMIA034"));
		((ImagingObservation)component).addImagingObservationCharacteristic(
				(ImagingObservationCharacteristic) characteristic);

		// Adds the last characteristic to the mass component; right after it, component is
		// reassigned to the non-mass observation.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "Dynamic criterions: postinitial course", "SEMIA035"),
				null);
		characteristic = new ImagingObservationCharacteristic(
				"2.25.5439977314293.1622512011109.145090474855", 
				"Dynamic criterions: postinitial course", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null);
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "steady increase", "SEMIA036"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "plateau", "SEMIA037"));
		characteristic.addCharacteristicAllowedTerm(
				(CharacteristicAllowedTerm)termFactory.make(TermType.CHARACTERISTIC_ALLOWED, Lexicon.SEMIA, "wash-out", "SEMIA038"));
		((ImagingObservation)component).addImagingObservationCharacteristic(
				(ImagingObservationCharacteristic) characteristic);

		
		// Gives this QuestionType two VALID terms, yes and no, before its component is built,
		// unlike the questions above.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Non-mass Observation (MR)", "RID34313"),
				null);
		questionType.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.RADLEX, "yes", "RID28474"));
		questionType.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.RADLEX, "no", "RID28475"));
		component = new ImagingObservation(
				"2.25.176423724148418583774116189227431649459", 
				"Non-mass Observation (MR)", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				new ComponentLayout(null, 3));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "homogeneous internal enhancement", "RID34421"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "heterogeneous internal enhancement", "RID34422"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "stippled enhancement", "RID34309"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "reticular enhancement", "RID34311"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "clumped enhancement", "RID34310"));
		annotationDocFormModel.addComponent(component);

		
		// Passes 0 as the fourth argument, where every other component in the file passes 1; the
		// two BI-RADS inferences in this builder are the only ones that do so.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "BI-RADS (MR)", "RID36027"),
				null);
		component = new Inference(
				"2.25.308918939564228492808889533097499313787", 
				"BI-RADS (MR)", 
				null, 
				0, 
				1, 
				true, 
				true, 
				null, 
				"Sample Clinic", 
				questionType, 
				true, 
				null, 
				new ComponentLayout(null, 1));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 1: negative", "RID36028"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 2: benign", "RID36029"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 3: probably benign", "RID36041"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 4: suspicious", "RID36030"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 5: highly suggestive of malignancy", "RID36034"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Category 6: known biopsy-proven malignancy", "RID36035"));
		annotationDocFormModel.addComponent(component);

		
		// Offers four RadLex density types with contiguous codes RID34273 to RID34276.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Breast density (MG)", "RID5738"),
				null);
		component = new ImagingObservation(
				"2.25.141362565408770567120709926738449062775", 
				"Breast density (MG)", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 1: predominantly fatty (<25% glandular)", "RID34273"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 2: scattered fibroglandular densities (25-50% glandular)", "RID34274"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 3: heterogeneously dense (50-75% glandular)", "RID34275"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 4: extremely dense (>75% glandular)", "RID34276"));
		annotationDocFormModel.addComponent(component);

		// Makes the yes and no terms again rather than sharing them with the non-mass question,
		// giving separate ValidTerm objects with the same code values, RID28474 and RID28475,
		// under this UID.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Lesion microcalcification (MG)", "RID34388"),
				null);
		questionType.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.RADLEX, "yes", "RID28474"));
		questionType.addValidTerm((ValidTerm)termFactory.make(TermType.VALID, Lexicon.RADLEX, "no", "RID28475"));
		component = new ImagingObservation(
				"2.25.288861272321036917817332634958226086313", 
				"Lesion microcalcification (MG)", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 1: out of mass", "RID34367"));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "Type 2: in mass", "RID34368"));
		annotationDocFormModel.addComponent(component);

		// Offers a single allowed term, RID34261.
		questionType = new QuestionType(
				termFactory.make(Lexicon.RADLEX, "Architectural distortion (MG)", "RID4738"),
				null);
		component = new ImagingObservation(
				"2.25.151281873503379691458602896324885043452", 
				"Architectural distortion (MG)", 
				null, 
				1, 
				1, 
				true, 
				false, 
				null, 
				"Sample Clinic", 
				questionType, 
				false, 
				null, 
				null, 
				new ComponentLayout(null, 1));
		((ImagingObservation)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.RADLEX, "architectural distortion presence", "RID34261"));
		annotationDocFormModel.addComponent(component);
		
		
		// Repeats the category labels of the BI-RADS (MR) inference but takes them from SEMIA131
		// to SEMIA136, so the two inferences share no code values.
		questionType = new QuestionType(
				termFactory.make(Lexicon.SEMIA, "BI-RADS (MG)", "SEMIA125"),
				null);
		component = new Inference(
				"2.25.228150550274698286798028796413458542922", 
				"BI-RADS (MG)", 
				null, 
				0, 
				1, 
				true, 
				true, 
				null, 
				"Sample Clinic", 
				questionType, 
				true, 
				null, 
				new ComponentLayout(null, 1));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 1: negative", "SEMIA131"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 2: benign", "SEMIA132"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 3: probably benign", "SEMIA133"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 4: suspicious", "SEMIA134"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 5: highly suggestive of malignancy", "SEMIA135"));
		((Inference)component).addAllowedTerm(
				(AllowedTerm)termFactory.make(TermType.ALLOWED, Lexicon.SEMIA, "Category 6: known biopsy-proven malignancy", "SEMIA136"));
		annotationDocFormModel.addComponent(component);


		
		// As in the first builder, a new template graph is built and returned on every call.
		return annotationDocFormModel;
	}

}
