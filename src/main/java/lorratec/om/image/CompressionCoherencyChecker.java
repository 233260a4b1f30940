/*
 * Keeps a highest acceptable compression ratio for each compression definition, read from the
 * application property maximumAcceptableCompressionRatio, and checks compressed elements against
 * it. The constructor fills a static table. checkIfCRWithinRange looks up the exact definition,
 * then a definition carrying only its type and version, and compares the achieved ratio with the
 * stored maximum.
 */
package lorratec.om.image;

import java.util.Hashtable;
import java.util.StringTokenizer;

import lorratec.db.ElMM;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmaa.Filter;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class CompressionCoherencyChecker {

    /**
     * Static, so every construction adds its entries to the same table shared by all instances.
     */
    private final static Hashtable<CompressionDefinition, Float> hash = new Hashtable<CompressionDefinition, Float>();
    private static CompressionCoherencyChecker instance = null;

    public static CompressionCoherencyChecker getInstance() {
        if (instance == null) {
            instance = new CompressionCoherencyChecker();
        }
        return instance;
    }

    public CompressionCoherencyChecker() {
        String variable = thisLorratecApplication.getProperties("maximumAcceptableCompressionRatio");
        if (variable.isEmpty()) {
            return;
        }
        // The property is a ';'-separated list of 'definition,maxRatio' items. Items without
        // exactly two comma-separated parts are skipped. So are definitions that parse to null and
        // ratios of zero or below. Exceptions are reported per item, so later items are still
        // read.
        StringTokenizer st = new StringTokenizer(variable, ";");
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            StringTokenizer itemST = new StringTokenizer(item, ",");
            if (itemST.countTokens() == 2) {
                try {
                    // The definition text gets the prefix 'COMPRESSION' and a tab before it is
                    // handed to Filter.parseCompressionString.
                    CompressionDefinition def = Filter.parseCompressionString("COMPRESSION\t" + itemST.nextToken().trim(), null, "Reading 'maximumAcceptableCompressionRatio' variable (" + item + ")");
                    if (def == null) {
                        continue;
                    }
                    float maxCR = Float.parseFloat(itemST.nextToken().trim());
                    if (maxCR > 0) {
                        hash.put(def, maxCR);
                    }
                } catch (Throwable e) {
                    System_Out_Display.addSaveError(e, "reading item [" + item + "] of maximumAcceptableCompressionRatio = [" + variable + "]");
                }
            }
        }
    }

    public boolean checkIfCRWithinRange(ElMM element, CompressionDefinition compression, long originalFilesSize, boolean showErrorMessage) {
        if (element == null || compression == null) {
            return true;
        }
        Float maxCR = hash.get(compression);
        // Fallback lookup with a new definition carrying only the type and version. If this finds
        // no entry either, the check passes.
        if (maxCR == null) {
            CompressionDefinition compr = new CompressionDefinition();
            compr.setCompressionType(compression.getCompressionType());
            compr.setCompressionVersion(compression.getCompressionVersion());
            maxCR = hash.get(compr);
            if (maxCR == null) {
                return true;
            }
        }
        // Ratio of original bytes to the element's final blob size. For example, 50,000,000 /
        // 5,000,000 = 10, which fails against a maximum of 8 and passes against 12.
        float achievedCR = (float) originalFilesSize / element.getFinalBlobSize();
        if (achievedCR > maxCR) {
            if (showErrorMessage) {
                System_Out_Display.addSaveError(String.format("Document compressed with %s is too compressed: %.1f:1 (max = %.1f:1)  (%s)", compression, achievedCR, maxCR, element));
            }
            return false;
        }
        return true;
    }
}
