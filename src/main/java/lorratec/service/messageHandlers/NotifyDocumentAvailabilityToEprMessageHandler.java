/*
 * When the EPR document-availability property is on, this reads the configured structure format,
 * fetches the headers of the requested documents through the same service, and notifies each one
 * to the EPR. Every notification uses one shared thumbnail context and one thumbnail directory.
 * The answer holds true on success or when the feature is off. It holds an ErrorMessage when the
 * format is missing, when it is not one of the three accepted values, or when any step throws.
 * Missing or invalid formats go to the watchdog when it is enabled and are otherwise shown as an
 * emergency.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.UserIdentification;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.PresentationThumbStructureFormat;
import lorratec.om.utils.EprUtils;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.service.interfaces.NotifyDocumentAvailabilityToEprMessage;
import lorratec.util.StringVector;
import lorratec.util.System_Out_Display;

public class NotifyDocumentAvailabilityToEprMessageHandler implements MessageHandler<NotifyDocumentAvailabilityToEprMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * The switch is read once per call; with the default of false the handler does nothing else
     * and still answers true.
     */
    private static final String PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_ENABLED = "epr.documentAvailabilityNotification.enabled";

    private static final boolean PROPERTY_DEFAULT_EPR_DOC_AVAIL_NOTIF_ENABLED = false;

    /**
     * Must hold the text of one of the three formats accepted in perform; the template path
     * property below is used only for the template format.
     */
    private static final String PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_STRUCTURE_FORMAT = "epr.documentAvailabilityNotification.structureFormat";

    private static final String PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_TEMPLATE_RELATIVE_FILE_PATH = "epr.documentAvailabilityNotification.templateRelativeFilePath";

    @Override
    public Message perform(final NotifyDocumentAvailabilityToEprMessage msg, final MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();

        final boolean notificationEnabled = thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_ENABLED, PROPERTY_DEFAULT_EPR_DOC_AVAIL_NOTIF_ENABLED);

        if (notificationEnabled) {
            try {
                // Only these three formats are accepted. The joined text of their values is used
                // only in the error messages, and because it follows HashSet iteration its order
                // is not fixed.
                final Set<PresentationThumbStructureFormat> validStructureFormats = new HashSet<>(Arrays.asList(PresentationThumbStructureFormat.TEMPLATE, PresentationThumbStructureFormat.HL7, PresentationThumbStructureFormat.XML));
                final String validStructureFormatsText = validStructureFormats.stream().map(PresentationThumbStructureFormat::getValue).collect(Collectors.joining(", "));

                final String structureFormatText = thisLorratecApplication.getProperties(PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_STRUCTURE_FORMAT);

                // A missing property ends the call early with an error answer; no default format
                // is used.
                if (structureFormatText == null) {
                    final String logMessage = "Structure format not defined, process aborted. Please set the '" + PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_STRUCTURE_FORMAT + "' property with a valid value: " + validStructureFormatsText;
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(logMessage);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "community", "no-structure-format", logMessage);
                    } else {
                        System_Out_Display.addEmergency(logMessage);
                    }
                    answer.put(new ErrorMessage("error message = [" + logMessage + "]"));
                    return answer;
                }

                // Any text whose lookup does not give one of the three accepted constants falls to
                // the invalid-format branch below; an exception from the lookup ends in the outer
                // catch.
                final PresentationThumbStructureFormat structureFormat = PresentationThumbStructureFormat.get(structureFormatText);

                if (validStructureFormats.contains(structureFormat)) {

                    final String templateRelativeFilePath = thisLorratecApplication.getProperties(PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_TEMPLATE_RELATIVE_FILE_PATH);
                    final Set<String> docIds = msg.getDocIds();
                    final StringVector docIdsVector = new StringVector();
                    // The requested IDs are copied into a StringVector because the header request
                    // takes that type, so their order follows the set's iteration.
                    docIds.stream().forEach(docId -> docIdsVector.addElement(docId));

                    // The headers are fetched by running a GetHeaderMessage through the same
                    // service with the current session and user. Its answer must carry the
                    // document list in its first slot, or the cast fails and the outer catch
                    // answers with an error.
                    final Message getHeaderMessageAnswer = momoRMIImpl.execute(new GetHeaderMessage(momoRMIImpl.getSessionIdentifier(), docIdsVector, new UserIdentification(momoRMIImpl.getConnectionInfo().getUserInstance()), null, false));
                    @SuppressWarnings("unchecked")
                    final List<DocMM> docMms = (List<DocMM>) getHeaderMessageAnswer.get(0);

                    final PresentationThumbCtx thumbCtx = new PresentationThumbCtx();

                    thumbCtx.setStructureFormat(structureFormat);

                    if (structureFormat == PresentationThumbStructureFormat.TEMPLATE) {
                        // The regex matches a single backslash, so backslashes become forward
                        // slashes; one leading slash is then dropped before the templates/ prefix.
                        // For example, a property of \sub\a.xsl gives templates/sub/a.xsl.
                        final String wellFormedTemplateRelativeFilePath = StringUtils.replaceAll(templateRelativeFilePath, "\\\\", "/");
                        thumbCtx.setTemplateFilename(new Vector<>(Collections.singletonList("templates/" + (wellFormedTemplateRelativeFilePath.startsWith("/") ? wellFormedTemplateRelativeFilePath.substring(1) : wellFormedTemplateRelativeFilePath))));
                    }

                    // An unset or blank thumbPath falls back to a path relative to the working
                    // directory, and a warning below shows where it resolved.
                    boolean thumbPathDefaultUse = false;
                    String thumbPath = thisLorratecApplication.getProperties("thumbPath");
                    if (StringUtils.isBlank(thumbPath)) {
                        thumbPathDefaultUse = true;
                        thumbPath = "../../thumb";
                    }

                    File thumbDirectory = new File(thumbPath);

                    // The canonical path resolves the .. segments; if that fails the plain
                    // absolute path is kept, so a path is always passed on.
                    String absoluteThumbPath = thumbDirectory.getAbsolutePath();
                    try {
                        absoluteThumbPath = thumbDirectory.getCanonicalPath();
                    } catch (IOException e) {
                    }

                    if (thumbPathDefaultUse) {
                        LOGGER.warn("The 'thumbPath' server property is not defined. The following location will be used: " + absoluteThumbPath);
                    }

                    // The directory, with any missing parents, is created before any document is
                    // notified.
                    if (!thumbDirectory.exists()) {
                        thumbDirectory.mkdirs();
                        LOGGER.warn("The '" + absoluteThumbPath + "' directory has been created");
                    }

                    // Each header is copied into a dm and notified on its own. An exception on one
                    // document stops the loop, so earlier documents stay notified and later ones
                    // are skipped.
                    for (final DocMM docMm : docMms) {
                        final dm doc = new dm();
                        doc.copyFrom(docMm);
                        EprUtils.notifyToEPR(doc, thumbCtx, absoluteThumbPath);
                    }

                    // True is put only after every fetched document has been notified.
                    answer.put(true);
                } else {
                    final String logMessage = "Invalid structure format, process aborted. Please set the '" + PROPERTY_NAME_EPR_DOC_AVAIL_NOTIF_STRUCTURE_FORMAT + "' property with a valid value: " + validStructureFormatsText;
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(logMessage);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "community", "invalid-structure-format", logMessage);
                    } else {
                        System_Out_Display.addEmergency(logMessage);
                    }
                    answer.put(new ErrorMessage("error message = [" + logMessage + "]"));
                }
            } catch (Exception e) {
                // This covers failures in the header lookup, the template path handling and the
                // notifications; the answer then holds only the error, never true.
                LOGGER.error("Error while notifying document availability to EPR", e);
                answer.put(new ErrorMessage("error message = [" + e + "]"));
            }
        } else {
            answer.put(true);
        }

        return answer;
    }
}
