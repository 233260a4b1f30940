/*
 * Fills a HangingProtocolSequenceData by walking the sequence document through XmlUtilities DOM
 * queries. Name and description are always copied, but the rest runs only on a client instance and
 * only when the named preset group exists. For each HANGING_PROTOCOL entry, the referenced preset
 * is fetched from that group's manager, copied, numbered and adjusted by any DISPLAY and
 * HANGING_PROTOCOL key=value custom properties. The copy is then checked against the entries
 * already collected and appended to the sequence list. A single shared instance is reached through
 * getInstance.
 */
package lorratec.om.hangingprotocol.sequence.parser.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.om.hangingprotocol.sequence.parser.HangingProtocolSequenceParser;
import lorratec.om.hangingprotocol.wrapper.impl.mammo.MammoFlatHangingProtocolWrapper;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroup;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroupManager;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;

public final class FlatHangingProtocolSequenceParser implements HangingProtocolSequenceParser
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final HangingProtocolSequenceParser INSTANCE = new FlatHangingProtocolSequenceParser();

    private FlatHangingProtocolSequenceParser()
    {

    }

    public static HangingProtocolSequenceParser getInstance()
    {
        return INSTANCE;
    }

    /**
     * Decodes the hpsd document and fills the hp sequence accordingly.
     * 
     * @param hpsd pointer to object to fill
     * @param hangingProtocolSequenceData reader providing the document to parse
     * @exception IOException thrown if the document is not well formatted
     */
    @Override
    public void parse(final HangingProtocolSequenceData hpsd,
                      final Reader hangingProtocolSequenceData) throws IOException,
                                                               XmlUtilities.XMLParsingException
    {
        final XmlUtilities xml = new XmlUtilities(hangingProtocolSequenceData,
                false);

        // main element = HANGING_PROTOCOL_SEQUENCE
        final Element mainElem = xml.getDocumentElement();

        // NAME is read as optional (flag true) and DESCRIPTION as mandatory.
        hpsd.setName(xml.getElementCData(mainElem, "NAME", true));
        hpsd.setTypeDescription(xml.getElementCData(mainElem,
                "DESCRIPTION",
                false));

        // On a non-client instance parsing stops here, leaving the sequence with its name and
        // description but no preset group and no added hanging protocols.
        if (!thisLorratecApplication.isCurrentInstanceAClient())
        {
            return;
        }

        final String group = xml.getElementCData(mainElem,
                "PRECONFIGURED_PRESETS_DIR",
                false);

        final ProtocolingPresetsGroup presets = ProtocolingPresetsGroupManager.getInstance()
                .getPresets(group);

        // ignore sequence if group does not exist
        if (presets == null)
        {
            // When the group is missing, the preset group is not set and no entries are added; the
            // message is only built when debug logging is on.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Dir " + group
                        + " of preconfigured presets does not exist --> ignoring sequence");
            }

            return;
        }

        hpsd.setPresetGroup(group);

        final HangingProtocolManager hpm = presets.getHangingProtocolManager();

        final List<Node> hps = xml.GetChildNodesByTagName(mainElem,
                "HANGING_PROTOCOL");

        // Counts only entries whose preset was found, so with three entries that all resolve, the
        // copies get indexes 0, 1 and 2.
        int index = 0;

        for (Node node : hps)
        {
            final Element hpElem = (Element) node;

            // get hp from group
            final String hpName = xml.getElementCData(hpElem, "NAME", false);
            final HangingProtocolData hpOr = (HangingProtocolData) hpm.getPreset(hpName);

            if (hpOr == null)
            {
                LOGGER.error("Referenced HP " + hpName + " does not exist");
                // An unknown name ends the whole loop: later entries are not read, while copies
                // already appended stay in the sequence.
                break;
            }

            // Custom properties, index and sequence name are applied to the object returned by
            // copy(), not to the preset held by the group manager.
            final HangingProtocolData hp = hpOr.copy();
            hp.setIndex(index++);

            // custom parameters for HP
            final Element customElem = xml.getElement(hpElem,
                    "CUSTOM_PROPERTIES",
                    true);

            if (customElem != null)
            {
                // display props
                List<Node> customDisplay = xml.GetChildNodesByTagName(customElem,
                        "DISPLAY");

                for (Node custom : customDisplay)
                {
                    String textContent = xml.getElementCData((Element) custom);
                    List<String> prop = StringUtilities.getTokensList(textContent,
                            "=");
                    // Only text that splits on '=' into exactly two tokens is used; for DISPLAY
                    // text 'zoom = 2' the key 'zoom' maps to '2' after trimming, and any other
                    // token count is ignored without a message.
                    if (prop.size() == 2)
                    {
                        hp.getCustomDisplayLayoutProperties().put(prop.get(0)
                                .trim(),
                                prop.get(1).trim());
                    }
                }

                // hp props
                List<Node> customHP = xml.GetChildNodesByTagName(customElem,
                        "HANGING_PROTOCOL");

                for (Node custom : customHP)
                {
                    List<String> prop = StringUtilities.getTokensList(xml.getElementCData((Element) custom),
                            "=");
                    if (prop.size() == 2)
                    {
                        // HANGING_PROTOCOL custom entries are applied through the mammo wrapper as
                        // named properties of the copy instead of going into the display layout
                        // map.
                        MammoFlatHangingProtocolWrapper.getInstance()
                                .setProperty(hp,
                                        prop.get(0).trim(),
                                        prop.get(1).trim());
                    }
                }
            }

            // Runs before the copy is added, so the check sees only the entries collected earlier
            // in this sequence.
            HangingProtocolSequenceData.checkHPName(hp, hpsd.getSequence());

            hp.setSequence(hpsd.getName());

            // Appends to whatever list the sequence already holds; this parser does not clear it
            // first.
            hpsd.getSequence().add(hp);
        }
    }
}
