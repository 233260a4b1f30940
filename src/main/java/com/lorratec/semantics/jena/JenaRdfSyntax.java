/*
 * Holds one syntax name and checks it against two lookup tables built once when the class loads.
 * One table maps each language registered with Jena, by its name; the other maps a fixed set of
 * SPARQL result and RDF output formats. Static methods list the sorted names of either table and
 * look up the Jena object for a name; instance methods test the held key against each table.
 */
package com.lorratec.semantics.jena;

import com.lorratec.semantics.RdfSyntax;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.sparql.resultset.ResultsFormat;

public class JenaRdfSyntax implements RdfSyntax {
    /**
     * distinct() drops only equal Lang objects; Collectors.toMap throws on a repeated key, so two
     * different languages sharing one name would make class initialization fail.
     */
    private static final Map<String, Lang> NAME_LANG_MAP = RDFLanguages.getRegisteredLanguages().stream().distinct()
            .collect(Collectors.toMap(Lang::getName, lang -> lang));
    private static final Map<String, ResultsFormat> NAME_RESULTS_FORMAT_MAP;

    // initialize NAME_RESULTS_FORMAT_MAP with RDF and Resultset languages
    static {
        Map<String, ResultsFormat> map = new HashMap<>();
        List<ResultsFormat> resultsFormatList = Arrays.asList(
                ResultsFormat.FMT_RS_XML,
                ResultsFormat.FMT_RS_JSON,
                ResultsFormat.FMT_RS_CSV,
                ResultsFormat.FMT_RS_TSV,
                ResultsFormat.FMT_RS_THRIFT,
                ResultsFormat.FMT_RDF_XML,
                ResultsFormat.FMT_RDF_TTL,
                ResultsFormat.FMT_RDF_NT);
        for (ResultsFormat resultsFormat : resultsFormatList) {
            // A format that converts to an RDF Lang is keyed by that language's name, otherwise by
            // the format's own symbol; a later format with the same key replaces an earlier one.
            Lang lang = ResultsFormat.convert(resultsFormat);
            if (lang != null) {
                map.put(lang.getName(), resultsFormat);
            } else {
                map.put(resultsFormat.getSymbol(), resultsFormat);
            }
        }
        NAME_RESULTS_FORMAT_MAP = Collections.unmodifiableMap(map);
    }

    private String key;

    public JenaRdfSyntax(String key) {
        this.key = key;
    }

    public static List<String> getRegisteredLanguageList() {
        return NAME_LANG_MAP.keySet().stream()
                .sorted()
                .collect(Collectors.toList());
    }

    public static List<String> getResultsLanguageList() {
        return NAME_RESULTS_FORMAT_MAP.keySet().stream()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Both lookups return null for a name absent from their table.
     */
    public static Lang getLang(String langKey) {
        return NAME_LANG_MAP.get(langKey);
    }

    public static ResultsFormat getResultsFormat(String langKey) {
        return NAME_RESULTS_FORMAT_MAP.get(langKey);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isRegistered() {
        return NAME_LANG_MAP.containsKey(key);
    }

    @Override
    public boolean isValidForResults() {
        return NAME_RESULTS_FORMAT_MAP.containsKey(key);
    }
}
