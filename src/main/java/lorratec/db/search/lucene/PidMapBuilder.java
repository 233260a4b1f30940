/*
 * Maps each element id to a comma-joined string of its patient ids and id namespaces, read through
 * a left join from mmel to PersonIdentifier.
 */
package lorratec.db.search.lucene;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.AbstractLorratecSQL;

public class PidMapBuilder extends MapBuilder<Integer, String> {
    PidMapBuilder(AbstractLorratecSQL sqlEngine) {
        super(sqlEngine);
        this.setLimitSize(1000000);
    }

    @Override
    protected void buildQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexBuilder.IndexException {
        this.query.append("SELECT").append(TMField.EL_I).append(TMField.PATIENT_ID)
                .append(TMField.PATIENT_ID_NS)
                .append(" FROM mmel LEFT JOIN PersonIdentifier USING (patientI) WHERE ");
        // The range uses the "$0"/"$1" placeholders that make MapBuilder run the query in chunks;
        // the id list below only gets a leading AND when this range clause came first.
        if (minMax != null) {
            this.query.append("mmel.elI BETWEEN $0 AND $1 ");
        }
        if (listOfElIs != null && !listOfElIs.isEmpty()) {
            this.query.append((minMax != null ? "AND " : "") + "mmel.elI in (" + StringUtils.join(listOfElIs, ",") + ") ");
        }
    }

    @Override
    protected void fillMap(ResultSet rs) throws SQLException {
        while (rs.next()) {
            Integer elI = rs.getInt(TMField.EL_I.getDbName());
            String value = rs.getString(2);
            String ns = rs.getString(3);
            // Values starting with "§§" and nulls from the left join are skipped; merge appends
            // the rest, so rows (5, "A", "N1") and (5, "B", null) give 5 -> "A,N1,B".
            if (value != null && !value.startsWith("§§")) {
                this.map.merge(elI, value, (oldV, newV) -> oldV + "," + newV);
            }

            if (ns != null && !ns.startsWith("§§")) {
                this.map.merge(elI, ns, (oldV, newV) -> oldV + "," + newV);
            }
        }

    }
}
