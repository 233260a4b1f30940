package telvetro.om.image.mpr.vrt;

import java.awt.Color;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.Info;
import lorratec.om.image.MipMethod;
import lorratec.util.Language;

public class VrtClut extends Info {
	//
	// rendering [MIP, ISOSURFACE, COMPOSITE]
	//
	static enum RENDERING {
		MIP, ISOSURFACE, COMPOSITE
	};

	static final RENDERING DEFAULT_RENDERING_TYPE = RENDERING.COMPOSITE;
	static final boolean DEFAULT_SHADING_VALUE = true;
	static final float DEFAULT_AMBIENT_LIGHT = (float) 0.1;
	static final float DEFAULT_DIFFUSE_LIGHT = (float) 0.9;
	static final float DEFAULT_SPECULAR_LIGHT = (float) 0.2;
	static final float DEFAULT_SPECULAR_POWER_FACTOR = (float) 10.0;
	static final MipMethod DEFAULT_MIP_METHOD = MipMethod.MIP_MAXIMUM;
	static final boolean DEFAULT_DISABLE_GRADIENT_OPACITY = false;
	static final float DEFAULT_SCALAR_OPACITY_UNIT_DISTANCE = (float) 0.891927;
	static final boolean DEFAULT_COLOR_CLAMPING = true;

	static final ImageIcon DEFAULT_ICON = ImageIconManager.getInstance().retrieveIconFromName("vrtClutDefault.png");

	//
	//
	// Properties
	//
	//
	ImageIcon icon = DEFAULT_ICON;
	String description;
	RENDERING renderingType = DEFAULT_RENDERING_TYPE;
	MipMethod mipMethod = DEFAULT_MIP_METHOD;

	/**
	 * Enable/disable shading
	 */
	boolean shading = true;

	/**
	 * The ambient lighting coefficient
	 */
	float ambientLight = DEFAULT_AMBIENT_LIGHT;
	/**
	 * The diffuse lighting coefficient
	 */
	float diffuseLigth = DEFAULT_DIFFUSE_LIGHT;

	/**
	 * The specular lighting coefficient
	 */
	float specularLight = DEFAULT_SPECULAR_LIGHT;

	/**
	 * The specular power factor
	 */
	float specularPowerFactor = DEFAULT_SPECULAR_POWER_FACTOR;

	/**
	 * Disable gradient opacity adjustment
	 */
	boolean disableGradientOpactiy = DEFAULT_DISABLE_GRADIENT_OPACITY;

	/**
	 * The scalar opacity unit distance
	 */
	float scalarOpacityUnitDistance = DEFAULT_SCALAR_OPACITY_UNIT_DISTANCE;

	/**
	 * Enable/disable color clamping
	 */
	boolean colorClamping = DEFAULT_COLOR_CLAMPING;

	//
	// as there are several components there are several entries in this list.
	// Implementations may handle several components or only the first
	//
	List<VrtClutElement> clutElements = new ArrayList<VrtClutElement>();

	/**
	 * Wrapper for one/several entries of the clut. Each entry has both a color and an opacity part.
	 *
	 */
	protected static class VrtClutElement {
		ColorMap colorMap = new ColorMap();
		OpacityMap opacityMap = new OpacityMap();
		Float clutCenterPostion = null; // if null the clut center is automatically determined

		public VrtClutElement() {
		}

		/**
		 * Clone clut element
		 */
		public VrtClutElement(VrtClutElement elt) {
			// A deep copy of both maps, so a clut built with rendering parameters leaves the
			// source clut unchanged.
			this.colorMap = new ColorMap(elt.colorMap);
			this.opacityMap = new OpacityMap(elt.opacityMap);
			this.clutCenterPostion = elt.clutCenterPostion;
		}

		public void setClutCenterPostion(Float clutCenterPostion) {
			this.clutCenterPostion = clutCenterPostion;
		}

