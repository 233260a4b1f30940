/*
 * Checks in the background whether a newer version of the application can be downloaded. The
 * caller sets the installed version and the language, then calls check, which starts a named
 * thread. That thread fills a URL template with both values, reads the server reply as UTF-8 text,
 * logs it and parses it as XML. When the reply names a version higher than the installed one, a
 * dialog offering the download is shown. Network, template and parse failures are only logged.
 * Both setters must be called before check, since the URL and the version comparison read those
 * fields.
 */
package lorratec.entity.tmrgp;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.charset.Charsets;
import lorratec.util.properties.PropertiesObjects;

/**
 * Version update.
 */
public class TmrgpUpdateCheck
{
    private final Frame frame;
    /**
     * Installed version: fills the version placeholder of the URL and is compared with the
     * server's version.
     */
    private String versionNumber;
    private String language;
    
    public TmrgpUpdateCheck(final Frame frame)
    {
        this.frame = frame;
    }
    
    public void setVersion(final String versionNumber)
    {
        this.versionNumber = versionNumber;
    }
    
    public void setLanguage(final String myLanguage)
    {
        this.language = myLanguage;
    }
    
    /**
     * Returns at once; the request, the parsing and any dialog all run on the thread named
     * CheckTMRGPUpgrade.
     */
    public void check()
    {
        final Thread thread = new Thread(new Runnable()
        {
            @Override public void run()
            {
                checkNow();
            }
        }, "CheckTMRGPUpgrade");
        thread.start();
    }
    
    private void checkNow()
    {
        // Declared outside the try so the IO error message can name the failing URL; it stays null
        // when building the URL throws MalformedURLException, which is an IOException.
        URL url = null;
        try
        {
            url = buildUrl();
            final URLConnection connection = url.openConnection();
            final InputStream inputStream = connection.getInputStream();
            final String resultXml = convertStreamToString(inputStream);
            System_Out_Display.addSaveMsg("Upgrade: result received from server:" + resultXml);
            // The logged text is turned back into UTF-8 bytes for the parser, so what is logged is
            // exactly what gets parsed.
            final UpdateCheckResult result = parseResult(new ByteArrayInputStream(resultXml.getBytes(Charsets.UTF_8)));
            // A null result means the reply had no usable current version; otherwise the dialog
            // appears only when the server version compares higher than the installed one.
            if(result != null && result.isVersionAvailable(versionNumber))
            {
                final UpdateCheckDialog dlg = new UpdateCheckDialog(frame, result);
                dlg.setVisible(true);
            }
        } catch (IOException e)
        {
            System_Out_Display.addSaveError(e, "Error while checking for upgrade on " + (url == null ? "wrong URL" : url.toExternalForm()));
        } catch (FileTemplateException e)
        {
            System_Out_Display.addSaveError(e, "Error while computing upgrade URL");
        } catch (ParserConfigurationException | SAXException e)
        {
            System_Out_Display.addSaveError(e, "Error while parsing HTTP response");
        }
    }
    
    /**
     * Reads the tmrgpUpdateUrl property, passing the built-in template as default, and fills it
     * from a context whose language and version names match the template's placeholders.
     */
    URL buildUrl() throws FileTemplateException, MalformedURLException
    {
        final  String urlTemplate = thisLorratecApplication.getProperties("tmrgpUpdateUrl", "http://vendor.example/tmrgpUpdate?version={$version$}&lang={$language$}");
        final PropertiesObjects context = new PropertiesObjects();
        context.put("language", language);
        context.put("version", versionNumber);
        final FileTemplate fileTemplate = new FileTemplate(context);
        final String url = fileTemplate.generateFromString(urlTemplate);
        return new URL(url);
    }
    
    /**
     * Returns null when the reply lacks a non-blank currentversion element. Otherwise it holds the
     * trimmed version, the message or a translated default, and the upgrade URL or the fixed
     * fallback page when the given URL is blank or not http or https. The message and the URL are
     * stored untrimmed.
     */
    UpdateCheckResult parseResult(final InputStream inputStream) throws ParserConfigurationException, SAXException, IOException
    {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the response comes from the network: do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
        final Document document = documentBuilder.parse(inputStream);
        final Element documentElement = document.getDocumentElement();

        final UpdateCheckResult result = new UpdateCheckResult();
        final String version = getTextValue(documentElement, "currentversion");
        if(version == null || version.trim().isEmpty())
        {
            // result is not a valid xml with an update
            return null;
        }
        result.setCurrentVersion(version.trim());
        // default strings if url and message are not set
        String message = getTextValue(documentElement, "message");
        if(message == null || message.trim().isEmpty())
        {
            result.setMessage(Language.translate("A new version is available. Donwload and install this version?"));
        }
        else
        {
            result.setMessage(message);
        }
        String url = getTextValue(documentElement, "upgradeurl");
        if(url == null || url.trim().isEmpty() || !isWebUrl(url))
        {
            result.setUrl("http://vendor.example/tmrgp");
        }
        else
        {
            result.setUrl(url);
        }
        return result;
    }
    
    /**
     * Only http and https count, in any letter case; text that cannot be parsed as a URL gives
     * false instead of throwing.
     */
    private static boolean isWebUrl(final String url) {
        try {
            final String protocol = new URL(url.trim()).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    /**
     * Takes the first element with that tag name at any depth and returns its first child's value.
     * For a text child this is the text up to the first non-text node, and for an element child it
     * is null. A missing tag or an empty element also gives null.
     */
    private String getTextValue(final Element ele, final String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) {
            Element el = (Element)nl.item(0);
            Node child = el.getFirstChild();
            if (child != null) {
                textVal = child.getNodeValue();
            }
        }
        return textVal;
    }
    
    /**
     * Reads the whole stream as UTF-8 in chunks of 1024 characters and closes the stream even when
     * reading fails; a null stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
     
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, Charsets.UTF_8));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {        
            return "";
        }
    }

}
