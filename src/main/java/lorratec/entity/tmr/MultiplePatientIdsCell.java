/*
 * Fills in the text, icon, tooltip and alignment of a table cell showing a patient's identifiers,
 * using fields inherited from DefaultComplexCellInfo. The full constructor picks either the
 * secondary-issuer value or the primary value and flags temporary IDs with a warning icon. It can
 * also build an HTML tooltip listing every identifier with its issuer. The static helpers build
 * that list, one for a single patient and one that merges several patients and marks disagreeing
 * values.
 */
package lorratec.entity.tmr;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.ImageIconManager;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Language;

public class MultiplePatientIdsCell extends DefaultComplexCellInfo {

    public MultiplePatientIdsCell(PersonIdentifiers personIdentifiers) {
        // Shows the primary identifier and builds the tooltip.
        this(personIdentifiers, false, true);
    }

    public MultiplePatientIdsCell(List<PersonIdentifier> identifiers) {

        // Only the first identifier's value is used, and neither icon nor tooltip is set; an empty
        // list leaves the text as inherited.
        if (identifiers.size() > 0) {
            PersonIdentifier personIdentifier = identifiers.get(0);
            text = personIdentifier.getValue();

        }
    }

    public MultiplePatientIdsCell(PersonIdentifiers personIdentifiers, boolean showSecondaryId, boolean defineTooltip) {

        if (showSecondaryId) {

            // Without a configured secondary issuer the global identifier is shown instead; when
            // the chosen identifier is absent the text is empty. This branch never sets the
            // warning icon.
            Issuer secondary = IssuerManager.getSecondaryIssuer();
            PersonIdentifier personIdentifier;
            if (secondary == null) {
                personIdentifier = personIdentifiers.getGlobalIdentifier();
            } else {
                personIdentifier = personIdentifiers.getIdentifierFromIssuer(secondary);
            }
            if (personIdentifier != null) {
                text = personIdentifier.getValue();
            } else {
                text = "";
            }
        } else {
            PersonIdentifier personIdentifier = personIdentifiers.getPrimaryIdentifier();
            // When not a local instance, a primary identifier that is neither local nor temporary
            // is prefixed with its issuer, e.g. "(XYZ) 123". A header without Patient ID (the Q/R
            // "No result for this query" row) has no primary identifier: empty text, as above.
            if (personIdentifier == null) {
                text = "";
            } else if (!IssuerManager.getInstance().localInstance && !personIdentifier.isLocal() && !personIdentifier.isTemporary()) {
                text = "(" + displayIssuerInfo(personIdentifier) + ") " + personIdentifier.getValue();
            } else {
                text = personIdentifiers.getPrimaryValue();
            }
            // The warning tooltip opens with <html> and gets its closing tag in the defineTooltip
            // block below.
            if (personIdentifier != null && personIdentifier.isTemporary()) {
                icon = ImageIconManager.getInstance().retrieveIconFromName("dialog-warning-orange_16.png");
                tooltip = "<html><strong>" + Language.translate("Warning: Patient has a temporary ID !") + "</strong>";
            }
        }

        if(defineTooltip){
            if (!personIdentifiers.getAllIdentifiers().isEmpty()) {
                StringBuilder tooltipText = identifiersTooltips(personIdentifiers);

                // Right alignment with text leading the icon is applied only when there is at
                // least one identifier to list.
                alignmentX = SwingConstants.RIGHT;
                horizontalTextPosition = SwingConstants.LEADING;

                if(StringUtils.isNotEmpty(tooltip)) {
                    // When a warning is already present, a horizontal rule separates it from the
                    // identifier list.
                    tooltip += "\n <hr style = \"border-top: 6px solide #bbb\"; border-radius: 3px;>";
                    tooltip += tooltipText.substring(0, tooltipText.length() - 1);
                } else {
                    tooltip = tooltipText.substring(0, tooltipText.length() - 1);
                }
            }
            // Example: a temporary ID already starts with <html>, so only </html> is appended; a
            // list-only tooltip gets both tags. An empty tooltip becomes null so the cell shows
            // none.
            if(StringUtils.isNotEmpty(tooltip) ) {
                tooltip += "</html>";
                if(!tooltip.startsWith("<html>")) {
                    tooltip = "<html>" + tooltip;
                }
            } else {
                tooltip = null;
            }
        }
    }