		public void addColorMapEntry(float dataValue, float r, float g, float b) {
			ColorMapEntry entry = new ColorMapEntry(dataValue, r, g, b);
			colorMap.add(entry);
		}

		public void addOpacityMapEntry(float dataValue, float alpha) {
			OpacityMapEntry entry = new OpacityMapEntry(dataValue, alpha);
			opacityMap.add(entry);
		}

		public Set<ColorMapEntry> getColorEntries() {
			return colorMap;
		}

		public Set<OpacityMapEntry> getOpacityEntries() {
			return opacityMap;
		}

		ColorMap getColorMap() {
			return colorMap;
		}

		// clut center is defined as the first and last change in opacity
		// which are determined from the LOWEST to the HIGHEST value.
		// If no true change (whatever real small it is), the min and maximum
		// initial values are used instead
		float getClutCenter() {
			Float center = clutCenterPostion;
			if (center == null) {
				float min = 0;
				float max = 0;

				float stepValue = -1;
				Iterator<OpacityMapEntry> e = opacityMap.descendingIterator();
				while (e.hasNext()) {
					OpacityMapEntry entry = e.next();
					// An alpha below zero as the first entry would never be taken as the reference
					// value, since -1 marks "not yet set".
					if (stepValue < 0) {
						stepValue = entry.getAlpha();
					}
					// Entries whose alpha stays within 0.00001 of the first alpha met form a flat
					// run. This loop walks from the highest position down and stops at the first
					// change, so max ends as the lowest position of the top flat run. Example:
					// alphas 0, 0, 0.5, 1, 1 at positions 0, 10, 20, 30, 40 give max = 30.
					if (Math.abs(entry.getAlpha() - stepValue) < 0.00001f) {
						max = entry.getPosition();
					} else {
						break;
					}
				}

				stepValue = -1;
				for (OpacityMapEntry entry : opacityMap) {
					if (stepValue < 0) {
						stepValue = entry.getAlpha();
					}
					// Same scan from the lowest position upward: min ends as the highest position
					// of the bottom flat run. With the example above min = 10, so the center is
					// (30 + 10) / 2 = 20. An empty opacity map leaves both at 0 and yields center
					// 0.
					if (Math.abs(entry.getAlpha() - stepValue) < 0.00001f) {
						min = entry.getPosition();
					} else {
						break;
					}
				}

				center = (max + min) / 2;
			}
			return center;
		}

		/**
		 * Postion(g(x))= s*(g(x)-f) + f+d <br/>
		 * where - x is the data value <br/>
		 * - g(x) the position, f the clut center, s the scale factor, d the shift value
		 */
		public float getScaledAndShiftedPosition(float position, float scale, float shift) {
			// The center is computed from the opacity map on every call, unless clutCenterPostion
			// is set. applyParameters sets it for its whole run, so that every color and opacity
			// entry uses the center of the untouched maps.
			float center = getClutCenter();

			// Postion(g(x))= s*(g(x)-f) + f+d where s is the scale factor, d the shift value, and f the clut center
			position = position - center;
			position = scale * position;
			position = position + center;
			position = position + shift;

			return position;
		}

		/**
		 * Performs a linear transform on the data value of the clut color and opacity maps with: <br/>
		 * Postion(g(x))= s*(g(x)-f) + f+d <br/>
		 * where - x is the data value <br/>
		 * - g(x) the position, f the clut center, s the scale factor, d the shift value
		 * 
		 * @param params
		 */
		public void applyParameters(VrtClutElementRenderingParameters params) {
			if (params != null) {

				//
				// applying rendering parameters
				//
				// the center of the untouched maps is kept while the entries move
				Float givenCenter = this.clutCenterPostion;
				this.clutCenterPostion = getClutCenter();
				colorMap.forEach(entry -> {

					// Positions are changed in place inside a TreeSet ordered by position. A
					// positive scale keeps the order, but a negative scale reverses it, and
					// scaling can bring entries within 0.1 of each other, after which lookups no
					// longer match the stored order.
					entry.setPosition(getScaledAndShiftedPosition(entry.position, params.vrtClutScale, params.vrtClutShift));

					// ColorMapEntries
					// mix with blend color
					entry.setColor(getBlendedColor(entry.color, params.blendColor, params.colorBlendFactor));
				});

				opacityMap.forEach(entry -> {
					entry.setPosition(getScaledAndShiftedPosition(entry.position, params.vrtClutScale, params.vrtClutShift));
					entry.setAlpha(entry.alpha * params.alpha);
				});

				// update the clutCenterPostion
				this.clutCenterPostion = givenCenter;
				if (this.clutCenterPostion != null) {
					this.clutCenterPostion += params.vrtClutShift;
				}
			} else {
				int i = 0;
			}
		}

