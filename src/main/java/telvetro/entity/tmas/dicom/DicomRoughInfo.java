/*
 * Adds per-image DICOM attributes to the base rough info and gives every instance one shared sort
 * chain. Each attribute is nullable and has an isXDefined check. The numeric getters fall back to
 * a default when unset.
 */
package telvetro.entity.tmas.dicom;

import java.io.Serializable;
import java.util.List;

import lorratec.entity.tmas.RoughInfo;
import lorratec.util.DicomUtilities;

public class DicomRoughInfo extends RoughInfo implements DicomUtilities.DicomSortElementProvider {
	
	static final long serialVersionUID = -9120859917788561408L;
	
	public static final int DEFAULT_INSTANCE_NUMBER = 0;

	/**
	 * Shared by all instances: the default rough-info sort runs first, then the DICOM ordering
	 * from DicomUtilities.
	 */
	private static RoughInfo.RoughInfoSortMethod dicomSortMethod = new RoughInfoDicomSortMethod(new DefaultRoughInfoSortMethod());

	private Float sliceLocation;
	private float[] imagePosition;
	private float[] imageOrientation;
	private String seriesInstanceUID;
	private Integer instanceNumber;
	
	public DicomRoughInfo() {
		// Replaces the inherited sortMethod with the shared DICOM chain.
		super(CreateADocument.class);
		
		sortMethod = dicomSortMethod;
	}

	public static class RoughInfoDicomSortMethod implements RoughInfo.RoughInfoSortMethod, Serializable {
	
		private final RoughInfo.RoughInfoSortMethod nextMethod;

		public RoughInfoDicomSortMethod(final RoughInfo.RoughInfoSortMethod nextMethod) {
			
			this.nextMethod = nextMethod;
		}
		
		public List sort(final List roughInfos) {
			
			// The DICOM sort receives the list returned here, not the caller's input.
			final List list = nextMethod.sort(roughInfos);
			return DicomUtilities.sortDicomImageInformation(list);
		}
	}


	
	public float getSliceLocation() 
	{
		 // Reads 0.0f when unset, so isSliceLocationDefined is needed to tell that apart from a
		 // real zero.
		 return sliceLocation != null ? sliceLocation.floatValue() : 0.0f;
	}
	
	public boolean isSliceLocationDefined() 
	{
		 return sliceLocation != null;
	}



	public void setSliceLocation(final Float sliceLocation) {

		this.sliceLocation = sliceLocation;
	}
	
	public float[] getImagePosition() {

		// The stored array itself is returned, so changes made by a caller show up in this object.
		return imagePosition;
	}

	public boolean isImagePositionDefined() {
		
		return imagePosition != null;
	}
	

	public void setImagePosition(final float[] imagePosition) {

		this.imagePosition = imagePosition;
	}
	
	public float[] getImageOrientation() {
		
		return imageOrientation;
	}
	
	public boolean isImageOrientationDefined() {
		
		return imageOrientation != null;
	}
	public void setImageOrientation(final float[] imageOrientation) {
		
		this.imageOrientation = imageOrientation;
	}
	
	public void setSeriesInstanceUID(final String seriesInstanceUID) {
		
		this.seriesInstanceUID = seriesInstanceUID;
	}
	
	public String getSeriesInstanceUID() {
		
		return seriesInstanceUID;
	}	
	
	public int getInstanceNumber() {
		
		// Unset reads as 0, which cannot be told from a real 0 without isInstanceNumberDefined.
		return instanceNumber != null ? instanceNumber.intValue() : DEFAULT_INSTANCE_NUMBER;
	}	

	public boolean isInstanceNumberDefined() {
		
		return instanceNumber != null;
	}

	public void setInstanceNumber(final Integer instanceNumber) {

		this.instanceNumber = instanceNumber;
	}

}
