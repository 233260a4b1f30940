/*
 * Parameters for a volume-with-mask object: a reference BasicObjectPoint plus object references of
 * the nested VolumeObjectReferences type, which remembers the first axes set. The constructor
 * installs a VolumeObjectReferences, and setObjectReferences copies any non-null input into a new
 * one. generateNewComplexObject builds a bare ComplexObjectVolumeWithMask bound to these params.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.PatientAxes;

public class ComplexObjectVolumeWithMaskParams
extends ComplexObjectParams{

	
	private static final long serialVersionUID = -5442631383474903690L;
	 
	private BasicObjectPoint referencePoint; //Basic Point that provide position of volume with mask.


	
	/**
	 * References whose check always passes in multislice use. originalPatientAxes holds the first
	 * non-null axes given to setAxes and is carried over by copies.
	 */
	public static class VolumeObjectReferences 
	extends ObjectReferences{


		private static final long serialVersionUID = 1837511126612412770L;

		private PatientAxes originalPatientAxes = null;



		public VolumeObjectReferences() {
			super();
		}

		public VolumeObjectReferences(dicomImage di) {
			super(di);
		}
		
		@Override
		public boolean areReferencesOK(ImageSlice imageSlice){
			return areAxesOK(imageSlice, true);
		}


		/**
		 * With multislice true the result is true without any check. Otherwise the original axes
		 * must exist and match the axes built from the slice's displayed image within that slice's
		 * tolerance.
		 */
		public boolean areAxesOK(ImageSlice imageSlice, boolean multislice){
			boolean axesOk = true;
			if (!multislice) {
				PatientAxes thisAxes = originalPatientAxes;
				PatientAxes sliceAxes = buildImageAxes(imageSlice.getCurrentDisplayedImage().getDicomImage());
				float toleration = getTolerationForAxes(imageSlice);
				axesOk =  sliceAxes != null && thisAxes != null && equalsAxes( thisAxes, sliceAxes, toleration);
			}
			//Always true for multislice references.
			return axesOk;
		}



		private void setOriginalPatientAxes(PatientAxes originalPatientAxes) {
			this.originalPatientAxes = originalPatientAxes;
		}

		public PatientAxes getOriginalPatientAxes() {
			return originalPatientAxes;
		}
		
		/**
		 * The first non-null axes become the original; later calls update only the parent's axes.
		 */
		@Override
		public void setAxes(PatientAxes axes) {
			super.setAxes(axes);
			if (originalPatientAxes == null){
				setOriginalPatientAxes(axes);
			}
		}

		
		@Override
		public ObjectReferences copy (){
			ObjectReferences copy = new VolumeObjectReferences();
			copyTo(copy);
			return copy;
		}
		
		/**
		 * copy() creates a VolumeObjectReferences and relies on this method to carry the original
		 * axes; targets of other types get only the parent's fields.
		 */
		@Override
		public void  copyTo(ObjectReferences copy){
			super.copyTo(copy);
			if (copy instanceof VolumeObjectReferences){
				((VolumeObjectReferences)copy).setOriginalPatientAxes(getOriginalPatientAxes());
			}
		}
	}
	
	
	
	public ComplexObjectVolumeWithMaskParams() {
		super();
		objectReferences = new VolumeObjectReferences();
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

	
	@Override
	public ComplexObjectParams createNewComplexObjectParams(){
		return new ComplexObjectVolumeWithMaskParams();
	}
	
	@Override
	public ComplexObject generateNewComplexObject (){
		ComplexObjectVolumeWithMask complexObject =new ComplexObjectVolumeWithMask ();
		complexObject.setParams(this);
		return complexObject;
	}
	

	@Override
	protected ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return ComplexObjectParamsFactory.ComplexObjectParamsType.VOLUME;
	}
	
	/**
	 * params must be a ComplexObjectVolumeWithMaskParams; the same BasicObjectPoint instance ends
	 * up shared by both objects.
	 */
	@Override
	public void copySubParams(ComplexObjectParams params) {
		setReferencePoint(((ComplexObjectVolumeWithMaskParams)params).getReferencePoint());
	}

	public BasicObjectPoint getReferencePoint() {
		return referencePoint;
	}

	
	 
	public void setReferencePoint(BasicObjectPoint referencePoint) {
		this.referencePoint = referencePoint;
	}
	
	

	/**
	 * Copies into a fresh VolumeObjectReferences, so a plain ObjectReferences is upgraded and the
	 * caller's instance is not shared; null clears the references.
	 */
	public void setObjectReferences(ObjectReferences objectReferences){
		if (objectReferences != null){
			this.objectReferences = new VolumeObjectReferences();
			objectReferences.copyTo(this.objectReferences);
		}else{
			this.objectReferences = objectReferences;
		}

	}
	
}
