/*
 * Matches rough files to an element context by a case-sensitive filename suffix and hands out
 * per-file clones with a reset touch counter. Matching returns false on any exception, such as a
 * null name.
 */
package telvetro.entity.tmas.coloredImage;

import java.io.Serializable;

import lorratec.entity.tmas.ElementCtx;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;

public class ColoredImageElementCtx extends ElementCtx implements Cloneable, Serializable {
	@Override
	public boolean isMatching(RoughInfo df) {
		String realName = df.getRealName();
		try {
			if (!realName.trim().endsWith(imageExtension.trim()))
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ElementCtx createElementCtx(RoughInfo df) {
		ColoredImageElementCtx newddc = null;
		try {
			// A failed clone is logged, and null is returned.
			newddc = (ColoredImageElementCtx) this.clone();
			if (newddc != null)
				newddc.resetTouchCounter();
		} catch (Exception e) {
			System_Out_Display.addSaveError("ColoredImageElementCtx.createElementCtxddc:exception e" + e.toString());
		}
		return newddc;
	}

	public boolean setReceivers(ColoredImageRoughInfo df) {
		// there are no receivers in this method
		return true;
	}

}