    /**
     * One definition-list entry per identifier, shaped like '- 123 (issuer)', under a translated
     * heading; no html wrapper is added here.
     */
    public static StringBuilder identifiersTooltips(PersonIdentifiers personIdentifiers) {

        StringBuilder tooltipText = new StringBuilder();
        tooltipText.append("<DL><DT><strong>").append(Language.translate("Patient identifiers")).append("</strong></DT>");
        for(PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
            tooltipText.append("<DD>").append(" - ").append(identifier.getValue());
            tooltipText.append("<em>").append(" (").append(displayIssuerInfo(identifier)).append(")</em>").append("</DD>");

        }

        tooltipText.append("</DL>");
        return tooltipText;
    }

    /**
     * Each issuer is listed once, at its first occurrence across the patients in list order, and
     * an identifier is compared only with the same issuer's identifier in later patients. Example:
     * patient A with 1 and patient B with 2 for issuer X yields '- 1 (X) ?' and '- 2 (X) ?' and a
     * true result.
     */
    public static boolean identifiersTooltips(StringBuilder tooltipText, List<PersonIdentifiers >personIdentifiersList) {

        boolean differentsIds = false;
        List<Issuer> identifiersDisplayed = new ArrayList<Issuer>();
        tooltipText.append("<DL><DT><strong>").append(Language.translate("Patient identifiers")).append("</strong></DT>");
        for(int i=0; i<personIdentifiersList.size(); i++) {
            for(PersonIdentifier identifier : personIdentifiersList.get(i).getAllIdentifiers()) {
                List<String> idToDisplay = new ArrayList<String>();

                idToDisplay.add(identifier.getValue());
                if(i+1 < personIdentifiersList.size()) {
                    for(int i1 = i+1; i1 < personIdentifiersList.size(); i1++) {
                        PersonIdentifier pid = personIdentifiersList.get(i1).getIdentifierFromIssuer(identifier.getIssuerObject());
                        // Equal values, or a later patient lacking that issuer, add nothing; any
                        // difference sets the result to true even for an issuer already listed.
                        if(pid != null && !StringUtils.equals(pid.getValue(), identifier.getValue()) ) {
                            differentsIds = true;
                            idToDisplay.add(pid.getValue());
                        }
                    }
                }

                if(!identifiersDisplayed.contains(identifier.getIssuerObject())) {
                    if(idToDisplay.size()==1) {
                        tooltipText.append("<DD>").append(" - ").append(identifier.getValue());
                        tooltipText.append("<em>").append(" (").append(displayIssuerInfo(identifier)).append(")</em>").append("</DD>");
                    } else {
                        String issuerDisplayed = displayIssuerInfo(identifier);
                        for(String s : idToDisplay) {
                            tooltipText.append("<DD>").append(" - ").append(s);
                            tooltipText.append("<em>").append(" (").append(issuerDisplayed).append(")</em>").append(" <strong>?</strong>").append("</DD>");
                        }
                    }
                    identifiersDisplayed.add(identifier.getIssuerObject());
                }
            }
        }

        tooltipText.append("</DL>");

        return differentsIds;
    }

    /**
     * Replaces the tooltip as given, without the html wrapping the constructor applies.
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Prefers the display name of the matching registered issuer, then the issuer's namespace,
     * then its OID, and finally a translated 'unknown'.
     */
    private static String displayIssuerInfo(PersonIdentifier identifier) {
        Issuer issuer = identifier.getIssuerObject();
        Issuer displayIssuer = IssuerManager.getInstance().findIssuer(issuer);
        if(displayIssuer!=null) {
            return displayIssuer.displayName;
        }
        if (StringUtils.isNotEmpty(issuer.namespace)) {
            return issuer.namespace;
        }
        if (StringUtils.isNotEmpty(issuer.oid)) {
            return issuer.oid;
        }
        return Language.translate("unknown");
    }

}
