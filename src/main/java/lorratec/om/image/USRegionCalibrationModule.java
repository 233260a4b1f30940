/*
 * Holds one ultrasound region calibration entry: region format and data type, pixel bounds,
 * reference pixel, physical units and deltas. Setters for the coded fields take the DICOM integer
 * and store the matching enum constant, or null when no constant has that code. The constructor
 * registers the module with its PatientAxesCache, and getPatientAxes reads the axes back from that
 * cache. isSpatialPlane and isPixelSpacingDefined use the unit and delta fields to tell whether
 * the pixel deltas can be used for position.
 */
package lorratec.om.image;

import java.awt.Rectangle;

import lorratec.om.image.dicomImage.PatientAxesCache;
import lorratec.om.image.layer.ComplexObject.Region;
import lorratec.util.geometry.PatientAxes;

public class USRegionCalibrationModule {
	
	/**
	 * Dicom Region Spatial Format values
	 */
	public enum RegionSpatialFormat {
		/**
		 * Codes run from 0 to 5 and match the enum order.
		 */
		NA(0, "N/A"),
		TWO_DIM(1, "2D"),
		M_MODE(2, "M mode"),
		SPECTRAL(3, "Spectral"),
		WAVE(4, "Wave"),
		GRAPHICS(5, "Graphics");
		
		private int dicomValue;
		private String displayValue;
		
		private RegionSpatialFormat(int dicomValue, String displayValue) {
			this.dicomValue = dicomValue;
			this.displayValue = displayValue;
		}
		
		public int getDicomValue() {
			return dicomValue;
		}
		
		public String getDisplayValue() {
			return displayValue;
		}
		
		/**
		 * Linear scan over values(). A code with no constant, such as 9, returns null.
		 */
		public static RegionSpatialFormat getFromDicomValue(int dicomValue) {
			for (RegionSpatialFormat item : RegionSpatialFormat.values()) {
				if (item.getDicomValue() == dicomValue)
					return item; 
			}
			return null;
		}
	}
	
	/**
	 * Dicom Region Data Type values
	 */	
	public enum RegionDataType {
		NA(0, "N/A"),
		TISSUE(1, "Tissue"),
		COLOR_FLOW(2, "Color Flow"),
		PW_SPECTRAL_DOPPLER(3, "PW Spectral Doppler"),
		CW_SPECTRAL_DOPPLER(4, "CW spectral Doppler"),
		GRAPHICS(5, "Graphics");
		
		private int dicomValue;
		private String displayValue;
		
		private RegionDataType(int dicomValue, String displayValue) {
			this.dicomValue = dicomValue;
			this.displayValue = displayValue;
		}
		
		public int getDicomValue() {
			return dicomValue;
		}
		
		public String getDisplayValue() {
			return displayValue;
		}
		
		/**
		 * Linear scan over values(). Unknown codes return null, just as for the spatial format.
		 */
		public static RegionDataType getFromDicomValue(int dicomValue) {
			for (RegionDataType item : RegionDataType.values()) {
				if (item.getDicomValue() == dicomValue)
					return item; 
			}
			return null;
		}
	}	
	
	/**
	 * Dicom Physical Units Direction values
	 */	
	public enum PhysicalUnitDirection{
		/**
		 * Codes run from 0 to 12, and only CM on both axes makes a spatial plane.
		 */
		NA(0, "N/A"),
		PERCENT(1, "%"),
		DB(2, "dB"),
		CM(3, "cm"),
		SEC(4, "s"),
		HERTZ(5, "hertz"),
		DB_PER_SEC(6, "dB/s"),
		CM_PER_SEC(7, "cm/s"),
		CM2(8, "cm²"),
		CM2_PER_SEC(9, "cm²/s"),
		CM3(10, "cm³"),
		CM3_PER_SEC(11, "cm³/s"),
		DEGREES(12, "deg");
		
		private int dicomValue;
		private String displayValue;
		
