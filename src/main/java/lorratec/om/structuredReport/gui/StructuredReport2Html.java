package lorratec.om.structuredReport.gui;

import java.io.File;

import lorratec.om.structuredReport.StructuredReport;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesObjects;

/**
 * Generates a Html representation of the given {@link StructuredReport}
 * using the given template file.
 */
public class StructuredReport2Html {

    /** Represented report. */
    private final StructuredReport report;

    /** Used to generate the html representation. */
    private File template = null;

    /**
     * Html representation will contain links to open images. */
    private boolean generateLinks = true;

    public StructuredReport2Html(StructuredReport report, File template) {
        this.report = report;
        this.template = template;
    }

    public String getHtml()
            throws FileTemplateException {
        // The report's properties are the template context. The extra generatelinks entry is "yes"
        // or empty, so the template can test it for links.
        PropertiesObjects context =
                new PropertiesObjects("", report.getPropertiesObject());
        context.put("generatelinks",
                generateLinks ? "yes" : "");
        FileTemplate fileTemplate = new FileTemplate(context);
        // A null template, as left by setTemplate(null), is passed as is to the file template.
        return fileTemplate.generateFromFile(template);
    }

    public File getTemplate() {
        return template;
    }

    public void setTemplate(File template) {
        this.template = template;
    }

    public StructuredReport getReport() {
        return report;
    }

    public void setGenerateLinks(boolean b) {
        generateLinks = b;
    }

}
