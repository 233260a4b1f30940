/*
 * Converts between plain text and HTML body text using two static maps, character to entity and
 * entity to character. The lazily created singleton fills both from a built-in table and then from
 * htmlConversion.txt in localCfgPath, whose entries override built-in ones with the same key.
 * Escaping and unescaping apply fixed rules for "&", "<", ">" and line breaks plus the map
 * replacements, while removeAllFormatting decodes entities and strips tags.
 */
package lorratec.util;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;

import lorratec.generic.thisLorratecApplication;

public class HtmlUtilities 
{
    /**
     * Shared by every instance; filled only in initialise and never cleared.
     */
    private static HashMap<String, String> charToHtml = new HashMap<String, String>();
    private static HashMap<String, String> htmlToChar = new HashMap<String, String>();
    
    private static HtmlUtilities instance = null;
    
    /**
     * Character and entity pairs read two at a time, so the array needs an even length.
     */
    private static String[] basicHtmlTags = {"£", "&pound;",
        "©", "&copy;",
        "®", "&reg;",
        "°", "&deg;",
        "±", "&plusmn;",
        "²", "&sup2;",
        "³", "&sup3;",
        "µ", "&micro;",
        "¼", "&frac14;",
        "½", "&frac12;",
        "¾", "&frac34;",
        "À", "&Agrave;",
        "Á", "&Aacute;",
        "Â", "&Acirc;",
        "Ã", "&Atilde;",
        "Ä", "&Auml;",
        "Å", "&Aring;",
        "Æ", "&AElig;",
        "Ç", "&Ccedil;",
        "È", "&Egrave;",
        "É", "&Eacute;",
        "Ê", "&Ecirc;",
        "Ë", "&Euml;",
        "Ì", "&Igrave;",
        "Í", "&Iacute;",
        "Î", "&Icirc;",
        "Ï", "&Iuml;",
        "Ò", "&Ograve;",
        "Ó", "&Oacute;",
        "Ô", "&Ocirc;",
        "Õ", "&Otilde;",
        "Ö", "&Ouml;",
        "×", "&times;",
        "Ø", "&slash;",
        "Ù", "&Ugrave;",
        "Ú", "&Uacute;",
        "Û", "&Ucirc;",
        "Ü", "&Uuml;",
        "Ý", "&Yacute;",
        "Þ", "&THORN;",
        "ß", "&szlig;",
        "à", "&agrave;",
        "á", "&aacute;",
        "â", "&acirc;",
        "ã", "&atilde;",
        "ä", "&auml;",
        "å", "&aring;",
        "æ", "&aelig;",
        "ç", "&ccedil;",
        "è", "&egrave;",
        "é", "&eacute;",
        "ê", "&ecirc;",
        "ë", "&euml;",
        "ì", "&igrave;",
        "í", "&iacute;",
        "î", "&icirc;",
        "ï", "&iuml;",
        "ð", "&eth;",
        "ñ", "&ntilde;",
        "ò", "&ograve;",
        "ó", "&oacute;",
        "ô", "&ocirc;",
        "õ", "&otilde;",
        "ö", "&ouml;",
        "÷", "&divide;",
        "ø", "&oslash;",
        "ù", "&ugrave;",
        "ú", "&uacute;",
        "û", "&ucirc;",
        "ü", "&uuml;",
        "ý", "&yacute;",
        "þ", "&thorn;",
        "ÿ", "&yuml;",
        "Œ", "&OElig;",
        "œ", "&oelig;",
        "Š", "&Scaron;",
        "š", "&scaron;",
        "ˆ", "&circ;",
        "‘", "&lsquo;",
        "’", "&rsquo;",
        "“", "&ldquo;",
        "”", "&rdquo;",
        "„", "&bdquo;"};    
    
    
    private void initialise()
    {
        try
        {
            for ( int i=0; i<basicHtmlTags.length; i+=2)
            {
                charToHtml.put(basicHtmlTags[i], basicHtmlTags[i+1]);
                // Keys starting with "&" are only encoded, never decoded, so such a rule gets no
                // reverse mapping.
                if (!basicHtmlTags[i].startsWith("&"))
                    htmlToChar.put(basicHtmlTags[i+1], basicHtmlTags[i]);
            }
            
            System_Out_Display.addSaveMsg("Initialising HtmlUtilities from ["+
                new File(thisLorratecApplication.getProperties("localCfgPath"), "htmlConversion.txt").getCanonicalPath()+
                "]");

            ConfigurationFileCommon config = new ConfigurationFileCommon(
                new File(thisLorratecApplication.getProperties("localCfgPath"), "htmlConversion.txt"));
            
            config.load(new ConfigurationFileCommon.IConfigurationFileListener()
            {
                public boolean onPropertyDefinition(Property property) throws ConfigurationFileCommon.ParsingException
                {
                    String name = property.getName();
                    String value = property.getValue();
                    
                    // A file entry replaces a built-in one with the same name, while the old
                    // reverse stays: a line mapping "é" to "&#233;" leaves both "&eacute;" and
                    // "&#233;" decoding to "é".
                    charToHtml.put(name, value);
                    if ( !name.startsWith("&"))
                        htmlToChar.put(value, name);
                    return true;
                }
            }, null, false);

            
            
            
            
        }
        catch (Throwable t)
        {
            // A missing or malformed file is logged, and the maps keep the built-in entries plus
            // any file entries read before the failure.
            System_Out_Display.addSaveError(t, "Reading htmlConversion.txt");
        }
        
    }
    
