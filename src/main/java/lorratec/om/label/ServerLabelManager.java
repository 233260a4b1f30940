package lorratec.om.label;

import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.db.ServerLabelDAO;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSQLLabelIdGenerator;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

/**
 * The ServerLabelManager is the component of the label management located at server side.
 * The labels are read from the database and an event is fired each time the list of labels changes.
 */
public class ServerLabelManager {

    /**
     * Created eagerly when the class loads, so every caller shares the same label list and event
     * producer.
     */
    private static ServerLabelManager instance = new ServerLabelManager();

    public static ServerLabelManager getInstance() {
        return instance;
    }

    private LabelList availableLabels = new LabelList();

    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    public IEventProducer getEventProducer() {
        return eventProducer;
    }

    /**
     * Creates and initialise the label manager
     */
    private ServerLabelManager() {
        // fires an event each time the content on the list is updated
        availableLabels.addListDataListener(new ListDataListener() {

            @Override
            public void contentsChanged(ListDataEvent e) {
                fireEvent();
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                fireEvent();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                fireEvent();
            }
        });

    }

    public void initialize(LorratecDatabaseStoreInterface sql) {
        // Each call appends the rows read from the database without clearing first, so calling it
        // twice duplicates the labels and registers a second online info.
        List<Label> labelsReadFromDB = new ServerLabelDAO(sql, new LorratecSQLLabelIdGenerator(sql)).readLabelsTable();

        availableLabels.addAll(labelsReadFromDB);

        // register the online information about the labels
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new LabelsOnlineInfo());
    }

    private void fireEvent() {
        getEventProducer().fireEvent(new LabelManagementEvent(this));
    }

    /**
     * Gets all the labels for the specified user.
     * This consists in the public labels and the private labels of the user
     *
     * @param user the concerned user
     * @return All the labels for the specified user (as a new cloned {@link LabelList}. All updates made to this list will not get back
     * to the Registry
     */
    public LabelList getLabelList(LabelUser user) {
        LabelList result = new LabelList();
        // Public labels come first, followed by the user's own private labels; role labels are not
        // included.
        result.addAll(availableLabels.getPublicLabels());
        result.addAll(availableLabels.getPrivateLabels(user));
        return result;
    }

    /**
     * Gets all the labels.
     *
     * @return all the labels (as a new cloned {@link LabelList} so that all updates made to this list will not get back
     * to the Registry
     */
    public LabelList getLabelList() {
        LabelList result = new LabelList();
        result.addAll(availableLabels);
        return result;
    }

    /**
     * Gets the first public or role Label found with the specified name (ignoring case)
     *
     * @param name the Label name we are looking for
     * @return the Label found or null if none
     */
    public Label getPublicOrRoleLabelByName(final String name) {
        // Finds the first match in list order, returning null when no public or role label has
        // that name.
        return IterableUtils.find(availableLabels, new Predicate<Label>() {

            @Override
            public boolean evaluate(Label object) {
                // Private labels are skipped even when their name matches, so a user's private
                // label never shadows a shared one.
                return ((object.isPublic() || object.isRole())
                        && object.getName().equalsIgnoreCase(name));
            }
        });
    }

    /**
     * Gets the labels for a given set of ids.
     *
     * @param list the list of Id of labels we are looking for
     * @return the labels found
     */
    public LabelList getLabelList(String[] list) {
        return availableLabels.getLabels(list);
    }

    public void add(Label label) {
        availableLabels.add(label);
    }

    public void remove(Label label) {
        availableLabels.remove(label);
    }

}
