/*
 * Pairs a spatial format and a data type with X and Y unit enums to describe one kind of
 * ultrasound region. The four values are set only in the constructor and only read afterwards.
 */
package lorratec.om.image;

import lorratec.om.image.USRegionCalibrationModule.PhysicalUnitDirection;
import lorratec.om.image.USRegionCalibrationModule.RegionDataType;
import lorratec.om.image.USRegionCalibrationModule.RegionSpatialFormat;

public class USSupportedRegion {

	private RegionSpatialFormat regionFormat;
	private RegionDataType regionDataType;
	private PhysicalUnitDirection physicalUnitXDirection;
	private PhysicalUnitDirection physicalUnitYDirection;

	public USSupportedRegion(RegionSpatialFormat regionFormat, 
								RegionDataType regionDataType, 
								PhysicalUnitDirection physicalUnitXDirection,
								PhysicalUnitDirection physicalUnitYDirection) {
		this.regionFormat = regionFormat;
		this.regionDataType = regionDataType;
		this.physicalUnitXDirection = physicalUnitXDirection;
		this.physicalUnitYDirection = physicalUnitYDirection;
	}

	public RegionSpatialFormat getRegionFormat() {
		return regionFormat;
	}

	public RegionDataType getRegionDataType() {
		return regionDataType;
	}

	public PhysicalUnitDirection getPhysicalUnitXDirection() {
		return physicalUnitXDirection;
	}

	public PhysicalUnitDirection getPhysicalUnitYDirection() {
		return physicalUnitYDirection;
	}

	@Override
	public String toString() {
		// Uses the same layout as USRegionCalibrationModule.toString, so equal field values
		// produce identical strings.
		return "RegionSpatialFormat:" + regionFormat +
			   ";RegionDataType:" + regionDataType + 
			   ";PhysicalUnitDirection:" + physicalUnitXDirection+ 
			   ";PhysicalUnitDirection:" + physicalUnitYDirection;
			   
	}
}
