package lorratec.service;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.log.factory.LoggerFactory;
import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.LorratecInvalidUserException;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.TmSqlQueryCancelledException;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.net.WorklistDbServer;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.service.interfaces.GetAdditionalInfoMessage;
import lorratec.service.interfaces.GetDocMMForOneExamMessage;
import lorratec.service.interfaces.GetMailboxMessage;
import lorratec.service.interfaces.GetMailboxMessage2;
import lorratec.service.interfaces.GetMailboxMessageInterface;
import lorratec.service.interfaces.InsertInAccessLogTableMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.SendWorklistMessage;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.service.searchinternal.SearchInternalService;
import lorratec.util.SparqlUtils;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.mail.VipNotificationHelper;
import lorratec.worklist.WorklistData;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    protected profile owner;

    private   static   int    PACKET_LENGTH;

    RemoteMomoWallet momoWallet;


    private ConnectionInfo currentConnection;

    private LorratecSQL mLorratecSQL;

    private Date lastRefreshDate; //null when not yet set
    private UserIdentification lastRefreshUser;
    private int lastRefreshMax=-1;
    private TmRequest lastRefreshParam;

    private Message getDocMMForOneExam(GetDocMMForOneExamMessage input) {
        try {
            List<String> docIds = mLorratecSQL.getDocIdsFromExamIndex(input.getExamIndex());
            List<DocMM> result = mLorratecSQL.getDocHeaders(
                    docIds,
                    UserIdentification.getAdminUserIdentification(),
                    false,
                    false
            );
            Message message = new Message(sessionIdentifier);
            message.put(result);
            return message;

        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error("Impossible to get all docmms for one exam", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get all docmms for one exam");
        }
    }

    private Message insertInAccessLogTable(InsertInAccessLogTableMessage input) {
        // insert log information
        if (mLorratecSQL!=null) {
            try {
                mLorratecSQL.addAccessLog(currentConnection.getUserInstance().getLogin(), currentConnection.getOSUser(), currentConnection.getKeyName(), currentConnection.getMyProfileName(), 
                        ((currentConnection.getAddress()!=null) ? currentConnection.getAddress().toString() : "??"), 0, Calendar.getInstance(), null, input.getComments());
            } catch (Exception e) {
                LOGGER.error("Impossible to insert in accessLog table", e);
                return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to insert in accessLog table");
            }
        }
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message insertMPPSDoseInformation(MPPSDoseMessage mppsDoseMessage) {
        if (mLorratecSQL!=null) {
            LOGGER.info("Processing MPPS Dose Message started");
            try {
                routingDm.getDefaultRoutingDm().insertMppsLocally(mppsDoseMessage);
                LOGGER.info("MPPS Dose Message stored localy");

                if(mppsDoseMessage.isFromTmaa()){
                    Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();
                    if (!remoteServers.isEmpty()) {
                        Vector<String> recipients = new Vector<>();
                        for (RemoteServer srv : remoteServers) {
                            recipients.add(srv.getLorratecName());
                        }
                        recipients.removeElement(thisLorratecApplication.getProperties("lorratecName"));

                        mppsDoseMessage.setFromTmaa(false);

                        LOGGER.info("Sending MPPS to remote servers: " + String.join(",", recipients));
                        routingDm.getDefaultRoutingDm().insertMppsRemotely(recipients,mppsDoseMessage);
                    }
                }


            } catch (Exception e) {
                LOGGER.error("Could not insert information: " + e.getMessage(), e);
                return ErrorMessage.generateMessage(sessionIdentifier, "MomoRMIImpl.insertMPPSDoseInformation - could not insert information: "+e.getMessage());
            }
        }

        LOGGER.info("Processing MPPS Dose Message finished.  Sending successful reply");

        return createTrueMessage();
    }

    public Message createTrueMessage() {
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message logVipAccess(VipAccessJustificationMessage input)
    {
        if (mLorratecSQL!=null)
        {
            try {
                VipNotificationHelper.getInstance().notifyIfRequired(input.getElI(),  owner.getName(),  input.getComments(),  input.getPatientName(),  mLorratecSQL.getTmUserAddress(currentConnection, owner, ""), input.getElIDescription());

            } catch (Exception e) {
                LOGGER.error("Impossible to register access = [" + e.toString() + "]", e);
                return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to register access = [" + e.toString() + "]");
            }
        }
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message sendWorklist(SendWorklistMessage input)
    {
        Message message = new Message(sessionIdentifier);

        // no more services
        if (Storage.isFull_RefuseNewDocs()) {
            LOGGER.error("System is full ==> refuses any incoming image");
            message.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return message;
        }

        // check the session status
        if (servState == 2) {
            LOGGER.warn("WARNING:  session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, "(session closed)");
        }

        WorklistData worklistData = input.getWorklistData();
        if(worklistData==null){
            return ErrorMessage.generateMessage(sessionIdentifier, "No worklist data found in the message");
        }

        try
        {

            WorklistDbServer worklistDbServer = WorklistDbServer.getInstance();
            if(worklistDbServer==null){
                LOGGER.warn("No worklistDbServer defined on this entity. I won't store worklists");
            }else {
                worklistDbServer.addWorklist(worklistData);
            }


        } catch (Exception e) {
            LOGGER.error("Impossible to get mailbox: error message = [" + e.toString() + "]", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }

        message.put(new Boolean(true));
        message.setSecurityLevel(4);
        return message;
    }

    private Message getAdditionalInfo(GetAdditionalInfoMessage input)
    {

        // check the session status
        if (servState == 2) {
            LOGGER.warn("WARNING: session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, "(session closed)");
        }

        // check the database connection
        if (mLorratecSQL==null) {
            return ErrorMessage.generateMessage(sessionIdentifier, "Server has lost connection to database");
        }


        Vector<String> elIds = input.getElIds();

        if(elIds==null){
            return ErrorMessage.generateMessage(sessionIdentifier, "No elementIDs found in the message");
        }

        Vector<String> listOfItemsRequested = input.getInfosRequested();

        if(listOfItemsRequested==null|| listOfItemsRequested.isEmpty()){
            return ErrorMessage.generateMessage(sessionIdentifier, "No items requested");
        }

        Hashtable<String,Hashtable<String,Object>> result  = new Hashtable<String,Hashtable<String,Object>>();
        try
        {
            //construct SQL command
            String sql = "";
            for(String item: listOfItemsRequested){
                if("icon".equals(item)){
                    sql += (!sql.isEmpty() ? "," : "") + "iconUrl";
                }else{
                    sql +=  (!sql.isEmpty() ? "," : "")  + quoteIdentifier(item);
                }
            }
            sql = "SELECT elId," + sql + " FROM MMel WHERE elId IN (";
            for(String elId: elIds){
                // escape the value so it cannot leave its quoted literal
                String escapedElId = elId == null ? null : elId.replace("\\", "\\\\").replace("\"", "\"\"");
                sql +=  "\"" + escapedElId + "\",";
            }
            sql = sql.substring(0, sql.length() - 1) + ");";

            // execute the SQL command
            java.sql.ResultSet rs = mLorratecSQL.executeQuery(sql);

            //build the answer
            while ( rs.next() ){
                String elId = rs.getString("elId");
                Hashtable<String,Object> listForThisElement = result.get(elId);
                if(listForThisElement==null){
                    listForThisElement = new Hashtable<String, Object>();
                    result.put(elId, listForThisElement);
                }
                for(String item: listOfItemsRequested){
                    if("icon".equals(item)){
                        String iconUrl = rs.getString("iconUrl");
                        byte[] icon = Storage.getIcon(iconUrl);
                        if(icon!=null){
                            listForThisElement.put("icon",icon);
                        }
                    }else{
                        Object object = rs.getObject(item);
                        if(object!=null){
                            listForThisElement.put(item,object);
                        }
                    }
                }
            }

        }catch (NoDBconnectionException e){
            LOGGER.error("Server has lost connection to database", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Server has lost connection to database");
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }

        Message message = new Message(sessionIdentifier);
        message.put(result);
        message.setSecurityLevel(4);
        return message;

    }

    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * initialize :
     * Initialisation de ce 'service'
     * Le profile et accès SQL n'existe que maintenant !
     */
    public void initialize(profile Own, LorratecSQL pLorratecSQL, ConnectionInfo currentCon)
    {
        try{
            int size = Integer.valueOf(thisLorratecApplication.getProperties("transfertPacketSize"));
            if(size>0){
                PACKET_LENGTH=size;
            }
        }catch(Exception | Error e ){
            LOGGER.error(e.getMessage(), e);
        }

        this.currentConnection = currentCon;

        mLorratecSQL = pLorratecSQL;
        owner = Own;


        if (owner!=null) {
            String name = Thread.currentThread().getName()+"-E:"+owner.getLogin()+"-A:"+owner.getAddress();
            if(currentConnection!=null && currentConnection.getUserInstance()!=null){
                name+="-L:"+currentConnection.getUserInstance().getLogin();
            }
            Thread.currentThread().setName(name);
        }
        // création de / connexion au wallet privé
        momoWallet = new RemoteMomoWallet(owner.getLogin());

    }

    /**
     * getMailbox : retourne le mail du profile concerné.
     * Le message résultat comprend
     * - la liste de [id_doc, date_doc]
     * - la liste des nouveaux documents
     */
    private Message getMailbox(GetMailboxMessageInterface userRequest) throws RemoteException
    {
        // session fermée
        if (servState == 2) {
            LOGGER.warn("session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Document can't be loaded by the server (session closed)");
        }

        // check the database connection
        if (mLorratecSQL==null) {
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Server has lost connection to database");
        }

        UserIdentification userIdentification = userRequest.getUserIdentification();
        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

        //max is not used on server side !
        int max = -1;
        TmRequest request = userRequest.getRequest();

        boolean forceServerSearch = userRequest.getForceServerSearch();

        //Analyse le cache pour voir si un refresh est necessaire
        //Refresh is required if :
        //   the user's last document date is unknown or not before lastRefreshDate
        //   OR lastRefreshData is null : first logon on this instance of Momo
        //   OR lastRefreshUser is different than the new request user
        //   OR lastRefreshMax is different than the new request max
        //   OR lastRefreshParam is different than the new request param
        boolean refreshNeeded = true;
        if (lastRefreshDate!=null&&lastRefreshUser!=null&&userIdentification.equals(lastRefreshUser)&&lastRefreshMax==max &&
                ((request!=null&&request.equals(lastRefreshParam)) || (lastRefreshParam==null&&request==null))){
            try{
                UserParam u = Users.getUserParams(userIdentification.getUserId());
                if(u!=null&&(u.getLastDocDate()==null|| u.getLastDocDate().before(lastRefreshDate))){
                    refreshNeeded=false;
                }
            }catch(Exception e){
                LOGGER.error(e.getMessage(),e);
            }
        }

        if(!refreshNeeded&&!forceServerSearch){
            Message message = new Message(sessionIdentifier);
            message.put(-1);
            message.put(0);
            message.setSecurityLevel(4);
            return message;
        }

        lastRefreshDate = new Date();
        lastRefreshUser = userIdentification;
        lastRefreshMax  = max;
        lastRefreshParam = request;

        request.setConnectionInfo(this.getConnectionInfo());

        // We add the extra criteria defined in his profile, if he has one.
        Object searchRestriction = currentConnection.getUserProperty("search.restriction");
        if (searchRestriction != null) {
            request.addCriteria((TmRequestCriteria) searchRestriction);
        }

        List<Vector> intermRes;


        String queryId = null;
        HashMap<String, String> properties = null;
        // By default, use the "configured" default usePureSqlSearch value, which is system defined.
        boolean usePureSqlSearches = thisLorratecApplication.isUsePureSqlSearch();
        // If supported, extract the reqested "usePureSqlSearch" value.
        if (userRequest instanceof GetMailboxMessage2) {
            queryId = ((GetMailboxMessage2)userRequest).getQueryId();
            // If available, extract the 'properties' Map
            properties = ((GetMailboxMessage2) userRequest).getProperties();
            // And extract the requested value, if set.
            if (properties != null && properties.get("usePureSqlSearch") != null) {
                try {
                    // OR with the system defined default value.
                    usePureSqlSearches = usePureSqlSearches | Boolean.valueOf(properties.get("usePureSqlSearch"));
                } catch (Exception e) {
                    // If extraction fails, log the failure.
                    LOGGER.error("Impossible to extract the 'usePureSqlSearch' property from GetMailboxMessage (using FALSE as default) : " + e, e);
                }
            }
        }
        try
        {
            intermRes = SearchInternalService.getMailbox(userIdentification, request, queryId, usePureSqlSearches && !currentConnection.getKeyName().toUpperCase().contains("TMAA"),LOGGER,mLorratecSQL);
            if (intermRes == null) {
                return ErrorMessage.generateMessage(sessionIdentifier,GetMailboxMessage.ERROR_DEFAULT,"Impossible to get mailbox");
            }
        } catch (NoDBconnectionException e){
            LOGGER.error("Server has lost connection to database", e);
            lastRefreshDate = null; //this will force refresh next time
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_NO_DB, "Server has lost connection to database");
        } catch (LorratecInvalidUserException e){
            LOGGER.error(e.getMessage(),e);
            Message m = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_INVALID_USER, e.toString());
            m.put(e.getTmAddress());
            return m;
        } catch (TmSqlQueryCancelledException qce) {
            LOGGER.error(qce.getMessage(),qce);
            Message m = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_QUERY_CANCELLED, qce.toString());
            m.put("");
            return m;
        }catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }


        // Filter by criteria on the TDB
        List<String> docIdsFromTdbSearch = retrieveDocIdsFromTdbSearch(request);
        if (docIdsFromTdbSearch != null) {
            final List<String> finalDocIdsFromTdbSearch = new ArrayList<>(docIdsFromTdbSearch);
            Vector<couple<String, String>> allDocIds = (Vector) intermRes.get(0).stream()
                    .filter(e -> finalDocIdsFromTdbSearch.contains(((couple) e).getFirst()))
                    .collect(Collectors.toCollection(Vector::new));
            Vector<String> newDocIds = (Vector) intermRes.get(1).stream()
                    .filter(e -> finalDocIdsFromTdbSearch.contains(e))
                    .collect(Collectors.toCollection(Vector::new));
            intermRes.set(0, allDocIds);
            intermRes.set(1, newDocIds);
        }


        Message message = new Message(sessionIdentifier);

        // Envoi des résultats d'une page d'IHM
        Vector tempV = intermRes.get(0);
        // First scan OK, so propagate the data down
        if (tempV!=null&&!tempV.isEmpty()){
            if(request.getSortDirection()==0){
                message.put(tempV);
            }else{
                Vector res= new Vector();
                for (int i=tempV.size()-1;i>=0;i--){
                    res.addElement(tempV.elementAt(i));
                }
                message.put(res);
            }
            // Add the newdocid populated list
            tempV = intermRes.get(1);
            if (tempV==null) {
                message.put(new Vector());
            } else {
                message.put(tempV);
            }
        } else{

            // no docs
            message.put(new Vector());

            // push 0 new docs
            message.put(new Vector());
        }


        message.setSecurityLevel(7);
        return message;
    }

    private static List<String> retrieveDocIdsFromTdbSearch(TmRequest request) {
        if(!thisLorratecApplication.isPrototype()){
            return null;
        }

        List<TmRequestCriteria> tdbRelatedCriteria = request.getCriterias().stream()
                .filter(c -> SearchModel.TDB_SEARCH_FIELD.keySet().contains(c.getType()))
                .collect(Collectors.toList());
        if (tdbRelatedCriteria.isEmpty()) {
            return null;
        }

        // Build the query for the jena tdb server
        URI DEFAULT_NAMESPACE = URI.create("http://lorratec.com/model/");
        URI MEASURE_FOLLOW_UP_NAMESPACE = DEFAULT_NAMESPACE.resolve("MeasureFollowup/");
        String sparqlCriterionBlockTemplate = "{\n"
            + "        ?evolution <${criterionUri}> ?${criterionName} .\n"
            + "        ${sparqlFilter}\n"
            + "    }";
        List<String> sparqlCriterionBlocks = new ArrayList<>();
        for (TmRequestCriteria criterion : tdbRelatedCriteria) {
            String criterionName = SearchModel.TDB_SEARCH_FIELD.get(criterion.getType());
            String criterionUri = String.valueOf(MEASURE_FOLLOW_UP_NAMESPACE.resolve(criterionName));
            Map<String, String> valuesMap = new HashMap<>();
            valuesMap.put("criterionName", criterionName);
            valuesMap.put("criterionUri", criterionUri);
            valuesMap.put("sparqlFilter", SparqlUtils.buildSparqlFilterFromNumericValue(criterionName, criterion.getCriteria2()));
            StringSubstitutor substitutor = new StringSubstitutor(valuesMap);
            sparqlCriterionBlocks.add(substitutor.replace(sparqlCriterionBlockTemplate));
        }

        List<String> docIdsFromTdbSearch = new ArrayList<>();
        if (!sparqlCriterionBlocks.isEmpty()) {
            try {
                String sparql = "SELECT DISTINCT ?elId {\n    "
                        + sparqlCriterionBlocks.stream().collect(Collectors.joining(" UNION "))
                        + "\n    ?evolution <"+MEASURE_FOLLOW_UP_NAMESPACE.resolve("hasTarget") +"> ?annotation ."
                        + "\n    ?annotation <"+DEFAULT_NAMESPACE.resolve("hasTarget") +"> ?image ."
                        + "\n    ?image <"+DEFAULT_NAMESPACE.resolve("isImageOf") +"> ?series ."
                        + "\n    ?series <"+DEFAULT_NAMESPACE.resolve("internalId")+"> ?elId ."
                        + "\n}";

                List<String> variableList = Arrays.asList("elId");
                List<Map<String, Object>> mapList =  DaoFactory.getInstance().getJenaTdbTechnicalDao().selectForList(sparql, variableList);

                List<String> elIdsFromTdbSearch = mapList.stream().map(r -> (String) r.get("elId")).filter(Objects::nonNull).collect(Collectors.toList());
                docIdsFromTdbSearch = elIdsFromTdbSearch.stream()
                        .map(DocMM::getDocIdFromElId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                LOGGER.error("Error while searching TDB", e);
            }
        }
        return docIdsFromTdbSearch;
    }

}
