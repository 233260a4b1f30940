package lorratec.om.hangingprotocol.parser.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.om.hangingprotocol.enums.HangingProtocolField;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.parser.HangingProtocolParser;
import lorratec.util.StringUtilities;

/**
 * Parser for flat hanging protocol {@code BufferedReader}s creating key/value maps.
 */
public final class FlatHangingProtocolParser implements HangingProtocolParser {
    /**
     * the separator used to insure that custom sort conversion will be kept
     */
    public static final String SEPARATOR = String.valueOf('\u0007');
    private static final HangingProtocolParser INSTANCE = new FlatHangingProtocolParser();

    private FlatHangingProtocolParser() {
        // do nothing
    }

    /**
     * This class implements the singleton design pattern.
     * 
     * @return the uniq instance of this class
     */
    public static HangingProtocolParser getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, String> parse(final BufferedReader br) throws IOException {
        final Map<String, String> results = new HashMap<>();
        String line;
        while ((line = br.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }

            // By passing the CUSTOM_SORT_ORDER pattern.
            if (line.startsWith(HangingProtocolField.P_SORT_CONVERSION.getName())) {
                extractSortConversion(br, results, HangingProtocolField.P_SORT_CONVERSION);
                continue;
            }
            // By passing the CUSTOM_SORT_ORDER_BACKUP pattern.
            if (line.startsWith(HangingProtocolField.P_SORT_CONVERSION_BACKUP.getName())) {
                extractSortConversion(br, results, HangingProtocolField.P_SORT_CONVERSION_BACKUP);
                continue;
            }

            // All other cases.

            // skip comment
            final int commentPos = line.indexOf("#");
            if (commentPos != -1) {
                line = line.substring(0, commentPos);
            }

            // get tokens
            final List<String> tokensList = StringUtilities.getTokensList(line, "=");

            if (tokensList.size() == 2) {
                final String propName = tokensList.get(0).trim().toUpperCase();
                final String propValue = tokensList.get(1).trim();
                // By passing the APPLICATION, DO_NOT_OPEN_SERIES and DO_NOT_PREVIEW_SERIES patterns.
                if (!(line.startsWith(HangingProtocolField.P_APPLICATION.getName()) //
                        || line.startsWith(HangingProtocolField.P_DO_NOT_OPEN_SERIES.getName()) || line
                                .startsWith(HangingProtocolField.P_DO_NOT_PREVIEW_SERIES.getName()))
                        || !results.containsKey(propName)) {
                    results.put(propName, propValue);
                } else {
                    results.put(propName, results.get(propName) + SEPARATOR + propValue);
                }
            } else if (tokensList.size() > 2) {
                throw new IOException("Hanging protocol parser: bad line [" + line + "]: only one '=' is allowed per line");
            }
        }

        return results;
    }

    /**
     * Extract sort conversion to store it as a separator-joined string in results Map
     * 
     * @throws IOException if an I/O error occurs
     */
    private void extractSortConversion(final BufferedReader br, final Map<String, String> results,
            final HangingProtocolField pCustomSortOrder) throws IOException {
        // Read the following lines up to the next empty line into the temp variable sortConversion
        String line;
        final StringBuilder sortConversion = new StringBuilder();
        while ((line = br.readLine()) != null) {
            if (line.isEmpty()) {
                break;
            }
            sortConversion.append(line).append(SEPARATOR);
        }
        // store temp variable in the results map
        results.put(pCustomSortOrder.getName(), sortConversion.toString());
    }

    @Override
    public HangingProtocol parseHangingProtocol(final String fileName) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public HangingProtocol parseHangingProtocol(final Reader reader) {
        throw new UnsupportedOperationException("Method not implemented");
    }

}