		public Color getBlendedColor(Color color, Color blendColor, float colorBlendFactor) {
			float r, g, b;
			// Factors at or below 0.00001, or a null blend color, keep the original color. The
			// result is rebuilt from 0..1 float components, so a factor above 1 gives components
			// out of range, which the Color constructor rejects.
			if (colorBlendFactor > 0.00001 && blendColor != null) {
				r = ((color.getRed() * (1 - colorBlendFactor)) + (blendColor.getRed() * colorBlendFactor)) / 255.0f;
				g = ((color.getGreen() * (1 - colorBlendFactor)) + (blendColor.getGreen() * colorBlendFactor)) / 255.0f;
				b = ((color.getBlue() * (1 - colorBlendFactor)) + (blendColor.getBlue() * colorBlendFactor)) / 255.0f;
			} else {
				r = color.getRed() / 255.0f;
				g = color.getGreen() / 255.0f;
				b = color.getBlue() / 255.0f;
			}
			Color blendedColor = new Color(r, g, b);
			return blendedColor;
		}

		public Object dumpToString() {
			StringBuilder sb = new StringBuilder();
			// center
			if (clutCenterPostion != null) {
				sb.append("Center=");
				sb.append(clutCenterPostion);
				sb.append("\n");
			}
			sb.append("Colors:");
			colorMap.forEach(entry -> {
				sb.append("\n");
				float[] rgb = entry.color.getRGBColorComponents(null);
				sb.append(String.format(Locale.ENGLISH, "%12.6f : %8.6f, %8.6f, %8.6f", entry.position, rgb[0], rgb[1], rgb[2]));
			});

			sb.append("\nOpacity:");
			opacityMap.forEach(entry -> {
				sb.append("\n");
				sb.append(String.format(Locale.ENGLISH, "%12.6f : %8.6f", entry.position, entry.alpha));
			});
			return sb.toString();
		}
	}

	// Double.compare might be a better choice
	protected static class ColorMapEntry implements Comparable<ColorMapEntry> {
		// For the Comparable implementation
		private final static float DEFAULT_DATA_PRECISION = 0.1f;

		float position;
		Color color;
		float dataPrecision = DEFAULT_DATA_PRECISION;

		public ColorMapEntry(float dataValue, Color color) {
			this.position = dataValue;
			this.color = color;
		}

		// convenience
		public ColorMapEntry(float dataValue, float r, float g, float b) {
			this.position = dataValue;
			this.color = new Color(r, g, b);
		}

		public ColorMapEntry(ColorMapEntry entry) {
			this.position = entry.position;
			// The Color is shared rather than rebuilt; this is harmless because colors are
			// replaced through setColor and never changed in place.
			this.color = entry.color;
		}

		public float getPosition() {
			return position;
		}

		public void setPosition(float position) {
			this.position = position;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		public int compareTo(ColorMapEntry o) {
			float diff = position - o.position;
			// Positions closer than dataPrecision (0.1) compare as equal, so adding an entry
			// within 0.1 of an existing one is refused by the TreeSet. Example: 10.0 and 10.05
			// cannot both be kept.
			return (Math.abs(diff) < dataPrecision) ? 0 : (diff > 0 ? 1 : -1);
		}
	}

