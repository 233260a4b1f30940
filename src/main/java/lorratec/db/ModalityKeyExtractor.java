/*
 * Keys a DocMM by the modality of its first element, returning null for a null document, a null
 * first element or one that isn't an IModality.
 */
package lorratec.db;

import com.lorratec.core.collection.CollectionsUtils;

public class ModalityKeyExtractor implements CollectionsUtils.KeyExtractor<String, DocMM> {
    @Override
    public String getKey(DocMM docmm) {
        if (docmm == null || docmm.getFirstElement() == null || !(docmm.getFirstElement() instanceof IModality)) {
            return null;
        }
        return ((IModality) docmm.getFirstElement()).getModality();
    }
}
