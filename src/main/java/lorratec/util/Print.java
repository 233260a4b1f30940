package lorratec.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import lorratec.util.properties.PropertiesObjects;

/**
 * Printing utilities.
 */

public final class Print {

    /**
     * Prints the passed HTML into a display image.
     * <p/>
     * See also "printHtmlTemplate", which also supports resources symbols and extends image scaling.
     *
     * @param g           current GraphicsContext to print on
     * @param boundary    image boundary rectangle; only its width/height is used
     * @param htmlSource  content that HTML view and rendering components can handle
     */
    public static void printHtml(Graphics g, final Dimension boundary, final String htmlSource) {
        printHtml(g, boundary, htmlSource, null);
    }

    /**
     * Prints the passed HTML into a display image.
     *
     * @param g            current GraphicsContext to print on
     * @param boundary     image boundary rectangle; only its width/height is used
     * @param htmlTemplate HTML file that may contain resource symbols, which are resolved against a passed PropertiesObjects
     * @param context      content to replace symbols in HTML by textual value, where all symbols are defined as ${Symbol}
     */
    public static void printHtmlTemplate(Graphics g, final Dimension boundary, final File htmlTemplate, final PropertiesObjects context) throws FileTemplateException {
        // The ${Symbol} placeholders are resolved before any rendering. A failure there comes out
        // as FileTemplateException.
        FileTemplate template = new FileTemplate(context);
        String html = template.generateFromFile(htmlTemplate);
        try {
            // find absolute file path as URL, e.g. from "D:\MedEzy\Bin\xx.htm" to "file:///D:/MedEzy/Bin/"
            // need to escape any URL character that is used by the local operating system in its file names, i.e. %20.
            // Problem: "file:///" doesn't work for file name with spaces, need extra "/" to make it reliable.
            URL url = new URL("file://" + "///" + StringUtilities.replace(htmlTemplate.getParentFile().getAbsolutePath() + File.separator, " ", "%20"));
            printHtml(g, boundary, html, url);
        } // must catch exception to avoid "overhanding" exception from upper methods
        catch (MalformedURLException e) {
            // MalformedURLException is wrapped, so callers only have to handle
            // FileTemplateException.
            throw new FileTemplateException(e, htmlTemplate.getPath(), e.toString());
        }
    }

    /**
     * Prints the passed HTML into a display image.
     * <p/>
     * This variant allows to pass printer resolution from actually caller.
     *
     * @param g            current GraphicsContext to print on
     * @param boundary     image boundary rectangle; only its width/height is used
     * @param htmlTemplate HTML file that may contain resource symbols, which are resolved against a passed PropertiesObjects
     * @param context      content to replace symbols in HTML by textual value, where all symbols are defined as ${Symbol}
     * @param resolution   (dpi) to base image scaling on, typically "resolution = Toolkit.getDefaultToolkit().getScreenResolution();"
     */
    public static void printHtmlTemplate(Graphics g, final Dimension boundary, final File htmlTemplate, final PropertiesObjects context, int resolution) throws FileTemplateException {

        // Provide ratio to account for resolution variances, where desktopDpi is 72.
        double factor = 72d / resolution;
        Graphics2D g2 = (Graphics2D) g;
        g2.scale(1 / factor, 1 / factor);
        printHtmlTemplate(g, new Dimension((int) (boundary.width * factor), (int) (boundary.height * factor)), htmlTemplate, context);
        // Undoes the earlier scale so that the caller gets its Graphics transform back. Nothing
        // restores it if rendering throws.
        g2.scale(factor, factor);
    }

    // ==============================================================================
    // Internal helper methods.
    // ==============================================================================

    // Use single instance of JEditorPane, to prevent "heavy" slow JEditorPane garbage collection.
    private static JEditorPane pane = null;
    private static javax.swing.text.View view = null;
    private static Object lock = new Object();

    /**
     * Prints the passed HTML into a display image.
     * <p/>
     * This variant adds support for a generic document base URL.
     *
     * @param g          current GraphicsContext to print on
     * @param boundary   image boundary rectangle; only its width/height is used
     * @param htmlSource content that HTML view and rendering components can handle
     * @param baseUrl    absolute URL path to current document/resource folder, ending with "/"
     */
    public static void printHtml(Graphics g, final Dimension boundary, final String htmlSource, URL baseUrl) {
        synchronized (lock) {
            if (pane == null) {
                pane = new JEditorPane();
                pane.setEditable(false);
                pane.setContentType("text/html");
                pane.setEditorKit(new MyHTMLEditorKit());
                HTMLDocument htmlDoc = (HTMLDocument) pane.getDocument();
                // -1 makes document loading synchronous, so the content is complete before
                // view.paint runs.
                htmlDoc.setAsynchronousLoadPriority(-1); // render completely before printing
                view = pane.getUI().getRootView(pane);
                pane.validate();
            }

            // Provide an absolute URL, so that any referenced image can be resolved properly.
            if (baseUrl != null) {
                ((HTMLDocument) pane.getDocument()).setBase(baseUrl);
            }

            pane.setText(htmlSource);

            int topBorderExcl = 0;
            // Always paints from the origin. Any translation has to come from the caller's
            // Graphics.
            Rectangle shape = new Rectangle(0, 0, boundary.width, boundary.height);
            view.paint(g, shape);
        }
    }

    // ==============================================================================
    // Enable setting image view to synchronous load.
    // ==============================================================================

    private static class MyHTMLEditorKit extends HTMLEditorKit {
        ViewFactory defaultFactory = new MyHTMLFactory();

        @Override
        public ViewFactory getViewFactory() {
            return defaultFactory;
        }
    }

    private static class MyHTMLFactory extends HTMLEditorKit.HTMLFactory {

        @Override
        public javax.swing.text.View create(Element element) {
            javax.swing.text.View view = super.create(element);
            // ImageView is switched to synchronous loading so that images are drawn in the same
            // paint pass instead of appearing later.
            if ((view != null) && (view instanceof ImageView)) {
                ((ImageView) view).setLoadsSynchronously(true);
            }
            return view;
        }
    }
}
