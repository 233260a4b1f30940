/*
 * Timer task that takes elements queued for automatic community reconciliation, forwards their
 * documents and removes them from the community inbox. One transaction finds the element ids and
 * marks them; after the commit, the ids are mapped to document ids and the document headers are
 * loaded. Each document whose first element has an external group gets a recipient set built from
 * a per-site receiver map and a comma-separated receivers property. It is then forwarded,
 * unmarked, stripped of its external group and audited. Finally, every loaded document, including
 * those skipped for lacking an external group, gets community labels through addCommunityLabel.
 */
package lorratec.entity.tms.scheduledtasks;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.community.db.dao.ElUserAccessDao;
import lorratec.community.db.dao.MmelDao;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.ServerLabelDAO;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSQLLabelIdGenerator;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.om.dm;
import lorratec.om.label.Label;
import lorratec.om.label.LabelUser;
import lorratec.om.label.LabelUtils;
import lorratec.om.routingDm.routingDm;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.LorratecDBException;

public class CommunityAutomaticReconciliationScheduledTask extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * The key to be used within the map var for SQL requests that does not need to group per EL by list of exams but rather want all el_is as a single collection
     */
    public static Integer KEY_OF_ALL_ELIS = 999999999;

    /**
     * When null, run does nothing at all.
     */
    private final LorratecSQL lorratecSQL;

    public CommunityAutomaticReconciliationScheduledTask(LorratecSQL lorratecSQL) {
        super();
        this.lorratecSQL = lorratecSQL;
    }

    @Override
    public void run() {
        if (lorratecSQL != null) {

            // Starting from an empty map means that if step 1 throws, step 3 finds no list under
            // KEY_OF_ALL_ELIS and forwards nothing.
            MultiValueMap<Integer, Integer> map = new LinkedMultiValueMap<>();
            try {
                lorratecSQL.startTransaction();
                // Step 1 - Identify elements to reconcile
                map = MmelDao.getInstance().getExternalElIdsForAutoReconciliation(lorratecSQL);
                // Only the list under KEY_OF_ALL_ELIS is used for marking; other keys in the map
                // are not read by this class.
                if (!map.isEmpty()) {
                    // Step 2 - Marking Elements as in community
                    MmelDao.getInstance().updateExamIdToMarkItForCommunity(lorratecSQL, map.get(KEY_OF_ALL_ELIS));
                }

                // The marks are committed before any forwarding, so steps 3 and 4 run outside this
                // transaction and a later forwarding failure does not undo them.
                lorratecSQL.commitTransaction();
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Problem while trying to automatically reconcile TM-Community documents", e);
                // A rollback failure is only logged; run still goes on to step 3.
                try {
                    lorratecSQL.rollbackTransaction();
                } catch (SQLException | NoDBconnectionException e1) {
                    LOGGER.error("Problem while rollbacking", e1);
                }
            }

            try {
                // Step 3 - Forwarding to configured receivers
                List<Integer> elIs = map.get(KEY_OF_ALL_ELIS);
                List<String> docIds = new ArrayList<>();
                // A missing or empty list skips the query, which leaves docIds empty, so nothing
                // is forwarded or labelled.
                if (map.get(KEY_OF_ALL_ELIS) != null && !map.get(KEY_OF_ALL_ELIS).isEmpty()) {
                    String sqlSelect = "SELECT elid FROM mmel WHERE elI IN (" + LorratecSqlHelper.vectorToString(elIs) + ")";
                    ResultSet resultSet = lorratecSQL.executeQuery(sqlSelect);
                    while (resultSet.next()) {
                        String elId = resultSet.getString("elId");
                        // The document id is the element id up to its last dot; for example
                        // "a.b.c" gives "a.b".
                        docIds.add(elId.substring(0, elId.lastIndexOf('.')));
                    }
                }

                if (!docIds.isEmpty()) {
                    // Headers are loaded under the admin identification.
                    List<DocMM> docmms = lorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);

                    String receiversList = thisLorratecApplication.getProperties("tm.community.automatic.reconciliation.receivers");

                    Map<String, String> automaticReconciliationReceiversList = MmelDao.getInstance().getAutomaticReconciliationReceivers();

                    for (DocMM docmm : docmms) {
                        dm doc = new dm();
                        doc.copyFrom(docmm);

                        // Only the document's first element is checked for an external group and
                        // later unmarked.
                        List<String> elIDs = Collections.singletonList(doc.getFirstElement().getId());

                        boolean hasExternalGroup = ElUserAccessDao.getInstance().hasExternalGroup(elIDs, lorratecSQL);
                        // A skipped document is not forwarded, unmarked or audited, yet it is
                        // still labelled after the loop.
                        if (!hasExternalGroup) {
                            continue;
                        }

                        // Using a HashSet drops recipients that appear in both sources.
                        Collection<String> recipients = new HashSet<>();
                        if (!automaticReconciliationReceiversList.isEmpty()) {
                            // The per-site receiver is looked up by the first element's site; a
                            // missing or empty value adds nothing.
                            String specificReceiver = automaticReconciliationReceiversList.get(docmm.getFirstElement().getSite());
                            if (StringUtils.isNotEmpty(specificReceiver)) {
                                recipients.add(specificReceiver);
                            }
                        }

                        if (StringUtils.isNotBlank(receiversList)) {
                            // The split also trims spaces around commas: "srvA , bob@srvB" becomes
                            // ["srvA", "bob@srvB"].
                            List<String> automaticReconciliationReceivers = Stream.of(receiversList.split("\\s*,\\s*")).collect(Collectors.toList());

                            List<String> recipientsFromDocument = doc.getAllRecipients();
                            for (String automaticReconciliationReceiver : automaticReconciliationReceivers) {
                                // An entry containing "@" is taken as a full address. Any other
                                // entry names a server, and every local user among the document's
                                // recipients is readdressed to that server.
                                boolean completeAddress = automaticReconciliationReceiver.contains("@");
                                if (!completeAddress) {
                                    RemoteServer remoteServer = RemoteServersList.getInstance().get(automaticReconciliationReceiver);
                                    for (String recipient : recipientsFromDocument) {
                                        if (Users.isLocalUser(recipient)) {
                                            String user = UserParam.getUserNameOfLogin(recipient);
                                            // For a server missing from RemoteServersList the
                                            // address is user + "@" + the entry; a known server
                                            // maps the user through computeRemoteUser.
                                            if (remoteServer == null) {
                                                recipients.add(UserParam.getUserNameOfLogin(user) + "@" + automaticReconciliationReceiver);
                                            } else {
                                                recipients.add(remoteServer.computeRemoteUser(new UserIdentification(user)).getUserId());
                                            }
                                        }
                                    }
                                } else {
                                    recipients.add(automaticReconciliationReceiver);
                                }
                            }
                        }

                        // The computed set replaces the document's pending deliveries; the HashSet
                        // gives them no defined order.
                        doc.recipientsStillToDeliver = new Vector<>(recipients);

                        // Forwarding precedes unmarking. Any caught exception thrown here or by
                        // the DAO calls ends the whole loop, so the remaining documents and the
                        // labelling step are skipped for this run.
                        routingDm.getDefaultRoutingDm().forwardDm(doc, false, false, null, null);
                        // Step 4 - Removing group community and unmarking el of community status
                        MmelDao.getInstance().unmarkElementsAsTmCommunityInbox(elIDs, lorratecSQL);
                        ElUserAccessDao.getInstance().removeExternalGroup(elIDs, lorratecSQL);
                        // Audit failures are logged and do not stop the loop.
                        try {
                            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder();
                            auditorBuilder = AuditorBuilderHelper.buildPatientStudySerieInformation(auditorBuilder, (ElMM) docmm.getFirstElement());
                            auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_COMMUNITY_SCHEDULATED_TASK);
                            Auditor.audit(auditorBuilder);
                        } catch (Exception e) {
                            LOGGER.error("Impossible to construct the audit element", e);
                        }
                    }

                    addCommunityLabel(docmms);
                }

            } catch (LorratecDBException | NoDBconnectionException | SQLException e) {
                LOGGER.error("Problem while forwarding", e);
            }
        }
    }

    /**
     * Builds a ConnectionInfo that describes this scheduled task and adds community labels,
     * removing none, to all given documents as user "tm-community".
     */
    private void addCommunityLabel(List<DocMM> docmms) {
        try {
            InetAddress host = null;
            try {
                // If the local host cannot be resolved, host stays null and labelling still
                // proceeds with a null address and server.
                host = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                LOGGER.error("Unable to get the host address", e);
            }
            ConnectionInfo info = new ConnectionInfo();
            info.setAddress(host);
            info.setClientEntity(thisLorratecApplication.getProperties("version"));
            info.setKeyName("ScheduledTask");
            info.setMyProfileName(null);
            info.setServer(host);
            info.setTMHome(false);
            info.setUserInstance(null);

            LabelUser communityUser = new LabelUser("tm-community");

            List<Label> labels = LabelUtils.createCommunityLabels();

            ServerLabelDAO serverLabelDAO = new ServerLabelDAO(lorratecSQL, new LorratecSQLLabelIdGenerator(lorratecSQL));
            serverLabelDAO
                .addAndRemoveLabels(labels, Collections.<Label>emptyList(), new DmIdentificationList(docmms), false, info,
                    thisLorratecApplication.getApplicationProfile(), communityUser);
        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error("Unable to add the Community label", e);
        }
    }
}
