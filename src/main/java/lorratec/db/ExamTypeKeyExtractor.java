package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

/**
 * Extracts the exam type of the first element of a document, to be used as a key
 * 
 */
public class ExamTypeKeyExtractor implements CollectionsUtils.KeyExtractor<String, DocMM>{

    /**
     * @see com.lorratec.core.collection.CollectionsUtils.KeyExtractor#getKey(java.lang.Object)
     */
    @Override
    public String getKey(DocMM docmm)
    {
        // This returns null for a missing document, or when the first element is not an ElMM, so
        // those documents share a null key.
        if(docmm!=null && docmm.getFirstElement() != null && docmm.getFirstElement() instanceof ElMM)
        {
            return docmm.getFirstElement().getExamType();
        }
        return null;
    }

}