	private static class ColorMap extends TreeSet<ColorMapEntry> {
		private static final long serialVersionUID = -950679188983351406L;

		public ColorMap() {
			super();
		}

		public ColorMap(ColorMap colorMap) {
			// New entries are built one by one, so applying parameters to the copy never alters
			// the source map.
			colorMap.forEach(entry -> this.add(new ColorMapEntry(entry)));
		}

		@Override
		public boolean add(ColorMapEntry e) {
			return super.add(e);
		}
	}

	// Double.compare might be a better choice
	protected static class OpacityMapEntry implements Comparable<OpacityMapEntry> {
		// For the Comparable implementation
		private final static float DEFAULT_DATA_PRECISION = 0.1f;

		float position;
		float alpha;
		float dataPrecision = DEFAULT_DATA_PRECISION;

		public OpacityMapEntry(float dataValue, float alpha) {
			this.position = dataValue;
			this.alpha = alpha;
		}

		public OpacityMapEntry(OpacityMapEntry entry) {
			this.position = entry.position;
			this.alpha = entry.alpha;
		}

		public float getPosition() {
			return position;
		}

		protected void setPosition(float position) {
			this.position = position;
		}

		public float getAlpha() {
			return alpha;
		}

		protected void setAlpha(float alpha) {
			this.alpha = alpha;
		}

		@Override
		public int compareTo(OpacityMapEntry o) {
			float diff = position - o.position;
			return (Math.abs(diff) < dataPrecision) ? 0 : (diff > 0 ? 1 : -1);
		}
	}

	private static class OpacityMap extends TreeSet<OpacityMapEntry> {
		private static final long serialVersionUID = -950679188983351406L;

		public OpacityMap() {
			super();
		}

		public OpacityMap(OpacityMap opacityMap) {
			opacityMap.forEach(entry -> this.add(new OpacityMapEntry(entry)));
		}

		@Override
		public boolean add(OpacityMapEntry e) {
			return super.add(e);
		}
	}

	public VrtClut(String name) {
		this.name = name;

		// as there are several components there are several entries in this list.
		// Implementations may handle several components or only the first

		createNewClutElement();
	}

	// MIP
	public VrtClut(String name, MipMethod mipMethod) {
		this(name);
		// The MIP constructor overrides the COMPOSITE default rendering type after the base
		// constructor has set up the single element.
		this.renderingType = RENDERING.MIP;
		this.mipMethod = mipMethod;
	}

	// Copies the clut and modifies the copy with the given rendering parameters
	public VrtClut(VrtClut clut, VrtClutRenderingParameters clutRenderingParameters) {
		// The copy is made first and the parameters are then applied to it, so the passed clut
		// keeps its original positions and colors.
		this(clut);
		applyRenderingParamers(clutRenderingParameters);
	}

	public VrtClut(VrtClut clut) {
		this.name = clut.name;

		// clut general parameters
		this.icon = clut.icon;
		this.description = clut.description;
		this.renderingType = clut.renderingType;
		this.mipMethod = clut.mipMethod;
		this.shading = clut.shading;
		this.ambientLight = clut.ambientLight;
		this.diffuseLigth = clut.diffuseLigth;
		this.specularLight = clut.specularLight;
		this.specularPowerFactor = clut.specularPowerFactor;
		this.disableGradientOpactiy = clut.disableGradientOpactiy;
		this.scalarOpacityUnitDistance = clut.scalarOpacityUnitDistance;
		this.colorClamping = clut.colorClamping;

		this.clutElements = new ArrayList<VrtClutElement>(clut.clutElements.size());
		// clonning each element
		clut.clutElements.forEach(vrtClutElement -> {
			this.clutElements.add(new VrtClutElement(vrtClutElement));
		});
	}

	void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	RENDERING getRenderingType() {
		return renderingType;
	}

	MipMethod getMipMethod() {
		return mipMethod;
	}

