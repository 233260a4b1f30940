package lorratec.db;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.mammo.builder.HistoryIndexNameBuilder;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.service.NewDocIdTemporaryStore;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

/**
 * The class with a "partial" SQL implementation of LorratecDB. SQL instructions might need to be modified depending on the database technology.
 */
public class LorratecSQL
 extends AbstractLorratecSQL
 implements LorratecDatabaseStoreInterface
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private String mTmsAddress;
    // number of consecutive failed storeDoc calls
    private int localStoreDocKO;
    private static ArrayList<IStoreDocListener> storeDocListeners = new ArrayList<IStoreDocListener>();

    //  ------------------------------------------------------------- METHODS
    private void getLinkedElMMs( Map<Integer, ElMM> elMMsWithLinks, UserIdentification userIdentification, boolean extendOwnership )
                        throws IllegalArgumentException, LorratecDBException, NoDBconnectionException
    {
        // With no elements there is nothing to link, and an empty IN () list would not be valid
        // SQL.
        if ( elMMsWithLinks.isEmpty())
        {
            return;
        }

        // generate a string containing all the element ids separated with commas : integer1,integer2,...,integerN
        String elIs = "";

        // Builds a comma-separated list of the element integer keys for the IN clause, for example
        // keys 3, 7 and 12 give "3,7,12". The empty map has already returned, so the IN list is
        // never empty.
        for ( Iterator<Integer> keys = elMMsWithLinks.keySet().iterator(); keys.hasNext(); )
        {
            if ( !elIs.isEmpty())
            {
                elIs += ",";
            }

            elIs += keys.next();
        }

        // creating SQL: the user can only see what he's allowed to
        String SQLand;
        ResultSet     rsEl       = null;
        String sqlSelect = "SELECT LinkedMMel.fromElI, MMel.elId, MMdoc.docId";
        String sqlFrom = "FROM LinkedMMel, JoinDocEl, MMdoc, MMel";
        String sqlWhere = "WHERE LinkedMMel.fromElI IN (" + elIs + ") AND LinkedMMel.toElI=MMel.elI" + " AND LinkedMMel.toElI=JoinDocEl.elI" + " AND JoinDocEl.docI=MMdoc.docI";
        

        // Users who may not see all images get an extra join on ElUserAccess plus an access
        // condition, so links to elements they cannot see are not returned.
        if ( !LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification))
        {
            sqlFrom += ", ElUserAccess";
            sqlWhere += " AND MMel.elI=ElUserAccess.elI";
            SQLand = LorratecSqlHelper.createAccessSqlString(this, userIdentification.getUserId(), extendOwnership, "ElUserAccess");
            sqlWhere += SQLand;
        }

        String sqlEl = sqlSelect + " " + sqlFrom + " " + sqlWhere + ";";

        try
        {
            int     elIFrom;
            String    elIdTo;
            String    docIdTo;

            rsEl = executeQuery(sqlEl);

            try
            {
                ElMM el;

                while ( rsEl.next())
                {
                    elIFrom = rsEl.getInt("LinkedMMel.fromElI");
                    elIdTo = rsEl.getString("MMel.elId");
                    docIdTo = rsEl.getString("MMdoc.docId");
                    // The row's fromElI is one of the map keys, because the query filtered on
                    // exactly those keys, so the lookup finds an element for every row.
                    el = (ElMM) elMMsWithLinks.get(elIFrom);
                    el.getLinkedElements().addLinkedElement(elIdTo, docIdTo);
                }
            }
            finally
            {
                // Closing the statement that produced the result set releases both, even when
                // reading a row throws.
                if ( rsEl != null )
                    rsEl.getStatement().close();
            }
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getLinkedElMMs : " + e.getMessage(), e);
        }
        catch ( Throwable e )
        {
            // An error whose text says "not locked" triggers an explicit unlock before the error
            // is reported; a failure of that unlock is only logged, so the original error still
            // reaches SQLerror.
            if ( e.toString().contains("not locked"))
            {
                try
                {
                    unlockLorratecSQL("LorratecSQL.getLinkedElMMs: during error");
                }
                catch ( Throwable t )
                {
                    LOGGER.error(t.getMessage(), t);
                }
            }

            SQLerror(e, "LorratecSQL.getLinkedElMMs: impossible to get the elements from the MMel or JoinDocEl tables", false);
        }
    }

    

    public String getUrl( String elId )
                         throws LorratecDBException, NoDBconnectionException
    {
        return internalGetStringFieldFromMMel(elId, "url");
    }

    /**
     * Reads one string column of the MMel row of the given element.
     * @param elId
     * @param fieldToGet
     * @return the value of the column, or null if the element is not found
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    private String internalGetStringFieldFromMMel( String elId, String fieldToGet )
                         throws LorratecDBException, NoDBconnectionException
    {
        String sql     = null;
        ResultSet rsEl    = null;

        if ( elId == null )
        {
            return null;
        }

        // The column name is concatenated as given, so fieldToGet must be a real MMel column name.
        // Only elId is quoted, with single quotes doubled, for example O'B becomes O''B.
        sql = "SELECT " + fieldToGet + " FROM MMel WHERE elID='" + elId.replace("'", "''") + "';";

        try
        {
            rsEl = executeQuery(sql, "GetUrl", null);

            if ( !rsEl.next())
            {
                return null;
            }

            return rsEl.getString(fieldToGet);
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getUrl : " + e.getMessage(), e);
        }
        catch ( Exception e )
        {
            SQLerror(e, "LorratecSQL.getUrl: impossible to get the url from the MMel table", true);
        }

        return null;
    }
    /**
     * retourne un vecteur de chaines correspondant aux champs demandes
     * @param elId : identifiant de l'element dans la lorratec
     * @param fieldsToGet : ensemble de champs a renseigner
     * @return les valeurs des champs, ou null si l'element n'est pas trouve
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    Vector<String> getStringFieldsFromMMel( String elId, List<String> fieldsToGet )
                         throws LorratecDBException, NoDBconnectionException
    {
        String sql     = null;
        ResultSet rsEl    = null;
        Vector<String> result = new Vector<String>();

        if ( elId == null )
        {
            return null;
        }
        // Every entry of fieldsToGet becomes a selected column, joined with commas, and the values
        // come back in the same order as the list.
        sql = "SELECT " + VectorUtilities.toString( fieldsToGet , "," ) + " FROM MMel WHERE elID='" + elId.replace("'", "''") + "';";

        try
        {
            rsEl = executeQuery(sql, "GetUrl", null);

            if ( !rsEl.next())
            {
                return null;
            }
            // The result holds one value per requested field in list order, so result index i
            // matches fieldsToGet index i.
            for( String field: fieldsToGet )
            {
                result.addElement( rsEl.getString(field) );
            }
            return result;
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getUrl : " + e.getMessage(), e);
        }
        catch ( Exception e )
        {
            SQLerror(e, "LorratecSQL.getUrl: impossible to get the url from the MMel table", true);
        }

        return null;
    }

    public void storeDocContentOnly( DocMM doc, boolean deleteOriginalUrls, boolean allowBackup )
    throws LorratecDBException, NoDBconnectionException
    {
        
        /* commandes SQL a executer */
        Vector<String>        sqlCommands = new Vector<String>();

        /* creation et stockage du/des icon(s) et content(s) (pour chaque el) */
        String sql;
        basicElHeader el;

        String storagePathUsed;

        if( doc.getElementsVector().isEmpty())
        {
            System_Out_Display.addSaveMsg(
                "WARNING: LorratecSQL.storeDocContentOnly: NO ELEMENT IN DOCUMENT [" + doc.getId() + "]" );
        }

        for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
        {
            el = elements.next();

            /* Check noMoreCodedVersion */

            try
            {
                // Elements flagged as having no more coded version skip content storage and get no
                // url update; their icon is still stored below.
                if(! el.getNoMoreCodedVersion() )
                {
                    storagePathUsed =
                        Storage.getInstance().storeContent(
                            doc, el, deleteOriginalUrls, allowBackup, null);

                    // An MMel row is updated only when storage returned a path and the element has
                    // a url. Compression columns are written only for ElMM elements.
                    if ( (storagePathUsed != null)
                        && (el.getUrl() != null) )
                    {
                        sql =
                            "UPDATE MMel SET url='"
                                + el.getUrl().replace("'", "''")
                                + "'";

                        if( el instanceof ElMM )
                        {

                            sql +=
                                ", compressionVersion="
                                    + el.getCompressionVersion()
                                    + ", compressionType="
                                    + ((ElMM) el).getCompressionType();
                        }
                        sql += ", blobSize = " + el.getFinalBlobSize() + " WHERE elI=" + el.getI() + ";";

                        sqlCommands.addElement(sql);
                    }
                    // else no path in el, then nothing to do
                }
            }
            catch ( LorratecInvalidElementException e )
            {
                SQLerror(e, "LorratecSQL.storeDocContentOnly: ", true);
            }
            catch ( Throwable e )
            {
                SQLerror(
                    new LorratecDBException( "LorratecSQL.storeDocContentOnly: Impossible to store icon or content of element "
                            + el.getId() + "(" + e.toString() + ")"), "LorratecSQL.storeDocContentOnly: ", true);
            }

            // Icon storage is attempted even if content storage failed for the same element, and a
            // failure here is only logged, so one bad icon never stops the document.
            try
            {
                if ( el instanceof IIconProvider )
                {
                    Storage.getInstance().storeIcon(el);

                    if ( ((IIconProvider) el).getIconUrl() != null )
                    {
                        sqlCommands.addElement(
                            "UPDATE MMel SET iconUrl='"
                                + ((IIconProvider) el).getIconUrl().replace("'", "''")
                                + "' WHERE elI="
                                + el.getI()
                                + ";");
                    }
                }
            }
            catch ( Throwable e )
            {
                LOGGER.error("LorratecSQL.storeDoc: Impossible to store icon or content of element " + el.getId(), e);
            }

            el = null;
        }

        /* Store in the DataBase */
        sql = null;
        try
        {
            // The updates run one by one outside an explicit transaction, so after a failure the
            // commands already sent stay applied. sql holds the failing command, which goes into
            // the error message.
            for ( int i = 0; i < sqlCommands.size(); i++ )
            {
                sql = sqlCommands.elementAt(i);
                executeUpdate(sql);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.storeDocContentOnly : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            SQLerror(e,
                "LorratecSQL.storeDocContentOnly: Error in sending to the database the command ["
                    + sql
                    + "]", false);
            throw new LorratecDBException("LorratecSQL.storeDocContentOnly: Error in sending to the database the command ["
                    + sql
                    + "]",
                e);
        }

        return;
    }

 

    public void storeDoc( DocMM doc, String creatorTMA, boolean deleteOriginalUrls
        , Vector<String> storageDestinations )
    throws LorratecDBException, NoDBconnectionException
    {

        try
        {
            storeDoc( doc, creatorTMA, deleteOriginalUrls, true, storageDestinations );
            // A count above 10 means the failure alert was raised earlier, so one success reports
            // recovery and then the counter is reset.
            if( localStoreDocKO > 10 )
            {
                final String msg = "Storage works again.";
                if ( WatchdogManager.getInstance().isEnabled() )
                    WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage_process", "STORAGE_FAILURES", msg);
                else
                    System_Out_Display.removeEmergency( "STORAGE_FAILURES", msg );
            }
            localStoreDocKO = 0;
        }
        catch( LorratecDBException e )
        {
            // The counter counts consecutive failures on this instance. The alert fires on the
            // 11th failure and again on every later one until a store succeeds. Only
            // LorratecDBException counts, and it is always rethrown.
            localStoreDocKO++;
            if( localStoreDocKO > 10 )
            {
                final String error = "More than 10 consecutive storage failures occured on this server. Storage of new images is impossible.";
                if ( WatchdogManager.getInstance().isEnabled() )
                {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "STORAGE_FAILURES", error);
                }
                else
                    System_Out_Display.addEmergency( error );
            }
            throw e;
        }
    }
    /**
     * Stores the document content and its metadata in the database
     * @param doc
     * @param creatorTMA
     * @param deleteOriginalUrls
     * @param storeContent
     * @param storageDestinations
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    @Override
    public void storeDoc(DocMM doc, String creatorTMA, boolean deleteOriginalUrls, boolean storeContent, List<String> storageDestinations)
    throws LorratecDBException, NoDBconnectionException
    {
        long startTime = new Date().getTime();
        long totalBlobSize = 0;

        /* Variables utilisees pour la transaction */
        int nextDocI    = 0;
        int nextElI     = 0;
        int nextPatientI = 0;

        Hashtable<Integer,Integer>   usersI = new Hashtable<Integer,Integer>();
        /* commandes SQL a executer */
        String                sql;
        Vector<String>        sqlCommands = new Vector<String>();

        /* Check that the document is not null */
        if( doc == null )
        { return; }

        // check if the document is a SR ==> if yes we need to close report status for other documents
        try{
            // A first element with report status 5 and modality SR closes the report status of the
            // related exam before this document is stored. Failures here are logged and never stop
            // the store.
            basicElHeader firstElement = doc.getFirstElement();
            if( firstElement instanceof IModality && firstElement instanceof ElMM &&
                firstElement.getReportStatus()==5 &&
                "SR".equals(((IModality)firstElement).getModality()) )
                {
                    ElMM el = (ElMM)firstElement;
                    UpdateReportStatusInfo info = new UpdateReportStatusInfo(el.getPatient(), el.getExamIndex(), el.getAcquisitionDate(), el.getStudyInstanceUID(),
                                UserIdentification.getAdminUserIdentification(),5,
                                ( (el.getReportDoctor()!=null) &&
                                  (el.getReportDoctor().getName()!=null) && !el.getReportDoctor().getName().isEmpty()?
                                  el.getReportDoctor():null ),
                                ( (el.getReportComment()!=null) && !el.getReportComment().isEmpty()?
                                  el.getReportComment():null ),null );
                    info.setReportDate( el.getReportDate() );
                    updateReportStatus( info, false );
                }
        }
        catch( RuntimeException | DocumentTooOldException | IllegalReportStatusException e )
        {
            LOGGER.error("Error while trying to update report status of existing documents to 5 (Report Status Done and Typed)", e );
        }

        
        // The helper returns the next free ids in the order document, element, patient; the
        // indexes 0, 1 and 2 below depend on that order.
        List<Integer> nextIds = LorratecSqlHelper.storeDoc_sub_getNextIds( this,  doc );
        
        nextDocI = nextIds.get(0);
        nextElI = nextIds.get( 1 );
        nextPatientI = nextIds.get(2);

        /* /-------/ DEBUT DE LA TRANSACTION */

        // creation et stockage du/des icon(s) et content(s) (pour chaque el)
        String joinDocEl;
        int i_el = 0; // index sur les elements
        basicElHeader el = null;
        Vector<Integer>    createdElIs = new Vector<Integer>();

        try
        {
            /* creation d'un id au document (s'il n'en a pas deja un) + aux elements. Puis preparation du SQL */
            if( doc.getId() == null )
            {
                // A new document takes the id creatorTMA.nextDocI, and each element takes
                // creatorTMA.nextDocI.n with n counting from 0, for example TMA.42.0 and TMA.42.1.
                if( creatorTMA == null )
                { throw new LorratecDBException("LorratecSQL.storeDoc: New document and no 'creatorTMA' given"); }

                doc.setId(
                    creatorTMA
                        + "."
                        + nextDocI);

                if( doc.getElementsVector().isEmpty())
                { throw new LorratecDBException("LorratecSQL.storeDoc: Trying to store a document with no elements"); }
                int i = 0;

                for ( Iterator< basicElHeader> elements = doc.getElementsVector().iterator(); elements.hasNext(); )
                {
                    el = (basicElHeader)elements.next();

                    el.setId(
                        creatorTMA
                            + "."
                            + nextDocI
                            + "."
                            + i++);
                    el.setCreationDate( Calendar.getInstance() );
                    el = null;
                }

                doc.setLastModifDate( Calendar.getInstance() );
            }

            /* Check that the document is correct */
            if ( !doc.isCorrect())
            {
                throw new LorratecDBException("LorratecSQL.storeDoc: Document to store is not correctly filled");
            }
            if ( doc.getElementsVector().isEmpty())
            {
                LOGGER.warn("NO ELEMENT IN DOCUMENT [" + doc.getId() + "]");
            }


            for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
            {
                el = (basicElHeader)elements.next();

                // Content files are written before any SQL runs; when storeContent is false only
                // the metadata is stored.
                if ( storeContent )
                {
                    try
                    {
                        if( !el.getNoMoreCodedVersion() )
                        {
                            Storage.getInstance().storeContent(
                                doc, el, deleteOriginalUrls, true, storageDestinations);

                            // totalBlobSize adds up only the elements whose content was stored
                            // here and is used only in the timing log line.
                            totalBlobSize += el.getFinalBlobSize();
                        }
                    }
                    catch ( LorratecInvalidElementException e )
                    {
                        SQLerror(e, "LorratecSQL.storeDoc: ", true);
                    }
                    catch ( Exception e )
                    {
                        SQLerror(
                            new LorratecDBException(
                                "LorratecSQL.storeDoc: Impossible to store icon or content of element "
                                    + el.getId() + "(" + e.getMessage() + ")", e),
                            "LorratecSQL.storeDoc: ", true);
                    }
                }

                try
                {
                    if ( el instanceof IIconProvider )
                    {
                        Storage.getInstance().storeIcon(el);
                    }
                }
                catch ( Exception e )
                {
                    LOGGER.error("Impossible to store icon or content of element " + el.getId(), e);
                }

                el = null;
            }

            /* Create SQL to store the documment */
            String storeDoc = LorratecSqlHelper.storeDoc_sub_createSqlForDocMM(doc, nextDocI );

            i_el = 0;
            Vector<Patient> NewPatients = new Vector<Patient>();
            // Element i gets database index nextElI + i, for example with nextElI 100 and three
            // elements the indexes are 100, 101 and 102. The JoinDocEl row uses the same index.
            for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
            {
                el = (basicElHeader)elements.next();
                LOGGER.info("File stored ==> storing metadata in DB: " + el.toStringBEH(false));
                joinDocEl = "";
                // creation du SQL joinDocEl
                joinDocEl =
                    "INSERT INTO JoinDocEl SET docI="
                        + nextDocI;

                joinDocEl +=
                    ", elI="
                        + (nextElI + i_el) + ";";

                doc.setI(nextDocI);

                el.setI(nextElI + i_el);

                int patientI = 0;
                if( el instanceof ElMM )
                {
                    // patientI stays 0 for elements that are not ElMM; NewPatients collects
                    // patients created in this call so the helper can account for them across
                    // elements.
                    patientI = LorratecSqlHelper.storeDoc_sub_createSqlForPatient( this, nextPatientI, sqlCommands, NewPatients, (ElMM) el);
                    
                }
                int elI = nextElI + i_el;
                LorratecSqlHelper.storeDoc_sub_createSqlForMMel(this, doc, nextElI, i_el, usersI, sqlCommands, createdElIs, el, joinDocEl, patientI,
                        elI);

                i_el++;
            }


            // The document insert goes at the end of the command list unless the same command is
            // already present.
            VectorUtilities.addElementUnique( sqlCommands, storeDoc );

            nextDocI++;
            nextElI += i_el;
            sql = null;
        }
        catch(LorratecDBException te)
        {
            LOGGER.error("main loop: " + te.getMessage(), te);
            throw te;
        }
        catch(Throwable e)
        {
            throw new LorratecDBException("LorratecSQL.storeDoc: " + e.getMessage(), e);
        }

        /* store in the Data Base*/
        try
        {
            if ( LOGGER.isDebugEnabled() )
             {
                LOGGER.debug("LorratecSQL.storeDoc: sqlCommands = ");

                for ( int i = 0; i < sqlCommands.size(); i++ )
                {
                    LOGGER.info("       [" + (String)sqlCommands.elementAt(i) + "]");
                }
            }
            // All collected commands run inside one transaction, so either every row is written
            // or, after a rollback, none are.
            startTransaction();

             for ( int i = 0; i < sqlCommands.size(); i++ )
            {
                sql = sqlCommands.elementAt(i);
                executeUpdate(sql);
            }

            commitTransaction();

            // remove doc id from the reserved id list (NewDocIdTemporaryStore)
             NewDocIdTemporaryStore.getInstance().removeDocId( doc.getId() );
        }
        catch(NoDBconnectionException e)
        {
            // doRollback
            try{ rollbackTransaction(); }
            catch(SQLException e1){ LOGGER.error("impossible to rollback:" + e1); }

            throw new NoDBconnectionException("LorratecSQL.storeDoc : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            // doRollback
            try{ rollbackTransaction(); }
            catch(SQLException e1){ LOGGER.error("impossible to rollback:" + e1); }

            SQLerror(e, "LorratecSQL.storeDoc: Error in sending to the database the command ["
                    + sql + "]", false, false);

            throw new LorratecDBException("LorratecSQL.storeDoc: Error in sending to the database the command ["
                    + sql + "]");
        }
        
        /* Mettre à jour dates derniere connexion utilisateurs */
        Date now = new Date();
        UserParam u = null;

        // usersI is filled while building the MMel SQL, and its values are the user indexes whose
        // last document date is set after the commit.
        Enumeration<Integer> enumeration = usersI.elements();

        while(enumeration.hasMoreElements())
        {
            u = Users.getUserParams( enumeration.nextElement() );
            u.setLastDocDate(now);
        }

        @SuppressWarnings("unchecked")
        List<IStoreDocListener> listeners = null;
        // Listeners are copied under the lock and then called outside it, so a listener may
        // register or unregister without a concurrent modification error or a deadlock.
        synchronized ( storeDocListeners )
        {
            listeners = (ArrayList<IStoreDocListener>)storeDocListeners.clone();
        }

        if ( listeners != null )
        {
            for ( IStoreDocListener listener : listeners )
            {
                listener.onDocStored(doc, createdElIs, this);
            }
        }

        /* /-------/ FIN DE LA TRANSACTION */
        //////////////////
        /* Audit the storage of the document */
        //////////////////
        try
        {
            // The local host address is used both as the source and the destination address of the
            // audit record; "Unknown" is used when it cannot be resolved.
            String ping;
            try
            {
              ping = InetAddress.getLocalHost().getHostAddress();
            }
            catch ( UnknownHostException e )
            {
              ping = "Unknown";
            }

            // The audit source is the first element's creator, then creatorTMA, then "Unknown".
            final String docCreator = StringUtils.isNotEmpty(doc.getFirstElement().getCreator()) ? doc.getFirstElement().getCreator() : creatorTMA;

            AuditorBuilder auditorBuilder = AuditorBuilder.create()
                    .withServerSource(StringUtils.isNotEmpty(docCreator) ? docCreator : "Unknown", ping)
                    .withServerDestination(mTmsAddress, ping);

            // The first element is cast to ElMM for auditing; for another type the cast throws,
            // and the catch below only logs it.
            AuditorBuilderHelper.buildPatientStudyInformation( auditorBuilder, (ElMM)doc.getFirstElement() );

            auditorBuilder.withSerieInstance(StringUtils.trim(((ElMM)doc.getFirstElement()).getSeriesInstanceUID()), doc.getId(), doc.mUrl)
                          .withAuditSource(thisLorratecApplication.getName(), AuditSourceTypeEnum.APPLICATION_SERVER)
                          .withAuditorEventType( AuditorEventType.AUDIT_STORE_DOCUMENT );

            Auditor.audit(auditorBuilder);

        }
        catch ( Exception e )
        {
        	LOGGER.error("Impossible to audit the storage of the document", e);
        }

        // notify to be linked documents
        linkDoc( doc );


        try{
        	SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
        	if(extension!=null){
	        	extension.addDoc(doc);
	        }
	        
        }catch(Exception e){
        	LOGGER.error("Impossible to run SearchEngine extension", e);
        }

        LOGGER.info("StoreDoc ? " + doc.getId() + ", seriesIUID: "
                + doc.getFirstSeriesIUID() + ", studyIUID: " + doc.getFirstStudyIUID() +
                " ? " + totalBlobSize + " ? " + (new Date().getTime()-startTime));

        // Call index name generation
        final Patient patient = (Patient) doc.getPatients().get(0);
        try
        {
        	if ( patient!=null && StringUtils.isNotBlank( patient.getPrimaryIdentifierValue() ) )
            {
            	List<String> docIds = getAllMammoDocIdsWithoutIndexnameLinkedToPatient( patient.getPersonIdentifiers() );
            	// Index names are computed only when documents without one exist and the property
            	// document.store.computeMammoIndexes is true or unset.
            	if (CollectionUtils.isNotEmpty(docIds) &&
            			thisLorratecApplication.getBooleanProperty("document.store.computeMammoIndexes", true))
            	{
            		HistoryIndexNameBuilder.getInstance().build(docIds,this);
            	}
            }
        }
        catch ( Exception e )
        {
            LOGGER.error( "Problem while computing index name for history of patient " + patient.getName(), e  );
        }

    }


    /**
     * Asks the routing service to link each element to every father id it declares, using the
     * element's patient name and primary identifier.
     */
    private void linkDoc( DocMM doc )
    {
        Vector<basicElHeader> elems = doc.getElementsVector();
        for( int i=0;i<elems.size();i++ )
        {
            basicElHeader bel = elems.elementAt(i);
            String fatherElId;
            if( bel instanceof ElMM )
            {
                ElMM elem = (ElMM)bel;
                if(elem.hasLinkedFathers())
                {
                    Vector<String> fathers = elem.getLinkedFatherIds();
                    for( int j=0;j<fathers.size(); j++ )
                    {
                        fatherElId = fathers.elementAt(j);
                        LinkElementsInfo info = new LinkElementsInfo(
                            fatherElId, elem.getId()
                            , elem.getPatient().getName(), elem.getPatient().getPrimaryIdentifierValue());
                        routingDm.getDefaultRoutingDm().linkElements( info, true );
                    }
                }
            }
        }
    }

    /**
     * Checked exception that updateReportStatus can throw; storeDoc logs it and goes on.
     */
    public static class DocumentTooOldException extends IllegalAccessException
    {
        public DocumentTooOldException( String msg )
        {
            super(msg);
        }
    }

    /**
     * Carries the old and new report status of a rejected status change.
     */
    public static class IllegalReportStatusException extends IllegalAccessException
    {
        public int oldStatus;
        public int newStatus;
        public IllegalReportStatusException( String msg, int oldStatus, int newStatus )
        {
            super(msg);
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }
    }
}
