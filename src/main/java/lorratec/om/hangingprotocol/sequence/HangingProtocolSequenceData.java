/*
 * Holds one named hanging protocol sequence, an ordered list of HangingProtocolData plus a
 * description, which is read and written as a preset through the Info hooks. Reading hands this
 * object to the XML sequence parser, which fills it. Writing builds the sequence XML by hand on a
 * client instance and otherwise defers to Info. List order matters: findApplicableProtocols keeps
 * it, and getPreset returns the first protocol whose name matches, ignoring case. checkHPName
 * renames a protocol so it does not clash with the names in a given list.
 */
package lorratec.om.hangingprotocol.sequence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.db.DocMM;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.HangingProtocolField;
import lorratec.om.hangingprotocol.sequence.parser.impl.XmlHangingProtocolSequenceParser;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.Info;

public class HangingProtocolSequenceData extends Info {

    private static final String HANGING_PROTOCOL_START_TAG = "<HANGING_PROTOCOL>";
    private static final String HANGING_PROTOCOL_END_TAG = "</HANGING_PROTOCOL>";

    /**
     * Starts as an empty list; the list constructor and setSequence store the caller's list
     * itself, not a copy.
     */
    private List<HangingProtocolData> sequence = new ArrayList<>();
    private String description;
    public static String DEFAULT_SEQUENCE_NAME = "";

    public HangingProtocolSequenceData() { // NOPMD
    }

    public HangingProtocolSequenceData(final List<HangingProtocolData> sequence) { // NOPMD
        this.sequence = sequence;
    }

    @Override
    protected void read(final BufferedReader br) throws Exception {
        XmlHangingProtocolSequenceParser.getInstance().parse(this, br);
    }

    public static void checkHPName(HangingProtocolData hp, List<HangingProtocolData> newList) {
        // Every whitespace-plus-parenthesised-number suffix is removed first, so "Screening (2)"
        // becomes "Screening" before renumbering.
        hp.setName(hp.getName().replaceAll("\\s\\(\\d+\\)", ""));
        String firstName = hp.getName();
        int j = 1;
        // The predicate reads hp.getName() on each pass, so it tests the latest candidate. With
        // "Screening" and "screening (2)" in newList, the name becomes "Screening (2)", then
        // "Screening (3)", where the loop stops. Numbering starts at 2 because j is incremented
        // before use.
        while (IterableUtils.find(newList, new Predicate<HangingProtocolData>() {
            @Override
            public boolean evaluate(HangingProtocolData object) {
                return object.getName().equalsIgnoreCase(hp.getName());
            }
        }) != null) {
            j++;
            hp.setName(firstName + " (" + j + ")");
        }
    }

    @Override
    protected void write(final BufferedWriter br) throws Exception {
        // Only a client writes this hand-built XML; any other instance uses the inherited Info
        // format.
        if (thisLorratecApplication.isCurrentInstanceAClient()) {
            br.write("<HANGING_PROTOCOL_SEQUENCE>\n");
            br.write("\t<NAME>" + getName() + "</NAME>\n");
            br.write("\t<DESCRIPTION>" + getDescription() + "</DESCRIPTION>\n");
            br.write("\t<PRECONFIGURED_PRESETS_DIR>" + getPresetGroup() + "</PRECONFIGURED_PRESETS_DIR>\n");
            for (final HangingProtocolData hp : sequence) {
                br.write("\t<HANGING_PROTOCOL>\n");
                String hpName = hp.getName();
                br.write("\t\t<NAME>" + hpName + "</NAME>\n");
                final Map<String, String> props = hp.getCustomDisplayLayoutProperties();
                // CUSTOM_PROPERTIES is opened only when there are display properties, a positive
                // compare-with-history value or a positive overlap percentage. Otherwise the
                // protocol element is closed right after its name.
                if (!(!props.isEmpty() || hp.getCompareWithHistory() > 0 || hp.getPartialViewOverlappingPercentage() > 0)) {
                    br.write("\t</HANGING_PROTOCOL>\n");
                } else {
                    br.write("\t\t<CUSTOM_PROPERTIES>\n");
                    if (!props.isEmpty()) {
                        final Set<String> keySet = props.keySet();
                        for (final String string : keySet) {
                            final String prop = props.get(string);
                            // Entries whose value is null are left out rather than written as the
                            // text null.
                            if (prop != null) {
                                br.write("\t\t\t<DISPLAY>" + string + "=" + prop + "</DISPLAY>\n");
                            }
                        }
                    }
                    if (hp.getCompareWithHistory() > 0) {
                        // The value written is the literal N-1, then a tab, then the compare
                        // order's name.
                        br.write("\t\t\t<HANGING_PROTOCOL>" + HangingProtocolField.P_COMPARE_WITH_HISTORY.getName() + "=N-1\t"
                                + hp.getCompareWithHistoryOrder().getName() + "</HANGING_PROTOCOL>\n");
                    }

                    // Written only when isPartialView is true, and then the flag and the overlap
                    // percentage are emitted together.
                    if (hp.isPartialView()) {
                        br.write("\t\t\t<HANGING_PROTOCOL>" + HangingProtocolField.P_PARTIAL_VIEW.getName() + "=Yes</HANGING_PROTOCOL>\n");
                        br.write("\t\t\t<HANGING_PROTOCOL>" + HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING.getName() + "="
                                + hp.getPartialViewOverlappingPercentage() + "</HANGING_PROTOCOL>\n");
                    }

                    br.write("\t\t</CUSTOM_PROPERTIES>\n");
                    br.write("\t</HANGING_PROTOCOL>\n");
                }
            }
            br.write("</HANGING_PROTOCOL_SEQUENCE>\n");
        } else {
            super.write(br);
        }
    }

    public boolean isInScope(final DocMM doc) {
        // True as soon as at least one protocol of the sequence applies to the study.
        return !findApplicableProtocols(doc).isEmpty();
    }

    public List<HangingProtocolData> findApplicableProtocols(final DocMM doc) {
        // A fresh list in sequence order, so changing the result does not alter the sequence.
        final List<HangingProtocolData> protocols = new ArrayList<>();
        for (final HangingProtocolData hp : sequence) {
            if (HangingProtocolService.isInScope(hp.getApplicationCriteria(), doc)) {
                protocols.add(hp);
            }
        }
        return protocols;
    }

    public HangingProtocolData getPreset(String name) {
        // IterableUtils.find returns the first case-insensitive name match, or null when none
        // matches, so callers must handle null.
        HangingProtocolData hp = IterableUtils.find(sequence, new Predicate<HangingProtocolData>() {
            @Override
            public boolean evaluate(HangingProtocolData object) {
                return object.getName().equalsIgnoreCase(name);
            }
        });
        return hp;
    }

    /**
     * @return the sequence
     */
    public List<HangingProtocolData> getSequence() {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(List<HangingProtocolData> sequence) {
        this.sequence = sequence;
    }

    /**
     * @return the description
     */
    String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "HangingProtocolSequenceData{" + "sequence=" + sequence + ", description='" + description + '\'' + '}';
    }
}