		private PhysicalUnitDirection(int dicomValue, String displayValue) {
			this.dicomValue = dicomValue;
			this.displayValue = displayValue;
		}
		
		public int getDicomValue() {
			return dicomValue;
		}
		
		public String getDisplayValue() {
			return displayValue;
		}
		
		/**
		 * Returns null for codes outside 0 to 12, so a unit getter can return null.
		 */
		public static PhysicalUnitDirection getFromDicomValue(int dicomValue) {
			for (PhysicalUnitDirection item : PhysicalUnitDirection.values()) {
				if (item.getDicomValue() == dicomValue)
					return item; 
			}
			return null;
		}
	}

	/**
	 * index of multi calibration module (first one is 0, second one is 1, ...)
	 */
	private int index;
	
	/**
	 * Region Spatial Format
	 * @see {@link RegionSpatialFormat}
	 */
	private RegionSpatialFormat regionFormat;
	
	
	/**
	 * Region Data Type
	 * @see {@link RegionDataType}
	 */
	private RegionDataType regionDataType;

	/**
	 * markup x0 Region Location Min X0
	 */
	private int regionLocationMinX0;
	
	/**
	 * markup y0 Region Location Min Y0
	 */
	private int regionLocationMinY0;
	
	/**
	 * markup x1 Region Location Max X1
	 */
	private int regionLocationMaxX1;

	/**
	 * markup y1 Region Location Max Y1 
	 */
	private int regionLocationMaxY1;

	/**
	 * Reference Pixel X0 
	 */
	private long referencePixelX0;

	/**
	 * Reference Pixel Y0
	 */
	private long referencePixelY0;

	/**
	 * Physical Units X Direction
	 * @see {@link PhysicalUnitDirection}
	 */
	private PhysicalUnitDirection physicalUnitXDirection;

	/**
	 * Physical Units Y Direction
	 * @see {@link PhysicalUnitDirection}
	 */
	private PhysicalUnitDirection physicalUnitYDirection;

	/**
	 * Physical Delta X
	 */
	private double physicalDeltaX;

	/**
	 * Physical Delta Y
	 */
	private double physicalDeltaY;

	/**
	 * If patientAxesCache is null, getPatientAxes returns null
	 */
	private PatientAxesCache patientAxesCache;
	
