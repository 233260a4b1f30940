/*
 * Fills a HangingProtocolSequenceData from the same document by unmarshalling it into the JAXB
 * HangingProtocolSequence classes and converting the result. The sequence list is replaced with a
 * new one. Each listed hanging protocol is then resolved by name in the named preset group, or in
 * the global HangingProtocolManager when that group is absent. Each resolved preset is copied,
 * customised from its CUSTOM_PROPERTIES content and appended. Unlike the DOM-based parser, it does
 * not check whether it runs on a client, and it skips unknown presets instead of stopping.
 */
package lorratec.om.hangingprotocol.sequence.parser.impl;

import com.lorratec.core.xml.JaxbUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.om.hangingprotocol.sequence.jaxb.HangingProtocolSequence;
import lorratec.om.hangingprotocol.sequence.parser.HangingProtocolSequenceParser;
import lorratec.om.hangingprotocol.wrapper.impl.mammo.MammoFlatHangingProtocolWrapper;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroup;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroupManager;

public final class XmlHangingProtocolSequenceParser implements HangingProtocolSequenceParser
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final HangingProtocolSequenceParser INSTANCE = new XmlHangingProtocolSequenceParser();

    private XmlHangingProtocolSequenceParser()
    {
    }

    public static HangingProtocolSequenceParser getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void parse(final HangingProtocolSequenceData hpsd,
                      final Reader hangingProtocolSequenceData)
    {
        // A null reader is rejected before unmarshalling; unmarshalling errors, by contrast, are
        // logged and swallowed, so the caller sees no exception and the target object is left as
        // it was.
        if (hangingProtocolSequenceData == null)
        {
            throw new IllegalArgumentException("reader cannot be null");
        }
        try
        {
            final HangingProtocolSequence parsedHangingProtocolSequence = (HangingProtocolSequence) JaxbUtils.unmarshall(HangingProtocolSequence.class,
                    hangingProtocolSequenceData);

            // The returned object is the same one passed in, so the result is not needed here.
            convertToHangingProtocolSequenceData(parsedHangingProtocolSequence,
                    hpsd);
        }
        catch (final JAXBException e)
        {
            LOGGER.error("Not able to unmarshall", e);
        }
    }

    private HangingProtocolSequenceData convertToHangingProtocolSequenceData(
                                                                             final HangingProtocolSequence parsedSequence,
                                                                             final HangingProtocolSequenceData hangingProtocolSequenceData)
    {
        hangingProtocolSequenceData.setName(parsedSequence.getName());
        hangingProtocolSequenceData.setTypeDescription(parsedSequence.getDescription());
        hangingProtocolSequenceData.setPresetGroup(parsedSequence.getPreconfiguredPresetsDir());

        // A fresh list replaces any entries the target held before, so parsing into the same
        // target twice does not duplicate them.
        hangingProtocolSequenceData.setSequence(new ArrayList<HangingProtocolData>());

        final ProtocolingPresetsGroup presets = ProtocolingPresetsGroupManager.getInstance()
                .getPresets(parsedSequence.getPreconfiguredPresetsDir());

        for (final HangingProtocolSequence.HangingProtocol hangingProtocol : parsedSequence.getHangingProtocol())
        {
            // strip the counter suffix
            final String name = hangingProtocol.getName()
                    .replaceAll("\\s\\(\\d+\\)", "");
            // The regex removes every occurrence of whitespace followed by a parenthesised number
            // anywhere in the name, so 'Mammo 4up (2)' is looked up as 'Mammo 4up'.
            HangingProtocolData preset = null;

            if (presets != null)
            {
                preset = (HangingProtocolData) presets.getHangingProtocolManager().getPreset(name);
            }
            else
            {
                preset = (HangingProtocolData) HangingProtocolManager.getInstance().getPreset(name);
            }

            // A name that resolves in neither manager is dropped without a message, and the loop
            // moves on.
            if (preset != null)
            {
                final HangingProtocolData hangingProtocolData = preset.copy();
                if (hangingProtocolData != null)
                {
                    if (hangingProtocol.getCustomProperties() != null
                            && hangingProtocol.getCustomProperties()
                                    .getContent() != null)
                    {
                        for (final Serializable serializable : hangingProtocol.getCustomProperties()
                                .getContent())
                        {
                            // The content list is mixed, so plain String text between the child
                            // elements is passed over; only wrapped DISPLAY or HANGING_PROTOCOL
                            // elements are read.
                            if (serializable instanceof JAXBElement<?>)
                            {
                                final JAXBElement element = (JAXBElement) serializable;

                                // String.split drops trailing empty strings, so 'zoom=' gives one
                                // piece and is skipped below, while 'a=b=c' gives three pieces and
                                // only 'a' and 'b' are used; keys and values are not trimmed here.
                                final String[] splitted = (element.getValue())
                                        .toString().split("=");

                                // skip properties without a key=value pair
                                if (splitted.length < 2)
                                {
                                    continue;
                                }

                                // QName.toString of an element in the empty namespace is just its
                                // local name, so the comparison is against 'DISPLAY' or
                                // 'HANGING_PROTOCOL', ignoring case.
                                if ("DISPLAY".equalsIgnoreCase(String.valueOf(element.getName())))
                                {
                                    hangingProtocolData.getCustomDisplayLayoutProperties()
                                            .put(splitted[0], splitted[1]);
                                }
                                else if ("HANGING_PROTOCOL".equalsIgnoreCase(String.valueOf(element.getName())))
                                {
                                    MammoFlatHangingProtocolWrapper.getInstance()
                                            .setProperty(hangingProtocolData,
                                                    splitted[0],
                                                    splitted[1]);
                                }
                            }
                        }
                    }
                    // The entry keeps its original name, including any counter suffix, while the
                    // preset lookup used the stripped form.
                    hangingProtocolData.setName(hangingProtocol.getName());
                    hangingProtocolData.setSequence(hangingProtocolSequenceData.getName());
                    hangingProtocolSequenceData.getSequence()
                            .add(hangingProtocolData);
                }
            }
        }

        return hangingProtocolSequenceData;
    }
}
