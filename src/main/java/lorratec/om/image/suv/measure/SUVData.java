package lorratec.om.image.suv.measure;

/**
 * Class gathering the data of a Volume of Interest concerning the standard
 * uptake value
 */
public class SUVData {
	
	/**
	 * maximum voxel value inside the VOI
	 */
	private double max = 0;
	
	/**
	 * the average value of the voxels that are above 90% of max
	 */
	private double max9 = 0;

	/**
	 * the average value of all values inside the VOI
	 */
	private double average = 0;
	
	/**
	 * The volume of the VOI in cubic cm.
	 */
	private double volume = 0;

	/**
	 * Radius of the sphere VOI in mm
	 */
	private double radiusSizeMM = 0;
	
	/**
	 * state of the lesion update
	 */
	private boolean isCorrectlyInitialized = false;
	
	/**
	 * @return the max
	 */
	public double getMax() {
		return max;
	}

	/**
	 * @param max the max to set
	 */
	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * @return the max9
	 */
	public double getMax9() {
		return max9;
	}

	/**
	 * @param max9 the max9 to set
	 */
	public void setMax9(double max9) {
		this.max9 = max9;
	}

	/**
	 * @return the average
	 */
	public double getAverage() {
		return average;
	}

	/**
	 * @param mean the average to set
	 */
	public void setAverage(double mean) {
		this.average = mean;
	}

	public double getVolume() {
		return volume;
	}

	public double getSphereRadiusMM() {
		return radiusSizeMM;
	}

	public void setSphereRadiusMM(double size) {
		this.radiusSizeMM = size;
		// sphere volume 4/3 * PI * r^3 with the radius converted to cm
		this.volume = (float) (4.1887902047863905D * Math.pow((size/10), 3.0D));
	}
	
	/**
	 * @return the isCorrectlyInitialized
	 */
	public boolean isCorrectlyInitialized() {
		return isCorrectlyInitialized;
	}

	/**
	 * @param init the isCorrectlyInitialized to set
	 */
	public void setCorrectlyInitialized(boolean init) {
		this.isCorrectlyInitialized = init;
	}
}
