package com.lorratec.client;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DocPartDataModel;
import com.lorratec.core.measure.model.ImageAnnotationModel;
import com.lorratec.core.measure.model.ImagingObservationCharacteristicModel;
import com.lorratec.core.measure.model.ImagingObservationEntityModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityCharacteristicModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityModel;
import com.lorratec.core.measure.model.InferenceEntityModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.event.AnnotationDocClientLoadingEvent;
import com.lorratec.gui.AnnotationDocComponent;
import com.lorratec.gui.AnnotationDocView;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.AnnotationDocModel;
import com.lorratec.model.atb2.AnatomicEntity;
import com.lorratec.model.atb2.AnatomicEntityCharacteristic;
import com.lorratec.model.atb2.Component;
import com.lorratec.model.atb2.ImagingObservation;
import com.lorratec.model.atb2.ImagingObservationCharacteristic;
import com.lorratec.model.atb2.Inference;
import com.lorratec.model.atb2.QuestionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JToggleButton;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.dm;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

/**
 * Singleton that owns the annotation window and its form model for one image viewer at a time. A
 * null model means nothing is loaded; reset() returns it to that state.
 */
public class AnnotationDocClient implements Freezable {
	
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_DOC);
    
    /**
     * Lazily created in getInstance() with no synchronization, so first access is expected on a
     * single thread.
     */
    private static AnnotationDocClient instance = null;
    
    private IEventProducer eventProducer = new DefaultEventProducer();
    
    private ImageSliceViewer imageSliceViewer;
    
    private AnnotationDocModel model;
    
    private AnnotationDocView window;
	
	public static AnnotationDocClient getInstance() {
		if (instance == null) {
			instance = new AnnotationDocClient();
		}
		
		return instance;
	}

	public AnnotationDocModel getModel() {
		return model;
	}
	
	public AnnotationDocView getWindow() {
		return window;
	}
	
	@Override
	public FrozenStateRestorable getFrozenState() {
		// Returns null, so this client contributes no state to a frozen workspace.
		return null;
	}
	       
    /**
     * Tears down the window and model. Safe to call repeatedly: every step tolerates a null
     * window, and both fields end up null.
     */
    @SuppressWarnings("deprecation")
    public void reset() {
        LOGGER.debug("Annotation client reset");
        
        // Runs before the null check, so the listener removal is attempted even when no window
        // exists.
        eventProducer.removeEventListener(window);
        
        if (window != null) {
            // Bounds are saved before dispose() so the next window created can reopen at the same
            // place and size.
            AbstractFrame.saveBoundsInpreferences(window, window.getClass(), thisLorratecApplication.getProperties("lorratecName"));
            window.dispose();
        }
        
        window = null;
        model = null;
    }
    
    /**
     * Loads only when the property names a known template, matched case-insensitively. Any other
     * value, including the empty default, logs and returns before reset(), so a window that is
     * already open stays as it is.
     */
    public void loadAnnotationDocClient(ImageSliceViewer imageSliceViewer) {
    
    	// Load the appropriate Annotation document template
    	// based on the configuration property ('annotation.template.name') value

	    String annotationTemplateName = thisLorratecApplication.getProperties("annotation.template.name", "");
	    // -1 means no template matched; 0 selects the lung form and 1 the breast form in the
	    // switch below.
	    int semiaCase = -1;
	    if (annotationTemplateName.equalsIgnoreCase("semia.lung")) {
	    	semiaCase = 0;
	    } else if (annotationTemplateName.equalsIgnoreCase("semia.breast")) {
	    	semiaCase = 1;
	    }
	    if (semiaCase < 0) {
	    	LOGGER.debug("SEMIA template case not identified (retrieved property value: '" + annotationTemplateName + "') Annotation client load aborted.");
	    	return;
	    }

        //Clear the resource and cache if possible
        reset();
        
        // The viewer is kept because saveAndClose() passes it to MeasureManager.
        this.imageSliceViewer = imageSliceViewer;
        
        // The form edits this markup's data model directly, and updateDataModel() later writes
        // into it.
        MeasureDataModel measureDataModel = imageSliceViewer.getCurrentMarkup().getDataModel();
                
        // Listeners get a start event (incomplete, unsuccessful) before the window appears. The
        // end event reports complete but still not successful.
        eventProducer.fireEvent(new AnnotationDocClientLoadingEvent(this, false /*loadComplete*/, false /*loadSuccess*/));
        
        // Make the frame visible
        displayWindow();
        
        // semiaCase is 0 or 1 at this point because negative values returned earlier, so model is
        // always assigned.
        switch (semiaCase) {
        	case 0: // Lung document template
            	model = new AnnotationDocModel(measureDataModel, 
            								   AnnotationDocModel.buildSpecificForm_SEMIA_MontGodinne());
            	break;
        	case 1: // Breast document template
            	model = new AnnotationDocModel(measureDataModel, 
            								   AnnotationDocModel.buildSpecificForm_SEMIA_Bordet());
        		break;
        }
        
        eventProducer.fireEvent(new AnnotationDocClientLoadingEvent(this, true /*loadComplete*/, false /*loadSuccess*/));
        
    }
    
    /**
     * Reuses an existing window and only brings it to the front. After reset() the window is null,
     * so a new one is created.
     */
    private void displayWindow() {
    	
        // First a window must have been created
        if (window == null) {
            // Create the frame
            window = new AnnotationDocView();
        }
        
        LOGGER.debug("Annotation document display window");

        window.setVisible(true);
        window.toFront();     
        
    }

    public void closeWindow() {
    	reset();
    }

    /**
     * Returns a copy of the DocMM behind each element id the model contains. Ids with no ElMM are
     * skipped. The result is null, never an empty list, when nothing is loaded or nothing matches.
     */
    public List<DocMM> getConcernedDocMM() {
    	List<DocMM> concernedDocMM = null;
    	if (model != null) {
    		List<String> elIds = model.getContainedElIds();
    		
    		if (elIds != null && ! elIds.isEmpty()) {
    			for (String elId : elIds) {
    				// Assumes the application's reference frame is a BorneGUI; any other frame
    				// type makes this cast throw.
    				ElMM elmm = ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getElMMfromElId(elId);
    				if (elmm != null) {  
    			  		DocMM docMM = new dm();
    			  		docMM.copyFrom(elmm.getDmRef());
    			  		if (concernedDocMM == null) {
    			  			concernedDocMM = new ArrayList<DocMM>();
    			  		}
		    			concernedDocMM.add(docMM);
    				}
    			}
        	}
    	}
    	return concernedDocMM;
    }

	public boolean isAnnotationDocClientLoaded() {
		return model != null;
	}
	
	public IEventProducer getEventProducer() {
		return eventProducer;
	}
	
	/**
	 * The order matters. The GUI state is copied into the model first, the viewer is saved while
	 * the window still exists, and only then is everything torn down. Calling this with nothing
	 * loaded fails because updateDataModel() reads model.
	 */
	public void saveAndClose() {
		// First update the model by using the content of the client's window
		updateDataModel();
		
		MeasureManager.getInstance().save(imageSliceViewer);
		
		// Close window
		reset();
	}
	
	/**
	 * Synchronises the image annotation with the current GUI selections. Entities are matched by
	 * type code. A selected term creates or updates its entity, and an unselected term removes it.
	 */
	private void updateDataModel() {
	   	ImageAnnotationModel imageAnnotationModel = model.getMeasureDataModel().getImageAnnotation();
	   	if (imageAnnotationModel == null) {
	   		// Create a new imageAnnotationModel and add it to the image-related measure
	   		imageAnnotationModel = new ImageAnnotationModel();
	   		model.getMeasureDataModel().setImageAnnotation(imageAnnotationModel);
	   	}
	   	
	   	// Update all part-related measure content according to GUI content
	   	List<ImagingPhysicalEntityModel> physicalEntities = imageAnnotationModel.getImagingPhysicalEntityModels();
	   	// These lists are live and are changed in place; the maps are lookup indexes over them.
	   	List<ImagingObservationEntityModel> observationEntities = imageAnnotationModel.getImagingObservationEntityModels();
	   	List<InferenceEntityModel> inferenceEntities = imageAnnotationModel.getInferenceEntityModels();
	   	// If two entities share a type code, the later one wins in the map, and only that one can
	   	// be updated or removed.
	   	Map<ConceptDescriptor, ImagingPhysicalEntityModel> physicalEntityModelMap =  new HashMap<ConceptDescriptor, ImagingPhysicalEntityModel>();
	   	for (ImagingPhysicalEntityModel physicalEntityModel : physicalEntities) {
	   		physicalEntityModelMap.put(physicalEntityModel.getTypeCode(), physicalEntityModel);
	   	}
	   	Map<ConceptDescriptor, ImagingObservationEntityModel> observationEntityModelMap = new HashMap<ConceptDescriptor, ImagingObservationEntityModel>();
	   	for (ImagingObservationEntityModel observationEntityModel : observationEntities) {
	   		observationEntityModelMap.put(observationEntityModel.getTypeCode(), observationEntityModel);
	   	}
	   	Map<ConceptDescriptor, InferenceEntityModel> inferenceEntityModelMap = new HashMap<ConceptDescriptor, InferenceEntityModel>();
	   	for (InferenceEntityModel inferenceEntityModel : inferenceEntities) {
	   		inferenceEntityModelMap.put(inferenceEntityModel.getTypeCode(), inferenceEntityModel);
	   	}
		// Now, parse each AnnotationDocComponent in current GUI content
	   	// in order to create or update its related datamodel(s) (if applicable)
	   	List<AnnotationDocComponent> annotationDocComponents = window.getContentPanel().getAnnotationDocComponents();
	   	for (AnnotationDocComponent docComponent : annotationDocComponents) {
	   		updateDocPartDataModel(docComponent, physicalEntities, physicalEntityModelMap, observationEntities, observationEntityModelMap, inferenceEntities, inferenceEntityModelMap);
	   	}
	}
	
	// Updating 1 DataModel and its characteristics (if done) from 1 AnnotationDocComponent
	private void updateDocPartDataModel(AnnotationDocComponent docComponent,
										List<ImagingPhysicalEntityModel> physicalEntities, 
										Map<ConceptDescriptor, ImagingPhysicalEntityModel> physicalEntityModelMap,
										List<ImagingObservationEntityModel> observationEntities, 
										Map<ConceptDescriptor, ImagingObservationEntityModel> observationEntityModelMap,
										List<InferenceEntityModel> inferenceEntities, 
										Map<ConceptDescriptor, InferenceEntityModel> inferenceEntityModelMap) {
			// Retrieve the FormPart sub-class instance attached to current docComponent
	   		Component formPart = docComponent.getFormPart();
	
	   		// Create the best suited subclass of DataModel for the current FormPart's sub-class instance
	   		// (we have a dedicated dataModel subclass for each possible FormPart subclass)
			DocPartDataModel docPartDataModel = null;
			
	   		// First, process the question specific attached data
	   		//    (the 'answer' and the optional comment relating to the form part)
	   		QuestionType questionType = formPart.getQuestionType();
			// Both stay null when the part has no question, and the setters below then clear any
			// earlier question or answer.
			ConceptDescriptor questionCodeType = null;
			ConceptDescriptor answerCode = null;
			if (questionType != null) {
				questionCodeType = questionType.getCodeType();
		   		Map<ConceptDescriptor, JToggleButton> answerChoices = docComponent.getAnswerChoices();
				// The first selected answer is taken. With no answer selected, answerCode stays
				// null.
				for (Map.Entry<ConceptDescriptor, JToggleButton> entry : answerChoices.entrySet()) {
		   			if (entry.getValue().isSelected()) {
		   				answerCode = entry.getKey();
		   				break;
		   			}
		   		}
			}
			// A component without a comment field stores null, not an empty string.
			String comment = docComponent.getComment() == null ? null : docComponent.getComment().getText();

			// Now, attach this suited dataModel (if not existing yet, then create it)
			// to the current 'measureDataModel' 
	   		if (formPart instanceof AnatomicEntity) {
	   			// Create physical-entity-related dataModels
		   		Map<ConceptDescriptor, JToggleButton> toggleButtonMap = docComponent.getAllowedTermChoices();
		   		// The same question, answer and comment are applied to every selected term of this
		   		// part.
		   		for (Map.Entry<ConceptDescriptor, JToggleButton> buttonMapEntry : toggleButtonMap.entrySet()) {
		   			// A fresh descriptor is built from the key's fields so the lookup matches
		   			// stored type codes by value, assuming ConceptDescriptor defines equality on
		   			// these fields.
		   			ConceptDescriptor buttonValueCD = new ConceptDescriptor(buttonMapEntry.getKey().getUri(),
		   					                                                buttonMapEntry.getKey().getCodeMeaning(),
		   					                                                buttonMapEntry.getKey().getCodeValue(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeDesignator(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeVersion());
		   			// Looked up before the selection check so the unselected branch can remove an
		   			// existing entity.
		   			docPartDataModel = physicalEntityModelMap.get(buttonValueCD);
		   			if (buttonMapEntry.getValue().isSelected()) {		
	   		   			if (docPartDataModel == null) {
			   				// Create the dataModel instance of related subclass
	   			   			docPartDataModel = new ImagingPhysicalEntityModel(buttonMapEntry.getKey(), null, null, null);
			   				// Attach the newly created instance to the main dataModel
			   				physicalEntities.add((ImagingPhysicalEntityModel) docPartDataModel);
			   				// Map the newly created instance
		   					physicalEntityModelMap.put(docPartDataModel.getTypeCode(), (ImagingPhysicalEntityModel)docPartDataModel);
	   			   		}	   		 	
			   			// Update the current DataModel w/ the attached question-related data if some
			   			docPartDataModel.setQuestionTypeCode(questionCodeType);
			   			docPartDataModel.setAnswerCode(answerCode);
			   			docPartDataModel.setComment(comment);
			   			
				   		// Now, process eventual 1st-level Characteristics
				   		//    (specific question/answer question-related data)
				   		List<ImagingPhysicalEntityCharacteristicModel> physicalEntityCharacteristics = ((ImagingPhysicalEntityModel) docPartDataModel).getImagingPhysicalEntityCharacteristicModels();
			   			Map<ConceptDescriptor, ImagingPhysicalEntityCharacteristicModel> physicalEntityCharacteristicModelMap =  
			   																new HashMap<ConceptDescriptor, ImagingPhysicalEntityCharacteristicModel>();
					   	for (ImagingPhysicalEntityCharacteristicModel physicalEntityCharacteristicModel : physicalEntityCharacteristics) {
					   		physicalEntityCharacteristicModelMap.put(physicalEntityCharacteristicModel.getTypeCode(), physicalEntityCharacteristicModel);
					   	}
					   	// Finally, parse each characteristic-related AnnotationDocComponent in current GUI content
					   	// in order to create or update its related datamodel(s) (if applicable)
				   		List<AnnotationDocComponent> characteristics = docComponent.getCharacteristics();
				   		if (characteristics != null) {
				        	for (AnnotationDocComponent characteristic : characteristics) {
				        		// Only anatomic characteristics are passed; the observation slots
				        		// are null, so observation characteristics under this part are
				        		// skipped.
				        		updateDocPartCharacteristicDataModel(characteristic, physicalEntityCharacteristics, physicalEntityCharacteristicModelMap, null, null);
				        	}
				   		}		   										
		   			}
		   			else {
		   				// Dataset partModel must removed from its 'whole' list
	   					physicalEntities.remove(docPartDataModel);
	   					// The map is keyed by type code, but the model object is passed here. The
	   					// map entry is not dropped.
	   					physicalEntityModelMap.remove(docPartDataModel);
		   			}
		   		}
	   		}
	   		else if (formPart instanceof ImagingObservation) {
	   			// Create observation-entity-related dataModels
		   		Map<ConceptDescriptor, JToggleButton> toggleButtonMap = docComponent.getAllowedTermChoices();
		   		for (Map.Entry<ConceptDescriptor, JToggleButton> buttonMapEntry : toggleButtonMap.entrySet()) {
		   			ConceptDescriptor buttonValueCD = new ConceptDescriptor(buttonMapEntry.getKey().getUri(),
		   					                                                buttonMapEntry.getKey().getCodeMeaning(),
		   					                                                buttonMapEntry.getKey().getCodeValue(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeDesignator(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeVersion());
		   			docPartDataModel = observationEntityModelMap.get(buttonValueCD);
		   			if (buttonMapEntry.getValue().isSelected()) {
	   		   			if (docPartDataModel == null) {
			   				// Create the dataModel instance of related subclass
	   			   			docPartDataModel = new ImagingObservationEntityModel(buttonMapEntry.getKey(), null, null, null);
			   				// Attach the newly created instance to the main dataModel
			   				observationEntities.add((ImagingObservationEntityModel) docPartDataModel);
			   				// Map the newly created instance
		   					observationEntityModelMap.put(docPartDataModel.getTypeCode(), (ImagingObservationEntityModel)docPartDataModel);	
	   			   		}	   		
			   			// Update the current DataModel w/ the attached question-related data if some
			   			docPartDataModel.setQuestionTypeCode(questionCodeType);
			   			docPartDataModel.setAnswerCode(answerCode);
			   			docPartDataModel.setComment(comment);

			   			// Now, process eventual 1st-level Characteristics
				   		//    (specific question/answer question-related data)
				   		List<ImagingObservationCharacteristicModel> observationCharacteristics = ((ImagingObservationEntityModel) docPartDataModel).getImagingObservationCharacteristicModels();
			   			Map<ConceptDescriptor, ImagingObservationCharacteristicModel> observationCharacteristicModelMap =  
			   																new HashMap<ConceptDescriptor, ImagingObservationCharacteristicModel>();
					   	for (ImagingObservationCharacteristicModel observationCharacteristicModel : observationCharacteristics) {
					   		observationCharacteristicModelMap.put(observationCharacteristicModel.getTypeCode(), observationCharacteristicModel);
					   	}
					   	// Finally, parse each characteristic-related AnnotationDocComponent in current GUI content
					   	// in order to create or update its related datamodel(s) (if applicable)
				   		List<AnnotationDocComponent> characteristics = docComponent.getCharacteristics();
				   		if (characteristics != null) {
				        	for (AnnotationDocComponent characteristic : characteristics) {
				        		// Only observation characteristics are passed; anatomic
				        		// characteristics under this part are skipped.
				        		updateDocPartCharacteristicDataModel(characteristic, null, null, observationCharacteristics, observationCharacteristicModelMap);
				        	}
				   		}		   											
		   			}	
	   				else {
		   				// Dataset partModel must removed from its 'whole' list
		   				observationEntities.remove(docPartDataModel);
		   				observationEntityModelMap.remove(docPartDataModel);
		   			}
		   		}	   				   		
	   		}
	   		else if (formPart instanceof Inference) {
	   			// Create inference-entity-related dataModels
		   		Map<ConceptDescriptor, JToggleButton> toggleButtonMap = docComponent.getAllowedTermChoices();
		   		// Inference parts carry no characteristics, so only question, answer and comment
		   		// are stored.
		   		for (Map.Entry<ConceptDescriptor, JToggleButton> buttonMapEntry : toggleButtonMap.entrySet()) {
		   			ConceptDescriptor buttonValueCD = new ConceptDescriptor(buttonMapEntry.getKey().getUri(),
		   					                                                buttonMapEntry.getKey().getCodeMeaning(),
		   					                                                buttonMapEntry.getKey().getCodeValue(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeDesignator(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeVersion());
		   			docPartDataModel = inferenceEntityModelMap.get(buttonValueCD);
		   			if (buttonMapEntry.getValue().isSelected()) {		
	   		   			if (docPartDataModel == null) {
			   				// Create the dataModel instance of related subclass
	   			   			docPartDataModel = new InferenceEntityModel(buttonMapEntry.getKey(), null, null, null);
			   				// Attach the newly created instance to the main dataModel
			   				inferenceEntities.add((InferenceEntityModel) docPartDataModel);
			   				// Map the newly created instance
		   					inferenceEntityModelMap.put(docPartDataModel.getTypeCode(), (InferenceEntityModel)docPartDataModel);	
	   			   		}	   		
			   			// Update the current DataModel w/ the attached question-related data if some
			   			docPartDataModel.setQuestionTypeCode(questionCodeType);
			   			docPartDataModel.setAnswerCode(answerCode);
			   			docPartDataModel.setComment(comment);				   			
		   			}
		   			else {
		   				// Dataset partModel must removed from its 'whole' list
		   				inferenceEntities.remove(docPartDataModel);
		   				inferenceEntityModelMap.remove(docPartDataModel);
		   			}
		   		}		   				   		
	   		}
	}
	
	// Updating a Characteristic DataModel from the specified AnnotationDocComponent
	private void updateDocPartCharacteristicDataModel(AnnotationDocComponent characteristic, 
													  List<ImagingPhysicalEntityCharacteristicModel> physicalEntityCharacteristics,
													  Map<ConceptDescriptor, ImagingPhysicalEntityCharacteristicModel> physicalEntityCharacteristicModelMap,
													  List<ImagingObservationCharacteristicModel> observationEntityCharacteristics,
													  Map<ConceptDescriptor, ImagingObservationCharacteristicModel> observationEntityCharacteristicsModelMap) {
																																				
			// Retrieve the FormPart sub-class instance attached to current characteristic docComponent
	   		Component formPart = characteristic.getFormPart();
	
	   		// Create the best suited subclass of DataModel for the current Characteristic FormPart's sub-class instance
	   		// (we have a dedicated dataModel subclass for each possible FormPart subclass)
			DocPartDataModel docPartDataModel = null;
	
			// First, process the question-answer specific attached data
	   		//    (the 'answer' and the optional comment relating to the form part)
	   		QuestionType questionType = formPart.getQuestionType();
			ConceptDescriptor questionCodeType = null;
			ConceptDescriptor answerCode = null;
			if (questionType != null) {
				questionCodeType = questionType.getCodeType();
		   		Map<ConceptDescriptor, JToggleButton> answerChoices = characteristic.getAnswerChoices();
				for (Map.Entry<ConceptDescriptor, JToggleButton> entry : answerChoices.entrySet()) {
		   			if (entry.getValue().isSelected()) {
		   				answerCode = entry.getKey();
		   				break;
		   			}
		   		}
			}
			// Same rule as for entities: a missing comment component gives null.
			String comment = characteristic.getComment() == null ? null : characteristic.getComment().getText();
			
			// Now, attach this suited dataModel (if not existing yet, then create it)
			// to the current 'measureDataModel'
	   		if (formPart instanceof AnatomicEntityCharacteristic &&
	   			physicalEntityCharacteristics != null &&
	   			physicalEntityCharacteristicModelMap != null) {
	   			// Create physical-entity-characteristic-related dataModels
		   		Map<ConceptDescriptor, JToggleButton> toggleButtonMap = characteristic.getAllowedTermChoices();
		   		for (Map.Entry<ConceptDescriptor, JToggleButton> buttonMapEntry : toggleButtonMap.entrySet()) {
		   			ConceptDescriptor buttonValueCD = new ConceptDescriptor(buttonMapEntry.getKey().getUri(),
		   					                                                buttonMapEntry.getKey().getCodeMeaning(),
		   					                                                buttonMapEntry.getKey().getCodeValue(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeDesignator(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeVersion());
		   			// Matching is by value against type codes, as for top-level entities.
		   			docPartDataModel = physicalEntityCharacteristicModelMap.get(buttonValueCD);
		   			if (buttonMapEntry.getValue().isSelected()) {
	   		   			if (docPartDataModel == null) {
			   				// Create the dataModel instance of related subclass
	   			   			docPartDataModel = new ImagingPhysicalEntityCharacteristicModel(buttonMapEntry.getKey(), null, null, null);
			   				// Attach the newly created instance to the main dataModel
			   				physicalEntityCharacteristics.add((ImagingPhysicalEntityCharacteristicModel) docPartDataModel);
			   				// Map the newly created instance
		   					physicalEntityCharacteristicModelMap.put(docPartDataModel.getTypeCode(), (ImagingPhysicalEntityCharacteristicModel)docPartDataModel);
	   			   		}	   		
			   			// Update the current DataModel w/ the attached question-related data if some
			   			docPartDataModel.setQuestionTypeCode(questionCodeType);
			   			docPartDataModel.setAnswerCode(answerCode);
			   			docPartDataModel.setComment(comment);				   			
		   			}
		   			else {
		   				// Dataset partModel must removed from its 'whole' list
	   					physicalEntityCharacteristics.remove(docPartDataModel);
	   					// As above, the map is keyed by type code, so passing the model object
	   					// does not remove the entry.
	   					physicalEntityCharacteristicModelMap.remove(docPartDataModel);
		   			}
		   		}		   			
	   		}
	   		else if (formPart instanceof ImagingObservationCharacteristic &&
	   				 observationEntityCharacteristics != null &&
	   				 observationEntityCharacteristicsModelMap != null) {
	   			// Create observation-entity-characteristic-related dataModels
		   		Map<ConceptDescriptor, JToggleButton> toggleButtonMap = characteristic.getAllowedTermChoices();
		   		for (Map.Entry<ConceptDescriptor, JToggleButton> buttonMapEntry : toggleButtonMap.entrySet()) {
		   			ConceptDescriptor buttonValueCD = new ConceptDescriptor(buttonMapEntry.getKey().getUri(),
		   					                                                buttonMapEntry.getKey().getCodeMeaning(),
		   					                                                buttonMapEntry.getKey().getCodeValue(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeDesignator(),
		   					                                                buttonMapEntry.getKey().getCodingSchemeVersion());
		   			docPartDataModel = observationEntityCharacteristicsModelMap.get(buttonValueCD);
		   			if (buttonMapEntry.getValue().isSelected()) {
	   		   			if (docPartDataModel == null) {
			   				// Create the dataModel instance of related subclass
	   			   			docPartDataModel = new ImagingObservationCharacteristicModel(buttonMapEntry.getKey(), null, null, null);
			   				// Attach the newly created instance to the main dataModel
			   				observationEntityCharacteristics.add((ImagingObservationCharacteristicModel) docPartDataModel);
			   				// Map the newly created instance
		   					observationEntityCharacteristicsModelMap.put(docPartDataModel.getTypeCode(), (ImagingObservationCharacteristicModel)docPartDataModel);
	   			   		}
			   			// Update the current DataModel w/ the attached question-related data if some
			   			docPartDataModel.setQuestionTypeCode(questionCodeType);
			   			docPartDataModel.setAnswerCode(answerCode);
			   			docPartDataModel.setComment(comment);
		   			}
		   			else {
		   				// Dataset partModel must removed from its 'whole' list
		   				observationEntityCharacteristics.remove(docPartDataModel);
		   				// As above, the map entry keyed by type code stays in place.
		   				observationEntityCharacteristicsModelMap.remove(docPartDataModel);		   			
		   			}
		   		}	   		
	   		}
	}

}
