package lorratec.entity.tms.dailyactions.prefetcher;

import lorratec.dicom.qr.QueryRetrieveKey;
import lorratec.dicom.qr.SerieLevelDefaultKeys;

/**
 * This class is dedicated to provide some keys used by default to query a remote AE at the
 * series level.
 * By default, all keys defined in {@link SerieLevelDefaultKeys} are used plus some specific tags.
 * 
 *
 */
public class FullSeriesLevelDefaultKeys extends SerieLevelDefaultKeys
{
	/**
	 * Constructor
	 */
	public FullSeriesLevelDefaultKeys()
	{
		// Add some specific tags (DICOM tags written as group << 16 | element)
		keys.put(1048592, 	new QueryRetrieveKey(1048592));	// (0010,0010)
		// Each key is the tag as group shifted left 16 bits plus element, e.g. (0010,0020) is
		// 0x00100020 = 1048608. Map keys and QueryRetrieveKey arguments must match.
		keys.put(1048608, 	new QueryRetrieveKey(1048608));	// (0010,0020)
		keys.put(1052672, 	new QueryRetrieveKey(1052672));	// (0010,1000)
		keys.put(1048624, 	new QueryRetrieveKey(1048624));	// (0010,0030)
		keys.put(1048640, 	new QueryRetrieveKey(1048640));	// (0010,0040)
		// Putting a tag already defined in SerieLevelDefaultKeys replaces that entry rather than
		// adding a second one.
		keys.put(524384, 	new QueryRetrieveKey(524384));	// (0008,0060)
		keys.put(524385, 	new QueryRetrieveKey(524385));	// (0008,0061)
		keys.put(528432, 	new QueryRetrieveKey(528432));	// (0008,1030)
		keys.put(528446, 	new QueryRetrieveKey(528446));	// (0008,103E)
		keys.put(524432, 	new QueryRetrieveKey(524432));	// (0008,0090)
		keys.put(528464, 	new QueryRetrieveKey(528464));	// (0008,1050)
		// The study and series instance UID tags are included so results can be tied to a study
		// and series.
		keys.put(2097165, 	new QueryRetrieveKey(2097165));	// (0020,000D)
		keys.put(2097166, 	new QueryRetrieveKey(2097166));	// (0020,000E)
		keys.put(1572885, 	new QueryRetrieveKey(1572885));	// (0018,0015)
		keys.put(2097184, 	new QueryRetrieveKey(2097184));	// (0020,0020)
	}
}
