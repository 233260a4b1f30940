/*
 * Builds a map from each elI to its labels by joining mmel with joinellabel in SQL. The query can
 * be limited to an elI range, given as the placeholders $0 and $1, and to an explicit elI list.
 * fillMap then reads each row, and when one elI has several labels they are joined with commas in
 * result order, so rows (5,"a") and (5,"b") give 5 → "a,b".
 */
package lorratec.db.search.lucene;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.AbstractLorratecSQL;

class LabelMapBuilder extends MapBuilder<Integer, String> {
    LabelMapBuilder(AbstractLorratecSQL sqlEngine) {
        super(sqlEngine);
        // Allows up to 1000000 entries per load.
        setLimitSize(1000000);
    }

    @Override
    protected void buildQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexBuilder.IndexException
    {
        query.append("SELECT")
        .append(TMField.EL_I)
        .append(TMField.LABELS)
        .append("FROM")
        .append("\tmmel,")
        .append("\tjoinellabel")
        .append("WHERE")
        .append("\tmmel.elI=joinellabel.elI ");

        if(minMax != null)
        {
            query.append("AND mmel.elI BETWEEN $0 AND $1 ");
        }

        if(listOfElIs != null && !listOfElIs.isEmpty())
        {
            // The ids are written directly into the SQL as a comma-separated list, so [3, 7] gives
            // "in (3,7)".
            query.append("AND mmel.elI in (" +StringUtils.join(listOfElIs, ",")+ ") ");
        }

        query.append(";");
    }

    @Override
    protected void fillMap(ResultSet rs) throws SQLException
    {
        while (rs.next())
        {
            Integer elI = rs.getInt(TMField.EL_I.getDbName());
            String value =  rs.getString(TMField.LABELS.getDbName());

            map.merge(elI, value, (oldV, newV) -> oldV + "," + newV);
        }
    }
}
