/*
 * Message carrying an RSQL query text for the annotation registry plus the fromTmr flag, with a
 * helper that parses the text back into a syntax tree.
 */
package lorratec.measure.message;

import com.lorratec.rsql.AnnotationRegistryQueryBuilder;
import com.lorratec.rsql.RsqlQueryUtils;
import com.lorratec.rsql.dictionary.QueryField;

import cz.jirutka.rsql.parser.ast.Node;

import lorratec.net.Message;

public class SearchAnnotationResourceByIdMessage extends Message {

    private static final long serialVersionUID = 4346490582211771492L;

    public SearchAnnotationResourceByIdMessage(QueryField field, String value, boolean excludeDeleted, boolean fromTmr) {
        // The query is built once here and stored as a string, so only the text travels with the
        // message, not the field or the deleted filter.
        put(AnnotationRegistryQueryBuilder.build(field, value, excludeDeleted));
        put(fromTmr);
    }

    public String getQuery() {
        return (String) get(0);
    }

    public boolean isFromTmr() {
        return (Boolean) get(1);
    }

    public Node getRootNode() {
        // Parses the stored text again on each call rather than caching the tree.
        return RsqlQueryUtils.getRootNode(getQuery());
    }
}
