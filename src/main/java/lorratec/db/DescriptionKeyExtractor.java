/*
 * Uses the description of a DocMM's first element as its key, or null when the DocMM or that
 * element is null.
 */
package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

public class DescriptionKeyExtractor implements CollectionsUtils.KeyExtractor<String, DocMM>
{

    @Override
    public String getKey(DocMM docmm)
    {
        if (docmm != null && docmm.getFirstElement() != null)
        {
            return docmm.getFirstElement().getDescription();
        }
        return null;
    }
}