    /**
     * The first call creates the instance and loads the maps; later calls return that same
     * instance.
     */
    public static HtmlUtilities getInstance()
    {
        if ( instance == null)
        {
            instance = new HtmlUtilities();
            instance.initialise();
        }
        return instance;
    }
    
    /**
     * Only the instance is dropped; the static maps keep their entries, so the next getInstance
     * reloads the file on top of them.
     */
    public static void reset()
    {
        instance = null;
    }
    
    /**
     * Text must be non-null. Escapes the three markup characters, turns "\n" into "<br />", then
     * swaps each mapped character for its entity, e.g. "a<b\né" becomes "a&lt;b<br />&eacute;".
     */
    public String convertBodyTextToHtml(String text)
    {
        String result = new String(text);
        
        // The ampersand must be escaped first, or the "&lt;" and "&gt;" produced next would be
        // escaped twice.
        result = result.replaceAll("&", "&amp;");
        result = result.replaceAll("<", "&lt;");
        result = result.replaceAll(">", "&gt;");
        result = result.replaceAll("\n", "<br />");
        
        
        System.out.println("HtmlUtilities.convertBodyTextToHtml: charToHtml = "+charToHtml);
        
        
        // HashMap order is unspecified, which matters only if one mapping's key occurs inside
        // another mapping's output.
        for (String character : charToHtml.keySet())
        {
        	
        	
            result = StringUtilities.replace(result, character, charToHtml.get(character));
        }

        
        
        return result;
    }
    
    /**
     * Turns "<br />" and "</p>" in either case into line breaks, leaving other tags, then decodes
     * mapped and fixed entities, e.g. "x&lt;y&eacute;<br />" becomes "x<yé\n".
     */
    public String convertHtmlBodyTextToSimpleText(String html)
    {
        String result = html.replaceAll("<BR />", "\n");
        result = result.replaceAll("<br />", "\n");
        result = result.replaceAll("</P>", "\n");
        result = result.replaceAll("</p>", "\n");

        for (String character : htmlToChar.keySet())
        {
            result = StringUtilities.replace(result, character, htmlToChar.get(character));
        }

        // The ampersand is decoded after the other entities so that "&amp;lt;" becomes "&lt;"
        // rather than "<".
        result = StringUtilities.replace(result, "&amp;", "&");
        result = StringUtilities.replace(result, "&lt;", "<");
        result = StringUtilities.replace(result, "&gt;", ">");
        result = StringUtilities.replace(result, "&nbsp;", " ");
        
        return result;
        
    }

    
    /**
     * Decodes mapped entities first, then removes each "<...>" span, e.g. "<b>Hi</b> &eacute;"
     * becomes "Hi é"; a "<" with no later ">" stops the stripping and stays in the result.
     */
    public String removeAllFormatting(String html)
    {
        String result = new String(html);        
    
        for (String character : htmlToChar.keySet())
        {
            result = StringUtilities.replace(result, character, htmlToChar.get(character));
        }

        
        // Each pass searches again from the start, since cutting a tag shifts every later
        // position.
        for (int pos = result.indexOf("<"); pos != -1;  pos = result.indexOf("<"))
        {
            int posSemicol = result.indexOf(">", pos);
            if ( posSemicol != -1)
                result = result.substring(0, pos) + result.substring(posSemicol+1);
            else
                break;
        }
        
        return result;
    }
    
    /**
     * Formats red, green and blue as two-digit uppercase hex and ignores alpha: (255, 128, 0)
     * gives "#FF8000".
     */
    public static String toHtmlColor(Color color)
    {
        return String.format("#%02X%02X%02X", 
            color.getRed(), 
            color.getGreen(), 
            color.getBlue());
    }
    
    
}
