/*
 * Reads worklist values out of an XML message for WkReader. loadFile parses the message once and
 * must run before the other calls, since until then xml is null. getInformation resolves each spec
 * against the parsed tree, starting at the document root or, when the spec begins with the
 * repeater path given by setRepeater, at one of the repeated elements. getNumberOfRepetitions
 * counts those elements so WkReader knows how many WkObjects to build.
 */
package telvetro.worklist;

import java.io.BufferedReader;

import org.w3c.dom.Element;

import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

public class XmlWkReader extends WkReader.MessageReader
{
    XmlUtilities xml = null;

    @Override
    protected void loadFile(BufferedReader fileContents) throws Exception
    {
        xml = new XmlUtilities(fileContents, false);
    }

    @Override
    protected String getInformation(String spec, int repetition)
    {
        try
        {
            Element elem = null;

            if (spec.startsWith(repeater))
            {
                elem = getRepeatedElement(repetition);
                // Drops the repeater prefix and the comma after it: with repeater ORDERS,ORDER the
                // spec ORDERS,ORDER,PATIENT,NAME becomes PATIENT,NAME, read under the chosen
                // ORDER.
                spec = spec.substring(repeater.length() + 1);
            }
            else
            {
                elem = xml.getDocumentElement();
            }

            String[] tokens = StringUtilities.getTokens(spec, ",", false);

            for (int i = 0; i < tokens.length - 1; i++)
             elem = xml.getElement(elem, tokens[i], true);

            // The last token lists alternatives split by |, each joining + parts with ^; for
            // FAMILY+GIVEN|FULLNAME, values Doe and John give Doe^John, and FULLNAME is read only
            // when both parts are empty.
            String[] comp_or = StringUtilities.getTokens(tokens[tokens.length - 1], "|", false);

            for (String aComp_or : comp_or)
            {
                String[] components = StringUtilities.getTokens(aComp_or, "+", false);
                String result = "";
                for (String component1 : components)
                {
                    try
                    {
                        String component = xml.getElementCData(elem, component1, true);
                        if (component != null)
                        {
                            if (!result.isEmpty() && !component.isEmpty())
                            {
                                result = result + "^";
                            }
                            result = result + component;
                        }
                    }
                    catch (Throwable e)
                    {
                    }
                }
                if (!result.isEmpty())
                {
                    return result;
                }
            }

            return "";
        }
        catch (Throwable e)
        {
            // Any failure, such as a missing element or an index past the last repetition, yields
            // an empty string.
            return "";
        }
    }

    private Element getRepeatedElement(int repetition) throws XMLParsingException
    {
        String[] tokens = StringUtilities.getTokens(repeater, ",", false);
        Element elem = xml.getDocumentElement();
        for (int i = 0; i < tokens.length - 1; i++)
            elem = xml.getElement(elem, tokens[i], true);

        // The repetition is a zero-based index among the children named by the last repeater
        // token.
        return (Element) xml.GetChildNodesByTagName(elem, tokens[tokens.length - 1]).elementAt(repetition);
    }

    @Override
    protected int getNumberOfRepetitions()
    {
        try
        {
            String[] tokens = StringUtilities.getTokens(repeater, ",", false);
            Element elem = xml.getDocumentElement();
            for (int i = 0; i < tokens.length - 1; i++)
                elem = xml.getElement(elem, tokens[i], true);

            int size = xml.GetChildNodesByTagName(elem, tokens[tokens.length - 1]).size();
            // Returns at least 1, so a message without repeated elements still yields one WkObject
            // filled from root paths.
            return size > 0 ? size : 1;
        }
        catch (XMLParsingException e)
        {
            return 0;
        }
    }
}
