/*
 * Raw-file record that passes the coloredImage `CreateADocument` class to the `RoughInfo`
 * constructor; `readFrom` accepts any coded string without reading it.
 */
package telvetro.entity.tmas.cti;

import lorratec.entity.tmas.RoughInfo;

public class CtiRoughInfo extends RoughInfo{

	public CtiRoughInfo() {
		super(telvetro.entity.tmas.coloredImage.CreateADocument.class);
		}

	   public boolean readFrom(String coded) {
		return true;		
	}
	
}
