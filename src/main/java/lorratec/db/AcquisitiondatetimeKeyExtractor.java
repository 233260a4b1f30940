/*
 * Supplies a string key for a DocMM from its first element's acquisition date and time, formatted
 * by DateUtilities.formatDateAndHours with false, or null when the document or that element is
 * missing or not an ElMM.
 */
package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

import lorratec.util.DateUtilities;

public class AcquisitiondatetimeKeyExtractor implements CollectionsUtils.KeyExtractor<String,DocMM>
{
	/**
	 * @see CollectionsUtils.KeyExtractor#getKey(java.lang.Object)
	 */
	@Override
	public String getKey(DocMM pDocmm)
	{
		if (pDocmm != null && pDocmm.getFirstElement()!=null && pDocmm.getFirstElement() instanceof ElMM)
		{
			return DateUtilities.formatDateAndHours(((ElMM)pDocmm.getFirstElement()).getAcquisitionDate(), false);
		}
		else return null;
	}

}
