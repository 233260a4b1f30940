/*
 * Supplies a string key for a DocMM: its first element's acquisition date as formatted by
 * DateUtilities.formatDate, or null when the document is null or that element is missing or not an
 * ElMM.
 */
package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

import lorratec.util.DateUtilities;

public class AcquisitiondateKeyExtractor implements CollectionsUtils.KeyExtractor<String,DocMM>
{

	/**
	 * @see CollectionsUtils.KeyExtractor#getKey(java.lang.Object)
	 */
	@Override
	public String getKey(DocMM pDocmm)
	{
		if (pDocmm != null && pDocmm.getFirstElement()!=null && pDocmm.getFirstElement() instanceof ElMM)
		{
			return DateUtilities.formatDate(((ElMM)pDocmm.getFirstElement()).getAcquisitionDate());
		}
		else return null;
	}
}
