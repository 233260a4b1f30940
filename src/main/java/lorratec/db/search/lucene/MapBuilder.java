/*
 * Loads per-element values from the database into a map for the Lucene index builder. A subclass
 * writes its SQL into the shared QueryBuilder in buildQuery and turns rows into map entries in
 * fillMap. build calls them in that order, so the query text exists before buildMap reads it.
 * buildMap runs the query once, or, when the text holds the "$0" placeholder, once per id range of
 * limitSize width, with every chunk adding to the same map.
 */
package lorratec.db.search.lucene;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.db.AbstractLorratecSQL;
import lorratec.db.NoDBconnectionException;
import lorratec.util.StringUtilities;

abstract class MapBuilder<T, S> {
    /**
     * Default chunk width in element ids; subclasses can change it through setLimitSize.
     */
    protected static final int LIMIT_SIZE_MAPS = 25000;
    protected static final Logger LUCENE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);
    protected static final Logger PERF_DATABASE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);
    protected String name;
    QueryBuilder query;
    Map<T, S> map;
    protected AbstractLorratecSQL sqlEngine;
    private int limitSize = LIMIT_SIZE_MAPS;

    MapBuilder(AbstractLorratecSQL sqlEngine) {
        try {
            this.sqlEngine = sqlEngine;
            this.name = this.getClass().getSimpleName();
            // Keeps the class name up to "MapBuilder", so PidMapBuilder gives "Pid"; a name
            // without that word makes indexOf return -1, substring throws, and the catch falls
            // back to "MapBuilder".
            this.name = this.name.substring(0, this.name.indexOf("MapBuilder"));
        } catch (Exception e) {
            LUCENE_LOGGER.error("Impossible to extract the MapBuilder name from class [" + this.getClass().getSimpleName() + "]", e);
            this.name = "MapBuilder";
        }

        this.query = new QueryBuilder();
    }

    void setLimitSize(int size) {
        this.limitSize = size;
    }

    /**
     * Returns the map filled by buildMap; minMax both shapes the query in buildQuery and drives
     * chunking in buildMap.
     */
    Map<T, S> build(Collection<Integer> listOfElIs, List<Integer> minMax) throws SQLException, NoDBconnectionException, IndexBuilder.IndexException {
        PERF_DATABASE_LOGGER.info("Lucene Index builder: " + this.name + " map: start building");
        this.buildQuery(listOfElIs, minMax);
        this.buildMap(minMax);
        PERF_DATABASE_LOGGER.info("Lucene Index builder: " + this.name + " map: built");
        return this.map;
    }

    protected abstract void buildQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexBuilder.IndexException;

    protected abstract void fillMap(ResultSet rs) throws SQLException;

    void buildMap(List<Integer> minMax) throws SQLException, NoDBconnectionException, IndexBuilder.IndexException {
        // A fresh map is created on each call, so fillMap starts every build from an empty map.
        this.map = new HashMap();
        String sql = this.query.toString();
        // Queries with "$0"/"$1" placeholders are run in chunks of limitSize elIs
        if (sql.contains("$0")) {
            // Needs a non-null minMax holding min at index 0 and max at index 1; if min is
            // above max, no chunk runs and the map stays empty.
            for (int step = minMax.get(0); step <= minMax.get(1); step += this.limitSize) {
                String sql2 = StringUtilities.replace(sql, "$0", "" + step);
                // The upper bound is the chunk end or max+1, whichever is smaller: with min 1, max
                // 60000 and width 25000 the ranges are 1-25000, 25001-50000 and 50001-60001.
                sql2 = StringUtilities.replace(sql2, "$1", "" + Math.min(step + this.limitSize - 1, minMax.get(1) + 1));
                try (ResultSet rs = this.sqlEngine.executeQuery(sql2)) {
                    if (rs == null) {
                        throw new IndexBuilder.IndexException("Lucene Index builder: " + this.name + ": Impossible to query the database");
                    }

                    try {
                        if (LUCENE_LOGGER.isDebugEnabled()) {
                            // For the example above the progress reads 1 / 3, 2 / 3 and 3 / 3; the
                            // message is only built when debug logging is enabled.
                            LUCENE_LOGGER.info("Lucene Index builder: " + this.name + ": Store data into map (" + ((step - minMax.get(0)) / this.limitSize + 1) + " / " + ((minMax.get(1) - minMax.get(0)) / this.limitSize + 1) + ")");
                        }

                        this.fillMap(rs);
                    } catch (Exception e) {
                        // Any failure while reading rows is rethrown as IndexException; the
                        // message quotes the query template with its placeholders, not the
                        // substituted chunk query.
                        throw new IndexBuilder.IndexException("Lucene Index builder: " + this.name + ": Impossible to get the result of the SQL query [" + this.query + "]: ", e);
                    }
                }
            }
        } else {
            // Without placeholders the whole query runs once and minMax is not read here.
            try (ResultSet rs = this.sqlEngine.executeQuery(sql)) {
                if (rs == null) {
                    throw new IndexBuilder.IndexException("Lucene Index builder: " + this.name + ": Impossible to query the database");
                }

                try {
                    if (LUCENE_LOGGER.isDebugEnabled()) {
                        LUCENE_LOGGER.info("Lucene Index builder: " + this.name + ": Store data into map");
                    }

                    this.fillMap(rs);
                } catch (Exception e) {
                    throw new IndexBuilder.IndexException("Lucene Index builder: " + this.name + ": Impossible to get the result of the SQL query [" + this.query + "]: ", e);
                }
            }
        }

    }
}
