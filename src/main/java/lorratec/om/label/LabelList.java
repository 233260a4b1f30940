package lorratec.om.label;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserRole;
import lorratec.util.Condition;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

/**
 * Label list that ignores duplicates and also serves as a Swing ListModel, telling listeners after
 * each add, addAll or remove.
 */
public class LabelList extends ArrayList<Label> implements ListModel {
	@SuppressWarnings("PMD.SingularField")
	static final long serialVersionUID = 8691888759813113916L;

	/** Class that is used as a delegate that helps actually calling the listeners. */
	private transient DefaultListModel<Label> listenersHelper = new DefaultListModel<Label>();

	public LabelList() {
	}

	public LabelList(Collection<? extends Label> list) {
		super.addAll(list);
	}

	public Object getElementAt(int index) {
		return get(index);
	}

	public int getSize() {
		return size();
	}

	public void removeListDataListener(ListDataListener l) {
		listenersHelper.removeListDataListener(l);
	}

	public void addListDataListener(ListDataListener l) {
		listenersHelper.addListDataListener(l);
	}

	/** Returns a list containing all labels that are public and not role-based labels. */
	public LabelList getPublicLabels() {
		LabelList result = new LabelList(this);
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label) {
				return !label.isPrivate() && !label.isRole();
			}
		});
		return result;
	}

    /** Returns the public {@link Label} within this list whose name is <code>labelName</code>.
     * If there is none, then NULL is returned.
     */
    public Label getPublicLabelFromName(String labelName) {
        LabelList publicLabels = getPublicLabels();
        for (Label label : publicLabels) {
            if (label.getName().equalsIgnoreCase(labelName))
                return label;
        }
        return null;
    }

	/** Returns all of the private labels for a given user. */
	public LabelList getPrivateLabels(LabelUser user) {
		LabelList result = new LabelList(this);
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label) {
				// Equality is called on the given user, so a null user throws here.
				return label.isPrivate() && user.equals(label.getUser());
			}
		});
		return result;
	}

	public LabelList getPrivateLabels(final UserInstance userInstance) {
		final List<LabelUser> users = LabelUser.createFromUserInstance(userInstance);
		LabelList result = new LabelList(this);
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label) {
				if (!label.isPrivate()) return false;
				boolean privateButOK = false;
				for (LabelUser user: users){
					// A label matches if any of the users built from the user instance owns it.
					privateButOK |= user.equals(label.getUser());
				}
				return privateButOK;
			}
		});
		return result;
	}

	/** Return a list of labels that are visible by the given user. */
	public LabelList getVisibleLabels(final UserInstance userInstance) {
		final List<LabelUser> users = LabelUser.createFromUserInstance(userInstance);
		LabelList result = new LabelList(this);
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label) {
				if ((!label.isPrivate() && !label.isRole()) || label.isVisible()){
					// public labels and labels flagged visible are always shown
					return true;
				}
				if (label.isPrivate() && label.checkUsers(users)){
					// it is private,
					// we check if the current user is one of the target users
					return true;
				}
				if (label.isRole() && label.checkRoles(userInstance.getRoles())){
					// role-based label matching one of the user's roles
					return true;
				}
				return false;
			}
		});
		return result;
	}

	/** Return a list of labels that are usable by the given user. */
	public LabelList getUsableLabels(final UserInstance userInstance) {
		final List<LabelUser> users = LabelUser.createFromUserInstance(userInstance);
		LabelList result = new LabelList(this);
		// With no users built from the instance, nothing is usable, not even public labels.
		if (users == null){
			result.clear();
			return result;
		}
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label) {
				// Unlike getVisibleLabels, this checks isPublic instead of excluding role labels,
				// and the visible flag gives no access.
				if (!label.isPrivate() && label.isPublic()){
					// all public labels are usable
					return true;
				}
				if (label.isPrivate() && label.checkUsers(users)){
					// it is private,
					// we check if the current user is one of the target users
					return true;
				}
				if (label.isRole() && label.checkRoles(userInstance.getRoles())){
					// is it a role-based label
					return true;
				}
				return false;
			}
		});
		return result;
	}

	/** Returns the labels that are role based for a given user instance. */
	public LabelList getRoleLabel(final UserInstance user){
		LabelList result = new LabelList(this);
		if (user != null){
			CollectionUtils.filter(result, new Predicate<Label>() {
				public boolean evaluate(Label label){
					return label.checkRoles(user.getRoles());
				}	
			});
		} else {
			result.clear();
		}
		return result;
	}

	
	/** Returns all of the role based labels. */
	LabelList getAllRoleLabels(){
		LabelList result = new LabelList(this);
		CollectionUtils.filter(result, new Predicate<Label>() {
			public boolean evaluate(Label label){
				return label.isRole();
			}	
		});
		return result;
	}
	
	/**
	 * This method return a list of labels contained in the actual label list and matching a given search name.
	 * The search name may contain more than one label name when separated by '\'. 
	 * The label name may be prefixed by a user login and a colon in order to select private labels. 
	 * @param labelSearchName is a '\' separated list of label names, each optionally prefixed by a user name and a colon.
	 * @param user the current user.
	 * @param userRoles the current user's roles 
	 * @return Returns all the labels fitting the specified label search name.
	 */
	public LabelList getLabelsBySearchName(String labelSearchName, LabelUser user, List<UserRole> userRoles){
		LabelList result = new LabelList();
		StringTokenizer st = new StringTokenizer(labelSearchName,"\\");
		while (st.hasMoreTokens()){
			String thisLabelName = st.nextToken();
			String searchUserName = Label.getUserNameFromLabelName(thisLabelName);
			String searchName = Label.getLabelNameFromLabelName(thisLabelName);
			// A login in the search name stands for the user only when no current user is given;
			// otherwise the current user is used.
			LabelUser searchUser = (searchUserName!=null && user == null)? new LabelUser(searchUserName) : user;
			for (Label label: this){
				// Names match without regard to case, so "Urgent" and "urgent" both match.
				if (label.getName().toLowerCase().equals(searchName.toLowerCase())){
					boolean ownerCheck = label.isPrivate() && searchUser!= null && label.getUser().equals(searchUser);
					boolean visibilityCheck = (label.isPrivate() || label.isRole()) && label.isVisible();
					// without a current user, the searched user's labels and all role labels match
					boolean viewAllDocsCheck = user == null && ((searchUserName != null && label.getUser()!= null && label.getUser().equals(searchUser))	|| label.isRole());
					boolean roleCheck = label.isRole() && searchUser!= null && userRoles != null && listContainsRole(userRoles,label);
					// Public labels match only when the search term has no login prefix.
					boolean publicCheck = !label.isPrivate() && !label.isRole() && searchUserName == null;
 					if (ownerCheck || visibilityCheck || viewAllDocsCheck || roleCheck || publicCheck){
						result.add(label);
					}	
				}
			}
		}
		return result;
	}
	
	/** Helper method which returns <code>true</code> iff <code>roles</code> contains at least a role whose name matches the name of a role on <code>label</code> */
	private boolean listContainsRole(final List<UserRole> roles, final Label label){
		if (!label.isRole()) return false;
		for (UserRole role: roles){
			if (role.getName()!=null && role.getName().equals(label.getRoleName())){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean add(Label o) {
		// Duplicates are judged by contains(Label): by id when set, otherwise by name.
		if (contains(o))
			return false;

		boolean result = super.add(o);
		notifyListeners();
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends Label> c) {
		// Labels already present are dropped before adding. Duplicates inside c itself are not
		// removed, because removeAll uses equals and not contains(Label).
		LabelList newLabels = new LabelList(c);
		newLabels.removeAll(this);

		boolean res = super.addAll(newLabels);
		notifyListeners();
		return res;
	}

	/**
	 * The removal looks up the stored element by id, so a copy with the same id removes the stored
	 * label. If no id matches, the argument itself is passed to super.remove.
	 */
	public boolean remove(Label o) {
		Label toDelete = o;
		for (Label l : this){
			if (l.getId().equals(o.getId())){
				toDelete = l;
				break;
			}
		}
		
		boolean result = super.remove(toDelete);
		notifyListeners();
		return result;
	}

	/** Notifies the listeners that the list has been modified. */
	private void notifyListeners() {
		ListDataListener[] listDataListeners = listenersHelper.getListDataListeners();
		// A single CONTENTS_CHANGED event covering the last index; listeners are expected to
		// refresh the whole list.
		ListDataEvent listDataEvent = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, getSize() - 1, getSize());
		for (int i = 0; i < listDataListeners.length; i++) {
			ListDataListener listDataListener = listDataListeners[i];
			listDataListener.contentsChanged(listDataEvent);
		}
	}

	public boolean contains(final Label elem) {
		if (elem == null) return false;
		final String id = elem.getId();
		final String name = elem.getName();
		return VectorUtilities.atLeastOne(this, new Condition<Label>() {
			@Override
			public boolean test(Label label) {
				// if id is valid, check id,
				// else check name.
				if (id != null && !id.isEmpty()){
					// Ids are compared on the stored labels, so a stored label with a null id
					// throws here.
					return label.getId().equals(id);
				} else {
					return label.getName().equals(name);
				}
			}
		});
	}

	public Label getLabelFromId(final String id) {
		return IterableUtils.find(this, new Predicate<Label>(){
			public boolean evaluate(final Label label) {
				return label.getId().equals(id);
			}
		});
	}

	public LabelList getLabelsFromName(final String name) {
		List<Label> v = VectorUtilities.collect(this, new Condition<Label>() {
			public boolean test(Label label) {
				return label.getName().equals(name);
			}
		});
		LabelList result = new LabelList();
		result.addAll(v);
		return result;
	}

	/** Returns the labels whose ids are in the array
	 * 
	 * @throws IllegalArgumentException
	 */
	public LabelList getLabels(String[] list) throws IllegalArgumentException {
		// A null array throws; ids with no matching label are skipped.
		if (list == null)
			throw new IllegalArgumentException("LabelList.getLabelsFromStringList: list and separator may not be NULL");

		LabelList result = new LabelList();

		for (String aList : list) {
			Label labelFromId = getLabelFromId(aList);
			if (labelFromId != null)
				result.add(labelFromId);
		}

		return result;
	}

	public LabelList getFavoritesLabels() {
		List<Label> v = VectorUtilities.collect(this, new Condition<Label>() {
			public boolean test(Label label) {
				return label.isFavorite();
			}
		});
		LabelList result = new LabelList();
		result.addAll(v);
		return result;
	}

	public LabelList getNonFavoritesLabels() {
		List<Label> v = VectorUtilities.collect(this, new Condition<Label>() {
			public boolean test(Label label) {
				return !label.isFavorite();
			}
		});
		LabelList result = new LabelList();
		result.addAll(v);
		return result;
	}

	/** Returns a string describing the list. */
	public String getDisplayString() {
		return StringUtilities.concatenateStrings(VectorUtilities.collect(this,
				new Operation<Label, String>() {
					public String perform(Label object) {
						return object.getDisplayName();
					}
				}), ", ");
	}

    /** Returns a collection containing all the categories of all labels in this list. */
    public Collection<String> getCategories() {
        Set<String> categories = new HashSet<String>();
        for (Label label : this) categories.add(label.getLabelCategory());
        return Collections.unmodifiableSet(categories);
    }

    /** Returns all labels in this list, classified by their category. */
    public Map<String, List<Label>> getLabelsClassifiedByCategory() {
        return CollectionsUtils.classify(this, new CollectionsUtils.KeyExtractor<String, Label>() {
            public String getKey(Label label) {
                return label.getLabelCategory();
            }
        });
    }
}
