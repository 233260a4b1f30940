/*
 * Grants each listed group access to each listed element. It then takes the elements out of the
 * community inbox and removes their external group, all through one database interface. It replies
 * with true, or with an error message.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.community.db.dao.ElUserAccessDao;
import lorratec.community.db.dao.MmelDao;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.UserParam;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.CommunityReconciliationMessage;

public class CommunityReconciliationMessageHandler implements MessageHandler<CommunityReconciliationMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(CommunityReconciliationMessage message, MomoRMIImpl momoRMIImpl) {
        final Message answer = new Message();

        try {
            List<Integer> elIs = message.getElIs();
            List<String> elIds = message.getElIds();
            List<UserParam> groups = message.getGroups();
            final LorratecDatabaseInterface lorratecSQL = momoRMIImpl.getLorratecSQL();

            // Nested loop: one access row is inserted for every element and group pair. For
            // example, 2 elements and 3 groups give 6 inserts.
            for (Integer elI : elIs) {
                for (UserParam group : groups) {
                    ElUserAccessDao.getInstance().insert(elI, group.getUserI(), lorratecSQL);
                }
            }
            // The inbox unmarking and the external-group removal work on the string ids, while the
            // inserts above use the integer ids. Both lists are expected to name the same
            // elements.
            MmelDao.getInstance().unmarkElementsAsTmCommunityInbox(elIds, lorratecSQL);
            ElUserAccessDao.getInstance().removeExternalGroup(elIds, lorratecSQL);
            answer.put(true);
        } catch (Exception e) {
            LOGGER.error("Problem while setting permission and removing from 'TM-Community Inbox' ", e);
            answer.put(new ErrorMessage("error message = [" + e + "]"));
        }

        return answer;
    }
}
