package lorratec.om.image.irm;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Sequencers are used as TreeMap keys, so ordering by compareTo, not equals, decides which keys
 * are merged.
 */
public class KeySerieSequencer implements Comparable {

    /**
     * List of string keys for the series
     */
    private List<String> values;
    /**
     * Indicate if the series is acquired as ADC
     */
    private boolean isADC;

    public KeySerieSequencer(List<String> values) {
        this.values = values;
    }

    public KeySerieSequencer(List<String> values, boolean isADC) {
        this.values = values;
        this.isADC = isADC;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        KeySerieSequencer that = (KeySerieSequencer) o;

        // Equality ignores the ADC flag, whereas compareTo returns 0 for any two ADC keys of the
        // same size. This is inconsistent with equals in a sorted map.
        return values != null ? values.equals(that.values) : that.values == null;

    }

    /**
     * Compare two KeySerieSequencer object.
     * <p>
     * The comparison proceed as follow:<br>
     * - the number of keys defines the order:
     * <ul>
     * <li>a sequencer with more keys will be after</li>
     * </ul>
     * - if the number of keys is the same, an ADC sequencer is after a non ADC one:
     * <ul>
     * <li>two ADC sequencers with the same number of keys are equal</li>
     * </ul>
     * - otherwise :
     * <ul>
     * <li>keys are compared one at a time</li>
     * <li>numeric keys are compared as numbers in order to get the right order</li>
     * </ul>
     * 
     * @param o the KeySerieSequencer to compare to
     * @return a negative value if less than, 0 if equal, a positive value if greater than
     */
    @Override
    public int compareTo(Object o) {
        // Null values lists are not handled and throw here. Neither are null elements within a
        // list.
        KeySerieSequencer kss = (KeySerieSequencer) o;
        if (values.size() < kss.values.size()) {
            return -1;
        }
        if (values.size() > kss.values.size()) {
            return 1;
        }
        if (isADC) {
            if (kss.isADC) {
                return 0;
            } else {
                return 1;

            }
        } else {
            if (kss.isADC) {
                return -1;
            }
        }
        for (int i = 0; i < values.size(); i++) {
            int compare = 0;
            // Numeric comparison keeps "10" after "9". Mixed pairs, one numeric and one not, fall
            // back to string order, so "1.0" and "1" compare as different strings.
            if (NumberUtils.isCreatable(values.get(i)) && NumberUtils.isCreatable(kss.values.get(i))) {
                double src = Double.parseDouble(values.get(i));
                double dst = Double.parseDouble(kss.values.get(i));
                compare = Double.compare(src, dst);
            } else {
                String src = values.get(i);
                String dst = kss.values.get(i);
                compare = src.compareTo(dst);
            }
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "KeySerieSequencer{" +
                "values=" + values +
                '}';
    }
}
