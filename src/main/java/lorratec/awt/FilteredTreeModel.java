/*
 * Presents a filtered view of another TreeModel. A node is shown when there is no filter, when the
 * filter accepts it, when its parent is shown, or when any descendant is shown, and the root is
 * always shown. Visibility for the whole tree is cached in a map keyed by node, and the TreeModel
 * queries scan the wrapped model's children, counting only those the map marks visible. Changing
 * the filter rebuilds the map and compares it with the previous one to fire removal and insertion
 * events.
 */
package lorratec.awt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import lorratec.util.Condition;
import lorratec.util.VectorUtilities;

public class FilteredTreeModel extends DefaultTreeModel {
	/**
	 * Cache entry per node: whether it is shown, its parent's entry, and its position among its
	 * parent's shown children when the map was built.
	 */
	private static class FilteredNodeInformation {
		private boolean isVisible = false;
		private FilteredNodeInformation parent = null;
		private Object filteredNode;
		/**
		 * Counts only shown earlier siblings, so a shown child at wrapped position 3 after one
		 * hidden sibling gets 2.
		 */
		private int index;

		protected FilteredNodeInformation(Object filteredNode, FilteredNodeInformation parent, int index) {
			this.filteredNode = filteredNode;
			this.parent = parent;
			this.index = index;
		}