	public USRegionCalibrationModule(PatientAxesCache patientAxesCache){
		this.patientAxesCache = patientAxesCache;
		// The cache is dereferenced here, so this constructor needs a non-null cache.
		patientAxesCache.setUSRegionCalibrationModule(this);
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public RegionSpatialFormat getRegionFormat() {
		return regionFormat;
	}

	public void setRegionFormat(int regionFormat) {
		// An unknown code stores null, which replaces any earlier value.
		this.regionFormat = RegionSpatialFormat.getFromDicomValue(regionFormat);
	}

	public RegionDataType getRegionDataType() {
		return regionDataType;
	}
	
	public void setRegionDataType(int regionDataType) {
		this.regionDataType = RegionDataType.getFromDicomValue(regionDataType);
	}
	
	public int getRegionLocationMinX0() {
		return regionLocationMinX0;
	}

	public void setRegionLocationMinX0(int regionLocationMinX0) {
		this.regionLocationMinX0 = regionLocationMinX0;
	}

	public int getRegionLocationMinY0() {
		return regionLocationMinY0;
	}

	public void setRegionLocationMinY0(int regionLocationMinY0) {
		this.regionLocationMinY0 = regionLocationMinY0;
	}

	public int getRegionLocationMaxX1() {
		return regionLocationMaxX1;
	}

	public void setRegionLocationMaxX1(int regionLocationMaxX1) {
		this.regionLocationMaxX1 = regionLocationMaxX1;
	}

	public int getRegionLocationMaxY1() {
		return regionLocationMaxY1;
	}

	public void setRegionLocationMaxY1(int regionLocationMaxY1) {
		this.regionLocationMaxY1 = regionLocationMaxY1;
	}

	public Rectangle getRegionLocationAsRectangle() {
		// Width and height are max minus min: x0 = 10 and x1 = 110 give width 100, so the
		// rectangle spans 10 to 109 and leaves x1 out.
		return new Rectangle(getRegionLocationMinX0(),
				getRegionLocationMinY0(),
				getRegionLocationMaxX1() - getRegionLocationMinX0(),
				getRegionLocationMaxY1() - getRegionLocationMinY0());
	}
	/**
	 * return the region location (x0,y0,x1,y1) from the pixels informations.
	 * @return Region containing the values xmin,ymin,xmax,ymax.
	 */
	public Region getRegion() {
		// Unlike the Rectangle form, the Region keeps the max coordinates as stored, with no
		// subtraction.
		Region region = new Region();
		region.xmin = getRegionLocationMinX0();
		region.ymin = getRegionLocationMinY0();
		region.xmax = getRegionLocationMaxX1();
		region.ymax = getRegionLocationMaxY1();
		return region;
	}
	
	public long getReferencePixelX0() {
		return referencePixelX0;
	}

	public void setReferencePixelX0(long referencePixelX0) {
		this.referencePixelX0 = referencePixelX0;
	}

	public long getReferencePixelY0() {
		return referencePixelY0;
	}

	public void setReferencePixelY0(long referencePixelY0) {
		this.referencePixelY0 = referencePixelY0;
	}

	public PhysicalUnitDirection getPhysicalUnitXDirection() {
		return physicalUnitXDirection;
	}

	public void setPhysicalUnitXDirection(int physicalUnitXDirection) {
		this.physicalUnitXDirection = PhysicalUnitDirection.getFromDicomValue(physicalUnitXDirection);
	}

	public PhysicalUnitDirection getPhysicalUnitYDirection() {
		return physicalUnitYDirection;
	}

	public void setPhysicalUnitYDirection(int physicalUnitYDirection) {
		this.physicalUnitYDirection = PhysicalUnitDirection.getFromDicomValue(physicalUnitYDirection);
	}

	public double getPhysicalDeltaX() {
		return physicalDeltaX;
	}

	public void setPhysicalDeltaX(double physicalDeltaX) {
		this.physicalDeltaX = physicalDeltaX;
	}

	public double getPhysicalDeltaY() {
		return physicalDeltaY;
	}

	public void setPhysicalDeltaY(double physicalDeltaY) {
		this.physicalDeltaY = physicalDeltaY;
	}

	public PatientAxes getPatientAxes() {
		
		// Returns null when no cache is held.
		return patientAxesCache != null? patientAxesCache.getPatientAxes(): null;
	}
	
	/**
	 * If the image get a spatial plan, it only refers to pixel spacing to get position.
	 * Else, all image position is static.
	 */
	public boolean isPixelSpacingDefined(){
		// On a spatial plane both deltas must be non-zero: units CM and CM with deltaX 0.01 and
		// deltaY 0 give false. Any other unit pair gives true.
		if (isSpatialPlane())
			return getPhysicalDeltaX() != 0 && getPhysicalDeltaY() != 0;
		else
			return true;
	}
	public boolean isSpatialPlane(){
		// Both axes must be CM. An x unit of CM with a y unit of SEC gives false, and a null unit
		// also gives false.
		return getPhysicalUnitXDirection() == PhysicalUnitDirection.CM && getPhysicalUnitYDirection() == PhysicalUnitDirection.CM;
	}
	
	public PatientAxesCache getPatientAxesCache() {
		return patientAxesCache;
	}

	@Override
	public String toString() {
		// Both unit fields share the same label, with the X unit first.
		return "RegionSpatialFormat:" + regionFormat +
			   ";RegionDataType:" + regionDataType + 
			   ";PhysicalUnitDirection:" + physicalUnitXDirection+ 
			   ";PhysicalUnitDirection:" + physicalUnitYDirection;
			   
	}
}
