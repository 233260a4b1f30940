/*
 * Supplies the DocMM documents held by the implementer.
 */
package lorratec.om;

import java.util.List;

import lorratec.db.DocMM;

public interface IDocumentProvider {

    List<DocMM> getDocMMs();
}
