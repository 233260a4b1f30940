/*
 * Keys a DocMM by the study description of its first element when that element is an ElMM, and
 * returns null otherwise or for a null document.
 */
package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

public class StudyDescriptionKeyExtractor implements  CollectionsUtils.KeyExtractor<String, DocMM>{

    @Override
    public String getKey(DocMM docmm) {
        if ((docmm!=null) && (docmm.getFirstElement()!=null) && (docmm.getFirstElement() instanceof ElMM))
            return ((ElMM)docmm.getFirstElement()).getStudyDescription();
        else return null;
    }
    
}
