package lorratec.om.image.mammo.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.om.image.mammo.partialView.Part;

class CuttingPartsTest {

	@Test
	void partsStartAtTheChestWallAndReachTheBreastEdge() {
		// outline widths are relative to the chest wall, as BreastAreaDetection stores them
		short[] outline = new short[300];
		// Rows 50 to 249 reach 500 pixels past the chest wall. The other rows hold no breast.
		Arrays.fill(outline, 50, 250, (short) 500);
		int chestWall = 100;

		// Parts are 300 wide, so covering columns 100 to 640 takes two of them.
		List<Part> parts = new CuttingParts(outline, 10, chestWall).computeTopLeftPointOfParts(new Dimension(300, 400));

		assertEquals(2, parts.size());
		assertEquals(chestWall, parts.get(0).getTopLeftPoint().x);
		// the last part ends 40 pixels past the breast edge, at column 100 + 500 + 40
		assertEquals(chestWall + 500 + 40, parts.get(1).getTopLeftPoint().x + 300);
	}
}
