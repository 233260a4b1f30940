/*
 * Holds the per-element rendering settings of a VRT colour lookup table: an on/off flag, shift,
 * scale, alpha, blend colour and blend factor, each starting at the defaults declared below.
 * Values can be set through the float setters or parsed from text by set(String). That method
 * splits a comma-separated list of name=value pairs and sends scale and shift to private String
 * overloads, which parse, check and store them. reset() puts every field back to its default, and
 * toString() prints scale, alpha and blend factor as percentages.
 */
package telvetro.om.image.mpr.vrt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;

import org.slf4j.Logger;

import telvetro.om.image.mpr.enums.MprLoggerSubCategory;

class VrtClutElementRenderingParameters {

	static final boolean DEFAULT_ACTIVE = true;
	static final float DEFAULT_SHIFT = 0;
	static final float DEFAULT_SCALE = 1;
	static final float DEFAULT_ALPHA = 1; // (opaque)
	static final float DEFAULT_BLEND_FACTOR= 0;
	/**
	 * A null colour means no blend colour is set, which toString prints as "<not set>".
	 */
	static final Color DEFAULT_BLEND_COLOR = null;
	
	/**
	 * Tags are compared after the parsed name is lower-cased, so they must stay lower case; this
	 * is what lets "SCALE=..." match.
	 */
	static final String SHIFT_PARAMETER_TAG = "shift";
	static final String SCALE_PARAMETER_TAG = "scale";

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR,MprLoggerSubCategory.VRT);

	boolean active = DEFAULT_ACTIVE;
	float vrtClutShift = DEFAULT_SHIFT;
	float vrtClutScale = DEFAULT_SCALE;
	float alpha = DEFAULT_ALPHA;
	Color blendColor = DEFAULT_BLEND_COLOR;
	float colorBlendFactor = DEFAULT_BLEND_FACTOR;

	/**
	 * Thrown by set(String) for a malformed pair or a value that fails to parse; the constructor
	 * that takes a cause accepts only a NumberFormatException.
	 */
	public static class VrtClutParametersParsingException extends Exception{

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 * 
		 * @param msg			the exception message
		 * @param ex			the cause of this exception
		 */
		public VrtClutParametersParsingException(String msg, NumberFormatException ex) {
			super(msg, ex);
		}

		/**
		 * Constructor
		 * 
		 * @param msg			the exception message
		 */
		public VrtClutParametersParsingException(String msg) {
			super(msg);
		}
	}

	float getVrtClutShift() {
		return vrtClutShift;
	}

	void setVrtClutShift(float vrtClutShift) {
		this.vrtClutShift = vrtClutShift;
	}

	float getVrtClutScale() {
		return vrtClutScale;
	}

	/**
	 * Takes a plain factor (1 means 100 %), unlike the text form, which takes a percentage and
	 * performs the check.
	 */
	void setVrtClutScale(float vrtClutScale) { // > 0
		this.vrtClutScale = vrtClutScale;
	}

	float getAlpha() {
		return alpha;
	}

	void setAlpha(float alpha) { // between 0 and 1
		this.alpha = alpha;
	}

	Color getBlendColor() {
		return blendColor;
	}

	void setBlendColor(Color blendColor) {
		this.blendColor = blendColor;
	}

	float getColorBlendFactor() {
		return colorBlendFactor;
	}

	void setColorBlendFactor(float colorBlendFactor) {
		this.colorBlendFactor = colorBlendFactor;
	}


	@Override
	public String toString() {
		return String.format("Scale: %3.0f %% Shift: %4.0f Alpha: %3.0f %% Color Blend: %3.0f %% (color: %s)", 
				vrtClutScale * 100, vrtClutShift, alpha * 100, colorBlendFactor * 100, blendColor != null ? blendColor : "<not set>" );
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Restores each field in place, so holders of this object see the defaults at once.
	 */
	public void reset() {
		setActive(true);
		setVrtClutScale(VrtClutElementRenderingParameters.DEFAULT_SCALE);
		setVrtClutShift(VrtClutElementRenderingParameters.DEFAULT_SHIFT);
		setBlendColor(VrtClutElementRenderingParameters.DEFAULT_BLEND_COLOR);
		setColorBlendFactor(VrtClutElementRenderingParameters.DEFAULT_BLEND_FACTOR);
		setAlpha(VrtClutElementRenderingParameters.DEFAULT_ALPHA);
	}

	/**
	 * Pairs are applied from left to right, so if a later pair throws, the earlier ones have
	 * already changed this object; for example "Scale=150,shift=-20" sets scale to 1.5 and shift
	 * to -20.
	 */
	public void set(String string) throws VrtClutParametersParsingException {
		String paramStrings[] = string.split(",");
		for(String param: paramStrings) {
			String strElts[] = param.split("=");
			// This check also catches a missing value ("scale=", because split drops trailing
			// empty strings), an extra '=' and an empty input string.
			if(strElts.length != 2) {
				throw new VrtClutParametersParsingException("Incorrect parameter format \"" + param + "\" (should be param=value[,param=value]*)");
			}
			// The name is not trimmed, so a space before or after it makes the name unknown, and
			// the pair is only logged.
			String name = strElts[0].toLowerCase();
			String value = strElts[1];
			switch(name) {
			case SCALE_PARAMETER_TAG:
				setVrtClutScale(value);
				break;
			case SHIFT_PARAMETER_TAG:
				setVrtClutShift(value);
				break;
			default:
				LOGGER.warn("Unknown VRT CLUT parameter '" + name + "' (will be ignored)");
			}
		}
	}

	/**
	 * Stores the parsed shift as it is, with no range check.
	 */
	private void setVrtClutShift(String value) throws VrtClutParametersParsingException {
		try {
			float shift = Float.parseFloat(value);
			vrtClutShift = shift;
		} catch(NumberFormatException ex) {
			throw new VrtClutParametersParsingException("Bad VRT clut shift '" + value +"' (should be a float)", ex);
		}
	}

	private void setVrtClutScale(String value) throws VrtClutParametersParsingException {
		try {
			float scale = Float.parseFloat(value);
			// Written as !(scale > 0) so that NaN is rejected along with zero and negative values;
			// the throw is caught just below and wrapped.
			if(!(scale > 0)) {
				throw new NumberFormatException("Scale < 0");
			}
			// The text form is a percentage: "scale=150" stores 1.5, which toString prints back as
			// 150 %.
			vrtClutScale = scale/100;
		} catch(NumberFormatException ex) {
			throw new VrtClutParametersParsingException("Bad VRT clut scale '" + value +"' (should be a float > 0)", ex);
		}
	}
}
