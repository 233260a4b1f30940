/*
 * Shows a properties page for the single selected browser element. It builds a template context
 * holding the element, the window type and, under allproperties, one PropAndValue for each
 * property name available for the element. Each PropAndValue renders its value on demand by
 * running the template on a {$name$} placeholder. An HTML viewer then renders
 * data/document_info_EN.html with that template. The action is offered only in dev mode and only
 * when that file exists.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.SimpleHtmlViewer;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.PropertiesObjects;

public class DisplayDocumentInformation extends BorneGUIAction {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public DisplayDocumentInformation(final BorneGUI browser) {
        super(browser, "displayDocumentInfo", Language.translate("Properties") + "...");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        final List<BrowserElement> selectedBrowserElements = getBrowser().getSelectedBrowserElements();
        // Works only on exactly one selection; with none or several it does nothing.
        if (selectedBrowserElements.size() != 1) {
            return;
        }

        final BrowserElement selected = selectedBrowserElements.get(0);
        final PropertiesObjects context = new PropertiesObjects("", selected);
        context.put("doc", selected);
        context.put("windowtype", "browser");

        final FileTemplate template = new FileTemplate(context);
        // Every property wrapper shares this template, so each value is generated from the same
        // context.
        final List propsAndvalues = getAllPropertiesAndValues(selected, template);
        context.put("allproperties", propsAndvalues);

        final File url = getTemplateFile();

        final SimpleHtmlViewer html = new SimpleHtmlViewer(getBrowser(), Language.translate("Properties"), null);
        html.setFileTemplate(template);
        html.setViewerUrl(url.getAbsolutePath());
        html.setVisible(true);
    }

    private List getAllPropertiesAndValues(final BrowserElement selected, final FileTemplate template) {
        final List availablePropertyNames = PropertiesObjects.getAvailablePropertyNames(selected);
        // Maps each available property name to a PropAndValue. Names are cast to String, so every
        // entry must be a String.
        return VectorUtilities.collect(availablePropertyNames, new Operation<Object, IPropertyObject>() {

            @Override
            public IPropertyObject perform(final Object object) {
                return new PropAndValue((String) object, template);
            }
        });
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled only for exactly one selected element. It is disabled for VIP patients, checking
        // only the first patient, and an element with no patient stays enabled.
        final List<basicElHeader> selectedElements = getBrowser().getSelectedElements();
        // Disabled for VIP patients. Only the first patient of the element is checked, and an
        // element with no patient is enabled.
        return (selectedElements.size() == 1)
                && (selectedElements.get(0).getDmRef().getPatients().isEmpty()
                        || !selectedElements.get(0).getDmRef().getPatients().get(0).getVipStatus());
    }

    @Override
    public boolean isValid() {
        try {
            // getCanonicalFile can throw IOException. If it does, the error is logged and the
            // action is not offered.
            return thisLorratecApplication.isDevModeEnabled() && getTemplateFile().getCanonicalFile().exists();
        } catch (final IOException e) {
            LOGGER.error("Problem while getting the template files", e);
        }
        return false;
    }

    private File getTemplateFile() {
        // Resolved relative to the working directory, under data.
        return new File("data", "document_info_EN.html");
    }

    /**
     * Pairs a property name with the template, so the value is computed only when getValue is
     * called.
     */
    public static class PropAndValue implements IFunctionProperties {
        private final FileTemplate template;
        private final String propertyName;

        public PropAndValue(final String propertyName, final FileTemplate fileTemplate) {
            this.propertyName = propertyName;
            this.template = fileTemplate;
        }

        @Override
        public String getCategory() {
            // Every wrapper reports the same category, property.
            return "property";
        }

        public String getName() {
            return this.propertyName;
        }

        public Object getValue() {
            try {
                // For a property named size, the template renders the string {$size$} against its
                // context.
                return this.template.generateFromString("{$" + this.propertyName + "$}");
            } catch (final FileTemplateException e) {
                // On a template failure the error is logged and a fixed italic HTML marker is
                // returned in place of the value.
                LOGGER.error("Problem", e);
            }
            return "<i>Internal error</i>";
        }
    }
}