		public boolean isVisible() {
			return this.isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		public Object getFilteredNode() {
			return this.filteredNode;
		}

		public FilteredNodeInformation getParent() {
			return this.parent;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * Keyed through equals and hashCode, so equal nodes share one entry and the one met later in
	 * the walk wins.
	 */
	private Map<Object, FilteredNodeInformation> nodeInformations = new HashMap<Object, FilteredNodeInformation>();

	private TreeModel modelToFilter;
	private Condition filter = null;

	/**
	 * The cache is built here, again when the filter changes, and again when a node missing from
	 * it is queried; other structural changes in the wrapped model are not reflected in it.
	 */
	public FilteredTreeModel(TreeModel modelToFilter) {
		// getRoot is overridden to read the wrapped model, so modelToFilter must be assigned
		// before the map is computed on the next line.
		super(null);
		this.modelToFilter = modelToFilter;
		computeFilteredNodeInformation();
	}

	public Condition getFilter() {
		return this.filter;
	}

	public void setFilter(Condition newFilter) {
		// Compared by reference, so an equal but distinct Condition still rebuilds the map and
		// fires events.
		if (this.filter != newFilter) {
			// The old map is kept so the walk below can tell which children went from hidden to
			// shown or back.
			Map<Object, FilteredNodeInformation> oldNodesInformation = this.nodeInformations;
			this.nodeInformations = new HashMap<Object, FilteredNodeInformation>();
			this.filter = newFilter;
			FilteredNodeInformation root = computeFilteredNodeInformation();
			List parentPath = new ArrayList();
			fireAddAndRemoveEvents(oldNodesInformation, root, parentPath);
		}
	}

	private FilteredNodeInformation computeFilteredNodeInformation() {
		FilteredNodeInformation root = new FilteredNodeInformation(getRoot(), null, 0);
		this.nodeInformations.put(root.getFilteredNode(), root);
		// Hidden during the walk because a shown parent makes every child shown, which would make
		// the filter have no effect.
		root.setVisible(false);
		computeFilteredNodeInformation(root);
		// Set after the walk so the root is shown even when nothing matches.
		root.setVisible(true);
		return root;
	}

	/*
	 * Compare the two model to fire useful events
	 */
	private void fireAddAndRemoveEvents(Map<Object, FilteredNodeInformation> oldNodesInformation, FilteredNodeInformation node, List parentPath) {
		Object filteredNode = node.getFilteredNode();
		List path = new ArrayList(parentPath);
		path.add(filteredNode);
		// Walks the wrapped model's current children, all of which have entries in the freshly
		// built map; added or removed children are reported whole and their subtrees are not
		// walked.
		int childCount = this.modelToFilter.getChildCount(filteredNode);
		List<FilteredNodeInformation> deletedChilds = new ArrayList<FilteredNodeInformation>();
		List<FilteredNodeInformation> addedChilds = new ArrayList<FilteredNodeInformation>();
		for (int i = 0; i < childCount; i++) {
			Object child = this.modelToFilter.getChild(filteredNode, i);
			FilteredNodeInformation oldChildInfo = oldNodesInformation.get(child);
			FilteredNodeInformation newChildInfo = this.nodeInformations.get(child);
			// A child missing from the old map counts as added; otherwise hidden-to-shown is an
			// addition and shown-to-hidden a removal.
			if (oldChildInfo == null || (oldChildInfo.isVisible() == false && newChildInfo.isVisible())) {
				/* Added child */
				addedChilds.add(newChildInfo);
			} else if (oldChildInfo != null && oldChildInfo.isVisible() && newChildInfo.isVisible() == false) {
				/* Deleted child */
				deletedChilds.add(oldChildInfo);
			} else {
				// Recursing inside the loop means events for deeper levels are fired before those
				// for this parent.
				fireAddAndRemoveEvents(oldNodesInformation, newChildInfo, path);
			}
		}
		/* Fire deleted childs */
		List<Integer> deletedIndices = new ArrayList<Integer>();
		// Removed indices come from the old entries, i.e. positions in the old filtered list;
		// hiding the middle one of three shown children reports index 1.
		List<Object> deletedChildsObjects = new ArrayList<Object>();
		for (FilteredNodeInformation information : deletedChilds) {
			deletedIndices.add(new Integer(information.getIndex()));
			deletedChildsObjects.add(information.getFilteredNode());
		}
		int[] deletedIndicesArray = new int[deletedIndices.size()];
		for (int i = 0; i < deletedIndicesArray.length; i++) {
			deletedIndicesArray[i] = deletedIndices.get(i).intValue();
		}
		// Removals are fired before insertions for the same parent, with the parent's full path
		// from the root.
		fireTreeNodesRemoved(this, path.toArray(), deletedIndicesArray, deletedChildsObjects.toArray());

		/* Fire added childs */
		List<Integer> addedIndices = new ArrayList<Integer>();
		List<Object> addedChildsObjects = new ArrayList<Object>();
		for (FilteredNodeInformation information : addedChilds) {
			addedIndices.add(new Integer(information.getIndex()));
			addedChildsObjects.add(information.getFilteredNode());
		}
		int[] addedIndicesArray = new int[addedIndices.size()];
		for (int i = 0; i < addedIndicesArray.length; i++) {
			addedIndicesArray[i] = addedIndices.get(i).intValue();
		}
		// Inserted indices come from the new entries, i.e. positions in the new filtered list.
		fireTreeNodesInserted(this, path.toArray(), addedIndicesArray, addedChildsObjects.toArray());
	}

	/**
	 * A child's own visibility is settled before its subtree is walked, so a shown child makes its
	 * whole subtree shown.
	 */
	private void computeFilteredNodeInformation(FilteredNodeInformation node) {
		Object filteredNode = node.getFilteredNode();
		List<FilteredNodeInformation> childInformations = new ArrayList<FilteredNodeInformation>();
		int childCount = this.modelToFilter.getChildCount(filteredNode);
		int filteredIndex = 0;
		for (int i = 0; i < childCount; i++) {
			Object child = this.modelToFilter.getChild(filteredNode, i);
			FilteredNodeInformation filteredChildInformation = new FilteredNodeInformation(child, node, filteredIndex);
			childInformations.add(filteredChildInformation);
			this.nodeInformations.put(child, filteredChildInformation);
			// Visibility flows down: no filter, a shown parent, or a filter match each make the
			// child shown.
			if (this.filter == null || node.isVisible() || this.filter.test(child)) {
				filteredChildInformation.setVisible(true);
			}
			computeFilteredNodeInformation(filteredChildInformation);
			// The index only advances past shown children.
			if (filteredChildInformation.isVisible()) {
				filteredIndex++;
			}
		}
		// Visibility flows up: a hidden node with a shown child becomes shown. This happens after
		// its children were computed, so non-matching siblings stay hidden; if A fails, its child
		// B matches and B's sibling C fails, A and B are shown and C is not.
		if (node.isVisible == false && VectorUtilities.atLeastOne(childInformations, new Condition<FilteredNodeInformation>() {
			public boolean test(FilteredNodeInformation object) {
				return object.isVisible();
			}
		})) {
			node.setVisible(true);
		}
	}

	private boolean isNodeVisible(Object node) {
		FilteredNodeInformation information = this.nodeInformations.get(node);
		if (information == null) {
			// A node absent from the map triggers a full rebuild from the wrapped model's current
			// structure; if it is still absent it counts as hidden.
			this.nodeInformations = new HashMap<Object, FilteredNodeInformation>();
			computeFilteredNodeInformation();
			information = this.nodeInformations.get(node);
		}
		return information != null && information.isVisible();
	}

	// Groupe DefaultTreeModel
	public void addTreeModelListener(TreeModelListener l) {
		super.addTreeModelListener(l);
		// Also registered on the wrapped model, so that model's events reach the listener directly
		// with unfiltered indices.
		this.modelToFilter.addTreeModelListener(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		super.removeTreeModelListener(l);
		this.modelToFilter.removeTreeModelListener(l);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		super.valueForPathChanged(path, newValue);
		// Forwarded so the edit also reaches the wrapped model.
		this.modelToFilter.valueForPathChanged(path, newValue);
	}

	// Group TreeModel
	public Object getChild(Object parent, int index) {
		// Without a filter every query is delegated directly.
		if (this.filter == null) {
			return this.modelToFilter.getChild(parent, index);
		} else {
			// Maps a filtered index by counting shown children in wrapped order; with children a
			// (hidden), b and c, index 1 returns c.
			int childCount = this.modelToFilter.getChildCount(parent);
			int childIndex = 0;
			for (int i = 0; i < childCount; i++) {
				Object child = this.modelToFilter.getChild(parent, i);
				if (isNodeVisible(child)) {
					if (index == childIndex) {
						return child;
					} else {
						childIndex++;
					}
				}
			}
			// Reached when index is not below the number of shown children.
			return null;
		}
	}

	public int getChildCount(Object parent) {
		if (this.filter == null) {
			return this.modelToFilter.getChildCount(parent);
		} else {
			int childCount = this.modelToFilter.getChildCount(parent);
			int result = 0;
			for (int i = 0; i < childCount; i++) {
				Object child = this.modelToFilter.getChild(parent, i);
				if (isNodeVisible(child)) {
					result++;
				}
			}
			return result;
		}
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (this.filter == null) {
			return this.modelToFilter.getIndexOfChild(parent, child);
		} else {
			int childCount = this.modelToFilter.getChildCount(parent);
			int childIndex = 0;
			for (int i = 0; i < childCount; i++) {
				Object c = this.modelToFilter.getChild(parent, i);
				if (isNodeVisible(c)) {
					// Compared by identity, whereas the map uses equals.
					if (c == child) {
						return childIndex;
					}
					childIndex++;
				}
			}
			// Returned both for a child not under parent and for a hidden one.
			return -1;
		}
	}

	public Object getRoot() {
		return this.modelToFilter.getRoot();
	}

	public boolean isLeaf(Object node) {
		if (this.filter == null) {
			return this.modelToFilter.isLeaf(node);
		} else {
			// A node whose children are all hidden is reported as a leaf.
			return getChildCount(node) == 0;
		}
	}
}
