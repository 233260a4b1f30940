/*
 * Holds process-wide static switches for MPR debugging (slice timing display, window timing
 * display, axis information display and MIP calibration mode) together with the last recorded
 * rendering time. Other code sets and reads these through the static accessors. Every flag starts
 * as false.
 */
package telvetro.om.image.mpr.workspaces;

public class MprDebug {
	static final boolean DEFAULT_DISPLAY_SLICE_TIMING = false;

	static final boolean DEFAULT_DISPLAY_WINDOW_TIMING = false;
	
	static final boolean DEFAULT_MIP_CALIBRATION_MODE = false;

	static final boolean DEFAULT_DISPLAY_AXIS_INFO = false;
	
	public static boolean isMipCalibrationModeActive() {
		return mipCalibrationMode;
	}

	public static void setMipCalibrationMode(boolean mipCalibrationMode) {
		MprDebug.mipCalibrationMode = mipCalibrationMode;
	}

	static boolean displayMprSliceTiming = DEFAULT_DISPLAY_SLICE_TIMING;

	static boolean displayMprWindowTiming = DEFAULT_DISPLAY_WINDOW_TIMING;
	
	static boolean mipCalibrationMode = DEFAULT_MIP_CALIBRATION_MODE;

	static boolean displayAxisInfo = DEFAULT_DISPLAY_AXIS_INFO;

	/**
	 * Only static members are used, so instances cannot be created.
	 */
	private MprDebug() {
		super();
	}

	/**
	 * Holds -1 until a rendering time is recorded.
	 */
	static long lastRenderingTime = -1;
	
	public static long getLastRenderingTime() {
		return lastRenderingTime;
	}

	public static void setLastRenderingTime(long lastRenderingTime) {
		MprDebug.lastRenderingTime = lastRenderingTime;
	}

	public static void setDisplayMprSliceTiming(boolean displayMprSliceTiming) {
		MprDebug.displayMprSliceTiming = displayMprSliceTiming;
	}

	public static boolean isDisplayMprWindowTiming() {
		return displayMprWindowTiming;
	}

	public static void setDisplayMprWindowTiming(boolean displayMprWindowTiming) {
		MprDebug.displayMprWindowTiming = displayMprWindowTiming;
	}

	public static boolean isDisplayMprSliceTiming() {
		return displayMprSliceTiming;
	}

	public static void setDisplayAxisInfo(boolean displayAxisInfo) {
		MprDebug.displayAxisInfo = displayAxisInfo;
	}

	public static boolean isDisplayAxisInfo() {
		return displayAxisInfo;
	}

}
