package lorratec.om.image;

import static lorratec.om.image.DicomImageDisplayTest.grey;
import static lorratec.om.image.DicomImageDisplayTest.loadCluts;
import static lorratec.om.image.DicomImageDisplayTest.read;
import static lorratec.om.image.DicomImageDisplayTest.writeCt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.media.jai.operator.TransposeDescriptor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.dicomImage.PostProcessingType;
import lorratec.om.image.mammo.factory.ImageSliceFactory;

/**
 * Rotations, flips and zoom of a displayed image: how the tools' steps combine into the transposes
 * that the rendering chain applies, and how a drawn chain takes a new window or zoom.
 */
class DicomImageTransformRulesTest {

	/**
	 * Each step is stored as a transpose, and a step followed by its opposite leaves no transpose
	 * at all.
	 */
	@Test
	void aStepFollowedByItsOppositeIsUndoneAndTheOriginalFlipComesFirst() {
		DisplayedImageParam param = new DisplayedImageParam();
		param.postProcess(PostProcessingType.ROTATE_90);
		assertTrue(param.isDimensionRotated());
		param.postProcess(PostProcessingType.ROTATE_270);
		// ROTATE_90 then ROTATE_270 leave an empty list, not two transposes that cancel when
		// drawn.
		assertEquals(List.of(), param.getTransposeTypes());

		param.postProcess(PostProcessingType.ROTATE_90);
		param.postProcess(PostProcessingType.FLIP_VERTICAL);
		// The original flip is set after the tool steps, yet it comes first in the list.
		param.setHorizontalFlipOriginal(true);
		assertEquals(List.of(TransposeDescriptor.FLIP_HORIZONTAL, TransposeDescriptor.ROTATE_90,
				TransposeDescriptor.FLIP_VERTICAL), param.getTransposeTypes());
		assertTrue(param.isDimensionRotated());
		// Two half turns cancel each other, so the list keeps its three transposes.
		param.postProcess(PostProcessingType.ROTATE_180);
		param.postProcess(PostProcessingType.ROTATE_180);
		assertEquals(3, param.getTransposeTypes().size());
	}

	@Test
	void aNewWindowOrZoomOnALargeImageReordersTheChainWithoutChangingThePicture(@TempDir Path dir) throws Exception {
		loadCluts(dir);
		// 256 x 256 pixels (from 254 the order of lookup and scale is left free): air on the left
		// half, 40 HU soft tissue on the right half, shown flipped
		int size = 256;
		// Intercept -1024, slope 1: stored 24 is -1000 HU (air) and stored 1064 is 40 HU.
		int[][] stored = new int[size][size];
		for (int[] row : stored) {
			Arrays.fill(row, 0, size / 2, 24);
			Arrays.fill(row, size / 2, size, 1064);
		}
		dicomImage image = read(writeCt(dir, "MONOCHROME2", -1024, 1, stored, "40", "400"));
		ImageSlice slice = ImageSliceFactory.getInstance().getImageSlice(null, true, true);
		slice.setSize(size, size);
		DisplayedImage displayed = new DisplayedImage(image);
		slice.setDisplayedImage(displayed);
		displayed.getParameters().postProcess(PostProcessingType.FLIP_HORIZONTAL);
		BufferedImage drawn = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		slice.paint(drawn.getGraphics(), false, true);
		// The flip puts the tissue on the left. 40 HU is the centre of the window 40 / 400, so it
		// draws at 127.
		assertEquals(127, grey(drawn, 50, 10), 1);
		assertEquals(0, grey(drawn, 200, 10));

		// a new window moves the lookup after the scale
		displayed.getParameters().setContrasteAndLuminance(image.toContrasteAndLuminance(0, 400));
		slice.paint(drawn.getGraphics(), false, true);
		assertEquals(153, grey(drawn, 50, 10), 1);
		assertEquals(0, grey(drawn, 200, 10));

		// a zoom of 200 % moves the scale back after the lookup and keeps the centre: image x
		// 64..191 fill the slice
		displayed.getParameters().setZoomInside(200);
		// The flipped picture has tissue at image x 0..127, so slice x 0..127 show tissue (image
		// 64..127) and slice x 128..255 show air.
		slice.paint(drawn.getGraphics(), false, true);
		assertEquals(153, grey(drawn, 120, 10), 1);
		assertEquals(0, grey(drawn, 136, 10));
		assertEquals(0, grey(drawn, 250, 250));
	}
}
