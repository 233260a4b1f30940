/*
 * Header of an element that also exposes its compressor and slice count.
 */
package lorratec.om.image;

import lorratec.db.ElHeader;
import lorratec.momo.ICompressor;

public interface InstantiatedEl extends ElHeader {

	ICompressor getCompressor();
	
	short getNbSlices();

}
