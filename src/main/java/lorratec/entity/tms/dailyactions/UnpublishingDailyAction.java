package lorratec.entity.tms.dailyactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tmp.TMPToolParam;
import lorratec.entity.tmp.tmp;
import lorratec.om.routingDm.RemoteServiceDestinationManager;
import lorratec.om.routingDm.routingDm;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

import telvetro.entity.tmp.QueueManager;
import telvetro.entity.tmpTool.webtool.DeleteSeriesRemoteMessage;

public class UnpublishingDailyAction extends DailyActionOnDocument {

    public UnpublishingDailyAction(XmlUtilities xml) throws IllegalArgumentException {
        super(xml);
    }

    @Override
    protected boolean perform() throws Exception {
        Vector<DocMM> docMM = retrieveDocumentHeaders();

        if (docMM == null || docMM.isEmpty()) {
            return true;
        }

        try {

            List<DocMM> listDocs = new ArrayList<>(docMM);

            if (BasicEntity.getInstance() instanceof tmp) {
                Scheduler scheduler = ((tmp) BasicEntity.getInstance()).getScheduler();
                for (QueueManager queueManager : scheduler.getAllQueues()) {
                    if ("Web".equals(queueManager.getIndex())) {
                        for (TMPToolParam param : queueManager.getTmpToolParams()) {
                             /*Sending listDocs to all receiver of WebQueueManager,
                            if contains at least one docMM of the received object,
                            it will handle remscopy and delete the serie which the dm belongs to*/
                            routingDm.getDefaultRoutingDm().queueReceiverVector(new RemoteServiceDestinationManager.RemoteServiceMessageReceiverVector(new DeleteSeriesRemoteMessage(listDocs), param.lorratecName));
                        }
                    }
                }
                processLabelManagementOnDocuments();
            }

            return true;
        } catch (Exception e) {
            System_Out_Display.addSaveError(e);
            return false;
        }

    }
}
