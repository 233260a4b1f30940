package lorratec.om.label;

import java.awt.Color;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lorratec.generic.thisLorratecApplication;

/**
 * Utility class for managing Label
 */
public final class LabelUtils {
    private LabelUtils() {
    }

    /**
     * Creates Labels for communities.
     *
     * @return a list containing the label used to identify documents entered via the TM-Community
     */
    public static List<Label> createCommunityLabels() {
        // The identifying text comes from the "tm.community.identification.label" property and
        // falls back to "COMMUNITY" when the property is not set.
        final String labelSquare = thisLorratecApplication.getProperties("tm.community.identification.label", "COMMUNITY");

        Label label = new Label(
            "tm.community",
            labelSquare,
            "The label used to identify a document entered via the TM-Community",
            "",
            false,
            true,
            Color.BLUE,
            new LabelUser("tm-community"));

        // Collecting through a stream gives a fresh list holding exactly one label, so callers can
        // add labels to it.
        return Stream.of(label).collect(Collectors.toList());
    }

}
