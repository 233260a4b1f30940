package lorratec.service;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.NoDBconnectionException;
import lorratec.db.ServerLabelDAO;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSQLLabelIdGenerator;
import lorratec.db.UserIdentification;
import lorratec.entity.tmr.actions.SendSystemInfoToHelpDeskAction;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.ServerPresetDataManager;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserDBSynchronization;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.service.interfaces.AddOrRemoveLabelMessage;
import lorratec.service.interfaces.ChangePasswordMessage;
import lorratec.service.interfaces.DeleteUserPresetDataOnServerMessage;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.GetUserPresetDataFromServerMessage;
import lorratec.service.interfaces.LabelManagementMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.QueryUrlBackupMessage;
import lorratec.service.interfaces.SaveUserPresetDataOnServerMessage;
import lorratec.service.interfaces.SaveUserPropertiesOnServerMessage;
import lorratec.service.interfaces.SendSystemInformationMessage;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.mail.MailProperties;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

    /** debug logger. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    protected profile owner;
    /** current connection. */
    private ConnectionInfo currentConnection;
    /** lorratec sql object. */
    private LorratecSQL mLorratecSQL;
    private Date lastRefreshDate;

    private Message addOrRemoveLabel(AddOrRemoveLabelMessage message) throws RemoteException {
        List<Label>       labelsToAdd    = message.getLabelsToAdd();
        List<Label>       labelsToRemove = message.getLabelsToRemove();
        DmIdentificationList documentIds = message.getDocumentIds();
        boolean           fromTmr        = message.isFromTmr();
        LabelUser         user           = message.getUser();

        final LabelList  labels         = ServerLabelManager.getInstance().getLabelList();
        Operation<Label, Label> convertOperation  = new Operation<Label, Label>() {
            @Override
            public Label perform(Label label) {
                if (label.getId() == null || label.getId().isEmpty()) {
                    LabelList labelsFromName = labels.getPrivateLabels(user).getLabelsFromName(label.getName());
                    if (labelsFromName.isEmpty()) {
                        labelsFromName = labels.getPublicLabels().getLabelsFromName(label.getName());
                    }
                    if (!labelsFromName.isEmpty()) {
                        return labelsFromName.get(0);
                    }
                }
                return label;
            }
        };
        labelsToAdd    = VectorUtilities.collect(labelsToAdd   , convertOperation);
        labelsToRemove = VectorUtilities.collect(labelsToRemove, convertOperation);

        Message answer = new Message(sessionIdentifier);

        try {
            ServerLabelDAO labelDAO = new ServerLabelDAO(mLorratecSQL, new LorratecSQLLabelIdGenerator(mLorratecSQL));
            labelDAO.addAndRemoveLabels(labelsToAdd, labelsToRemove, documentIds, fromTmr, currentConnection, owner, user);
            answer.put(Boolean.TRUE);
            answer.put(labelsToAdd);
            answer.put(labelsToRemove);
            return answer;
        } catch (LorratecDBException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    private Message modifyLabel(LabelManagementMessage message) {
        String type = message.getType();
        Label label = message.getLabel();
        boolean fromTmr =message.isFromTmr();

        LOGGER.info("label management :" + type + " : " + label);

        Message answer = new Message(sessionIdentifier);

        try {
            boolean result = false;
                Label newLabel = null;

                ServerLabelDAO labelDAO = new ServerLabelDAO(mLorratecSQL, new LorratecSQLLabelIdGenerator(mLorratecSQL));

                switch (type) {
                    case "create":
                        newLabel = labelDAO.labelCreate(label);
                        result = newLabel != null;

                        break;

                    case "modify":
                        newLabel = labelDAO.labelModify(label);
                        result = newLabel != null;

                        break;

                    case "delete":
                        newLabel = labelDAO.labelDelete(label);
                        result = newLabel != null;

                        break;
                }

                if (result) {
                    try {
                        AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, owner).withAuditorEventType(AuditorEventType.AUDIT_UPDATE_LABEL);
                        Auditor.audit(auditorBuilder);
                    } catch (Exception e) {
                        LOGGER.error("Impossible to construct the audit element", e);
                    }
                    // send the message to other remote servers...
                    if (fromTmr) {
                        Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();

                        if (!remoteServers.isEmpty()) {
                            List<String> addresses = new ArrayList<String>();

                            for (RemoteServer srv : remoteServers) {
                                addresses.add(srv.getLorratecName());
                            }
                            routingDm.getDefaultRoutingDm().modifyLabesRemotely(addresses, type, newLabel);
                        }
                    }
                }

                answer.put(result);
                answer.put(newLabel);

                return answer;
        } catch (LorratecDBException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
      }

    private Message QueryUrlBackup(QueryUrlBackupMessage message) {
        List<String> listOfElIds = message.getListOfElIds();

        LOGGER.info("momoRMIImpl.QueryUrlBackup: received a request for "+(listOfElIds!=null?listOfElIds.size():" NULL ")+" urlBackups");
        Message answer = new Message(sessionIdentifier);

        List<couple> result = new ArrayList<couple>();

        try {
            if (mLorratecSQL == null) {
                answer.put(new ErrorMessage("No LorratecSQL"));
                return answer;
            }

            String elIds= "";
            for (int i=0;i<listOfElIds.size();i++)  {
                // escape backslashes and quotes so the id stays inside its SQL string literal
                elIds += "\""+String.valueOf(listOfElIds.get(i)).replace("\\", "\\\\").replace("\"", "\\\"")+"\",";
                if (elIds.length()>60000 || i==listOfElIds.size()-1) {
                    String sql = "SELECT elId, url, urlBackup FROM MMel WHERE elId IN ("+elIds.substring(0,elIds.length()-1)+")";
                    if (message.getUrlPattern()!=null) {
                        String urlPattern = message.getUrlPattern().replace("\\", "\\\\").replace("\"", "\\\"");
                        sql += " AND (url LIKE \""+urlPattern+"%\" OR urlBackup LIKE \""+urlPattern+"%\")";
                    }
                    ResultSet rs = mLorratecSQL.executeQuery(sql+";");
                    elIds = "";
                    while (rs.next()) {
                        String urlBackup = rs.getString("urlBackup");
                        if (urlBackup==null || urlBackup.isEmpty()) {
                            urlBackup = rs.getString("url");
                        }
                        if (urlBackup!=null && !urlBackup.isEmpty()) {
                            result.add(new couple(rs.getString("elId"),urlBackup));
                        }
                    }
                }
            }
            LOGGER.info("momoRMIImpl.QueryUrlBackup: found " + result.size() + " urlBackups");
            answer.put(result);
            return answer;

        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage(
                    "DbException: error message = [" + e.toString() + "]"));
            return answer;
        }
    }

    private Message sendSystemInformation(SendSystemInformationMessage message) {
        try {
            String zipFileName = message.getZipFileName();
            File zipFile = FileUtilities.getUniqueFileName(
                    new File(thisLorratecApplication.getProperties("localTempPath")),
                    FileUtilities.getBaseFileName(zipFileName),
                    "." + FileUtilities.getExtension(zipFileName));
            LOGGER.info("Saving system information:" + zipFile.getPath() +", " + message.getComment()+ "to '"+message.getEmail()+"'");
            FileUtilities.saveBytes(message.getZipData(), zipFile);
            if (MailProperties.isMailEnabled()) {
                SendSystemInfoToHelpDeskAction.sendSystemInfo(zipFile, message.getComment(), message.getEmail());
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return new Message("Unexpected error:"+e.getMessage());
        }
        return  new Message(sessionIdentifier);
    }

    private Message changePassword(ChangePasswordMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        Message answer = new Message(sessionIdentifier);
        if (userIdentification.getUserInstanceLogin()==null) {
            String msg = "ChangePassword: trying to change password of a user using a private key! "+userIdentification;
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Unexpected error: trying to change password of a user using a private key!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.UserUsingPrivateKey);
            return answer;
        }
        if (!userIdentification.getUserInstanceLogin().equals(getConnectionInfo().getUserInstance().getLogin())) {
            String msg = "ChangePassword: trying to change password of another user: Connected = "+
                    getConnectionInfo().getUserInstance().getLogin()+" and change required for "+
                    userIdentification.getUserInstanceLogin();
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Unexpected error: trying to change password of another user!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.NotUserLoggedIn);
            return answer;
        }
        if (!ServerUserInstancesManager.getInstance()
                .verifyPassword(userIdentification.getUserInstanceLogin(), input.getOldPassword())) {
            String msg = "ChangePassword: wrong password for "+userIdentification;
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Wrong password!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.WrongOldPassword);
            return answer;
        }

        try {
            if (!ServerUserInstancesManager.getInstance().changePassword(userIdentification, input.getNewPassword()) ) {
                answer.put(new ErrorMessage("Encryption exception"));
                answer.put(ChangePasswordMessage.ChangePasswordErrors.EncryptionException);
                return answer;
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.DBException);
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.DBException);
            return answer;
        }

        return  answer;
    }
    private Message saveUserPropertiesOnServer(SaveUserPropertiesOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        List<UserProperty> properties = input.getProperties();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "saveUserPropertiesOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            UserPreferences userPreferences = new UserPreferences();
            userPreferences.addProperties(properties);
            ServerUserInstancesManager.getInstance().saveUserPreferences(userInstance, userPreferences,
                    input.getSite(),
                    null);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message saveUserPresetDataOnServer(SaveUserPresetDataOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        PresetData.PresetDataList presetData = input.getPresetData();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "saveUserPresetDataOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            ServerPresetDataManager.getInstance().savePresetDataList(userInstance, presetData,
                    input.getSite(),
                    null);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message deleteUserPresetDataOnServer(DeleteUserPresetDataOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        PresetData presetData = input.getPresetData();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "deleteUserPresetDataOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            ServerPresetDataManager.getInstance().deletePresetData(userInstance, presetData, null);

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message getUserPresetDataFromServer(GetUserPresetDataFromServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        String category = input.getCategory();

        Message message = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "getUserPresetDataFromServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
            }
            PresetData.PresetDataList presetData = ServerPresetDataManager.getInstance().
                    getPresetDataList(userInstance, category, input.getSite());
            message.put(presetData);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
        }

        return  message;
    }
    private Message updateUserTable(UserDBSynchronization.UserTableUpdateMessage input) {
        Message answer = new Message(sessionIdentifier);
        try {
            UserDBSynchronization synchro =  UserDBSynchronization.getInstance();
            // A synchronization is busy
            if (synchro.isSynchronizing()) {
                String msg = "A master synchronization is busy. Abort the treatment of the updateUserTable message";
                LOGGER.info(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            answer = synchro.updateAndSendTables(input);
            answer.setSession(sessionIdentifier);
            return answer;

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
    }
    private Message overwriteUserTable(UserDBSynchronization.UserTableOverwriteMessage input) {
        Message answer = new Message(sessionIdentifier);
        try {
            UserDBSynchronization.getInstance().overwriteTables(input);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
        return  answer;
    }
    private Message sendUserTable(UserDBSynchronization.UserTableRequestMessage input) {
        Message answer = new Message(sessionIdentifier);

        String masterLorratecName = input.getMasterLorratecName();
        Date modifiedSinceDate = input.getModifiedSinceDate();
        if (masterLorratecName != null) {
            String thisMasterDBServer = thisLorratecApplication.getProperties("userDBMasterServer");
            if (!masterLorratecName.equalsIgnoreCase(thisMasterDBServer)) {
                String msg = "Wrong configuration: in " + thisLorratecApplication.getProperties("lorratecName")
                        + "userDBMasterServer seems to be "
                        + masterLorratecName + " but is configured as "
                        + thisMasterDBServer;
                LOGGER.error(msg);
                answer.put(new ErrorMessage("Configuration error:" + msg));
                return answer;
            }
        }

        try {
            answer = UserDBSynchronization.getInstance().getTables(modifiedSinceDate);
            answer.setSession(sessionIdentifier);
            return answer;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
    }

    /**
     * gets the lorratec sql object.
     *
     * @return the lorratecSQL
     */
    public LorratecDatabaseInterface getLorratecSQL() {
        return mLorratecSQL;
    }

    @Override
    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public Message logIntoAccessLogTable(String operation, String comment) {
        if (mLorratecSQL != null) {
            // Prise en compte dans la table logAccess
            try {
                mLorratecSQL.updateAccessTable(-1,
                    owner,
                    false,
                    currentConnection,
                    operation, comment);
            } catch (NoDBconnectionException e) {
                LOGGER.error(e.getMessage(), e);
                Message answer = new Message(sessionIdentifier);
                answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                return answer;
            } catch (Throwable e) {
                LOGGER
                        .error(
                                "MomoRMIImpl.deleteDm (updateAccessTable): pmo = ["
                                        + operation + "," + comment
                                        + "] : " + e.getMessage(), e);
            }
        }
        return null;
    }

    public profile getOwner() {
        return owner;
    }

    public Message sendMessageAndRetryOnce(
            RemoteSearchServerInfo remoteServer,
            Object msg) throws RemoteException, Exception {
        try {
            momo remoteMomo = getRemoteServerMomo(remoteServer.getLogin());
            if (remoteMomo==null) {
                return null;
            }
            return remoteMomo.sendMessage(msg);
        } catch (ServerException re) {
            LOGGER.error("Failed to send message: local exception" + msg.getClass().getName()
                    + " : " + re.getMessage(), re);
            throw re;
        } catch (RemoteException re) {
            if (re instanceof NoSuchObjectException) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error(
                            "Failed to send message: local exception " + msg.getClass().getName()
                            + " : " + re.getMessage(), re);
                }
            } else {
                LOGGER.error("Failed to send message: local exception " + msg.getClass().getName()
                        + " : " + re.getMessage(), re);
            }
            // destroy remote object
            restartRemoteServerMomo(remoteServer.getLogin());

            // restore connection and retry
            momo remoteMomo = getRemoteServerMomo(remoteServer.getLogin());
            if (remoteMomo == null) {
                // Not connected
                return null;
            } else {
                // connected: send message again
                LOGGER.info("Send message again:" + msg.getClass().getName());
                return remoteMomo.sendMessage(msg);
            }
        }
    }
}
