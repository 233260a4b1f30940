/*
 * Lists the four MPR view orientations. Each holds a display name, translated once when the
 * constant is created, and the file name of its icon.
 */
package telvetro.om.image.mpr.util;

import lorratec.util.Language;

public class MprConstants {
	public enum MprViewOrientation {
		SAGITTAL(Language.translate("Sagittal"), "sagittal_32.png"), CORONAL(Language.translate("Coronal"), "coronal_32.png"), AXIAL(Language.translate("Axial"), "axial_32.png"), NATIVE(
				Language.translate("Native"), "native_32.png");

		private String name;
		private String iconName;

		private MprViewOrientation(String name, String iconName) {
			this.name = name;
			this.iconName = iconName;
		}

		public String getTranslatedName() {
			return name;
		}

		public String getIconName() {
			return iconName;
		}
	}
}
