package telvetro.om.image.mpr.vrt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rendering parameters scale the colors and the opacities of a clut element around the same
 * center, the one of the element before it changes.
 */
class VrtClutTest {

	@Test
	void scaledOpacitiesKeepTheCenterOfTheColors() {
		VrtClut.VrtClutElement element = new VrtClut.VrtClutElement();
		element.addColorMapEntry(0, 0, 0, 0);
		element.addColorMapEntry(40, 1, 1, 1);
		float[] alphas = { 0, 0, 0.5f, 1, 1 };
		for (int i = 0; i < alphas.length; i++) {
			element.addOpacityMapEntry(10 * i, alphas[i]);
		}
		// center 20: between the last 0 (10) and the first 1 (30)
		VrtClutElementRenderingParameters params = new VrtClutElementRenderingParameters();
		params.vrtClutScale = 2;
		element.applyParameters(params);

		List<Float> colors = new ArrayList<>();
		for (VrtClut.ColorMapEntry entry : element.getColorEntries()) {
			colors.add(entry.getPosition());
		}
		List<Float> opacities = new ArrayList<>();
		for (VrtClut.OpacityMapEntry entry : element.getOpacityEntries()) {
			opacities.add(entry.getPosition());
		}
		assertEquals(List.of(-20f, 60f), colors);
		assertEquals(List.of(-20f, 0f, 20f, 40f, 60f), opacities);
	}
}
