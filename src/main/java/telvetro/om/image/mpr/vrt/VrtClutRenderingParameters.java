/*
 * Maps each element of one VRT colour lookup table to its own VrtClutElementRenderingParameters,
 * in the table's component order. The constructors first fill the map with default parameters.
 * They can then apply a text description of the form "id:name=value,...;id:...", where id is the
 * element's 1-based position. setParameters logs and skips any bad segment instead of throwing, so
 * one bad entry leaves the others applied.
 */
package telvetro.om.image.mpr.vrt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.slf4j.Logger;

import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.vrt.VrtClut.VrtClutElement;
import telvetro.om.image.mpr.vrt.VrtClutElementRenderingParameters.VrtClutParametersParsingException;

public class VrtClutRenderingParameters {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR,MprLoggerSubCategory.VRT);
	
	LinkedHashMap<VrtClutElement, VrtClutElementRenderingParameters> clutElementrenderingParameters = new LinkedHashMap<VrtClutElement, VrtClutElementRenderingParameters>();

	public VrtClutRenderingParameters(VrtClut vrtClut) {
		initClutElementParameters(vrtClut);
	}

	public VrtClutRenderingParameters(VrtClut vrtClut, String vrtClutStringParameters) {
		initClutElementParameters(vrtClut);
		setParameters(vrtClutStringParameters);
		
	}

	public void setParameters(String vrtClutStringParameters) {
		// Null, empty or blank input leaves every element unchanged.
		if(vrtClutStringParameters != null && !vrtClutStringParameters.trim().isEmpty()) {
			String clutElementStrParameters[] = vrtClutStringParameters.split(";");
			for(String eltStrParams : clutElementStrParameters) {
				// Only the whole segment is trimmed, so a space around the id, as in "1
				// :scale=150", makes parseInt fail and the segment is skipped.
				eltStrParams = eltStrParams.trim();
				String eltParams[] = eltStrParams.split(":");
				// A missing or extra ':' gives a count other than two; empty segments from ";;"
				// end up here as well.
				if(eltParams.length == 2) {
					try {
						int id = Integer.parseInt(eltParams[0]);
						VrtClutElementRenderingParameters param = get(id);
						if(param != null) {
							try {
								// If a parse error occurs part-way through, the pairs before it
								// stay applied to this element.
								param.set(eltParams[1]);
							} catch (VrtClutParametersParsingException ex) {
								LOGGER.warn("VRT CLUT element " + id + " parameters incorrect, will be ignored", ex);
							}
						} else {
							LOGGER.warn("VRT CLUT element with id '" + id + "'cannot be found (nb elements in CLUT: " + clutElementrenderingParameters.size() + ")");
						}
					} catch (NumberFormatException ex) {
						LOGGER.warn("Bad VRT CLUT element with id '" + eltParams[0] + "' (nb elements in CLUT: " + clutElementrenderingParameters.size() + ")");
					}
				} else {
					LOGGER.warn("Bad VRT CLUT parameter, no element id found in '" + eltStrParams + "' (format is <element_id>:param=value*)");
				}
			}
		}
	}

	public void addClutRenderingParameters(VrtClutElement clutElement, VrtClutElementRenderingParameters renderingParameters) {
		clutElementrenderingParameters.put(clutElement, renderingParameters);
	}

	/**
	 * This does the same put as addClutRenderingParameters; replacing an existing element keeps
	 * its position, which the 1-based ids rely on.
	 */
	public void setClutRenderingParameters(VrtClutElement clutElement, VrtClutElementRenderingParameters renderingParameters) {
		clutElementrenderingParameters.put(clutElement, renderingParameters);
	}

	public void initClutElementParameters(VrtClut vrtClut) {
		// Clearing first makes the map hold only the new table's elements; component i of the
		// table becomes id i+1 in the text form, and elements that are equal as keys share one
		// entry.
		clutElementrenderingParameters.clear();
		for(int i = 0; i < vrtClut.getNbComponents(); i++) {
			addClutRenderingParameters(vrtClut.getClutElement(i), new VrtClutElementRenderingParameters());
		}
	}

	/**
	 * Resets each entry in place, keeping the same parameter objects.
	 */
	public void resetParamters() {
		for(VrtClutElement elt : clutElementrenderingParameters.keySet()) {
			VrtClutElementRenderingParameters param = get(elt);
			param.reset();
		}
	}

	public VrtClutElementRenderingParameters get(VrtClutElement clutElement) {
		return clutElementrenderingParameters.get(clutElement);
	}

	public VrtClutElementRenderingParameters get(int clutElementIndex) {
		VrtClutElementRenderingParameters params = null;
		Collection<VrtClutElementRenderingParameters> elements = clutElementrenderingParameters.values();
		// Ids outside 1..size return null; the loop advances the iterator id times, so id 2 yields
		// the second entry.
		if(clutElementIndex >= 1 && clutElementIndex <= elements.size()) {
			Iterator<VrtClutElementRenderingParameters> it = elements.iterator();
			int i;
			for(i = 1; i <= clutElementIndex; i++) {
				params = it.next();
			}
			if(i <= clutElementIndex) {
				params = null;
			}
		}
		return params;
	}

	public Set<VrtClutElement> getClutElements() {
		return clutElementrenderingParameters.keySet();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(clutElementrenderingParameters.isEmpty()) {
			sb.append("No rendering parameters");
		} else {
			// Entries are numbered from 1, the same ids that setParameters accepts.
			int i = 1;
			for(VrtClutElementRenderingParameters param : clutElementrenderingParameters.values()) {
				if(i > 1) {
					sb.append(";");
				}
				sb.append(i);
				sb.append(":");
				sb.append(param);
				i++;
			}
		}
		return sb.toString();
	}

	public int size() {
		return clutElementrenderingParameters.size();
	}

}