	@Override
	public String toString() {
		return "VRT CLUT: " + name + " - " + renderingType;
	}

	public int getNbComponents() {
		return clutElements.size();
	}

	public VrtClutElement createNewClutElement() {
		VrtClutElement elt = new VrtClutElement();
		clutElements.add(elt);
		return elt;
	}

	public VrtClutElement getClutElement(int clutElementIndex) {
		return clutElements.get(clutElementIndex);
	}

	void setShading(boolean shading) {
		this.shading = shading;
	}

	void setAmbientLight(float ambientLight) {
		this.ambientLight = ambientLight;
	}

	void setDiffuseLigth(float diffuseLigth) {
		this.diffuseLigth = diffuseLigth;
	}

	void setSpecularLight(float specularLight) {
		this.specularLight = specularLight;
	}

	void setSpecularPowerFactor(float specularPowerFactor) {
		this.specularPowerFactor = specularPowerFactor;
	}

	boolean isShadingActive() {
		return shading;
	}

	float getSpecularPowerFactor() {
		return specularPowerFactor;
	}

	float getAmbientLight() {
		return ambientLight;
	}

	float getDiffuseLigth() {
		return diffuseLigth;
	}

	float getSpecularLight() {
		return specularLight;
	}

	void setColorClamping(boolean colorClamping) {
		this.colorClamping = colorClamping;
	}

	boolean isDisableGradientOpactiySet() {
		return disableGradientOpactiy;
	}

	float getScalarOpacityUnitDistance() {
		return scalarOpacityUnitDistance;
	}

	boolean isColorClampingSet() {
		return colorClamping;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	protected void read(BufferedReader buffReader) throws Exception {
		// Not yet implemented
		throw new RuntimeException("VRT CLUT does yet not implement (des)erialization (from)to presets");
	}

	@Override
	public String getDisplayName() {
		return Language.translate(getName());
	}

	@Override
	public String dumpToString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name=");
		sb.append(name);

		if (description != null) {
			sb.append("\n");
			sb.append("description=");
			sb.append(description);
		}

		sb.append("\n");
		sb.append("rendering=");
		sb.append(renderingType);

		// MIP_NONE is left out of the dump, as it carries no information.
		if (mipMethod != null && mipMethod != MipMethod.MIP_NONE) {
			sb.append("\n");
			sb.append("mipMethod=");
			sb.append(mipMethod);
		}

		sb.append("\n");
		sb.append("shading=");
		sb.append(shading);

		sb.append("\n");
		sb.append("ambiantLight=");
		sb.append(ambientLight);

		sb.append("\n");
		sb.append("diffuseLigth=");
		sb.append(diffuseLigth);

		sb.append("\n");
		sb.append("specularLight=");
		sb.append(specularLight);

		sb.append("\n");
		sb.append("specularPowerFactor=");
		sb.append(specularPowerFactor);

		sb.append("\n");
		sb.append("disableGradientOpactiy=");
		sb.append(disableGradientOpactiy);

		sb.append("\n");
		sb.append("scalarOpacityUnitDistance=");
		sb.append(scalarOpacityUnitDistance);

		sb.append("\n");
		sb.append("colorClamping=");
		sb.append(colorClamping);

		clutElements.forEach(elt -> {
			sb.append("\nElement:");
			sb.append("\n");
			sb.append(elt.dumpToString());
		});

		return sb.toString();
	}

	private void applyRenderingParamers(VrtClutRenderingParameters clutRenderingParameters) {
		if (clutRenderingParameters != null) {
			// there is always one more component with transforms than the number of rendering compenent
			// the [0] entry applies to all clut entries
			for (int i = 0; i < clutElements.size(); i++) {
				// Element i takes parameter set i + 1; set 0 applies to the whole clut and is not
				// used here. The parameter set therefore needs at least one more entry than there
				// are elements.
				clutElements.get(i).applyParameters(clutRenderingParameters.get(i + 1));
			}
		}
	}
}
