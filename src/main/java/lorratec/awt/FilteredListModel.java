/*
 * Presents a filtered view of another ListModel. With no filter, the size and elements come
 * straight from the source. With one, they come from a list of matching elements rebuilt on every
 * change of the source. Listeners added here are also registered on the source, so they receive
 * both its events and this model's contents-changed event.
 */
package lorratec.awt;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.util.Condition;

public class FilteredListModel extends DefaultListModel {
	
	private Condition filter;
	
	private final ListModel modelToFilter;
	private final List filteredList = new ArrayList();
	
	public FilteredListModel (ListModel model) {
		this.modelToFilter = model;
		model.addListDataListener(new ListDataListener() {
			public void contentsChanged (ListDataEvent e) {
				setFilter(filter);
			}
			public void intervalAdded (ListDataEvent e) {
				setFilter(filter);
			}
			public void intervalRemoved (ListDataEvent e) {
				setFilter(filter);
			}
		});
	}
	
	/**
	 * Re-tests every source element in order, while null empties the list so reads pass through.
	 * For example, source [a, b, c] with a filter keeping b gives [b] and a change event for rows
	 * 0 to 0.
	 */
	public void setFilter (Condition filter) {
		this.filter = filter;
		this.filteredList.clear();
		if(this.filter != null){
			for (int i = 0; i < modelToFilter.getSize(); i++) {
				Object object = modelToFilter.getElementAt(i);
				if(filter.test(object)){
					this.filteredList.add(object);
				}
			}
		}
		fireContentsChanged(this, 0, this.filteredList.size()-1);
	}
	
	/**
	 * @see javax.swing.DefaultListModel#getElementAt(int)
	 */
	public Object getElementAt (int index) {
		if(this.filter == null){
			return modelToFilter.getElementAt(index);
		}else{
			return this.filteredList.get(index);
		}
	}

	/**
	 * @see javax.swing.DefaultListModel#getSize()
	 */
	public int getSize () {
		if(this.filter == null){
			return this.modelToFilter.getSize();
		}else{
			return this.filteredList.size();
		}
	}

	/**
	 * @see javax.swing.DefaultListModel#removeListDataListener(javax.swing.event.ListDataListener)
	 */
	public void removeListDataListener (ListDataListener l) {
		super.removeListDataListener(l);
		modelToFilter.removeListDataListener(l);
	}

	/**
	 * @see javax.swing.DefaultListModel#addListDataListener(javax.swing.event.ListDataListener)
	 */
	public void addListDataListener (ListDataListener l) {
		super.addListDataListener(l);
		modelToFilter.addListDataListener(l);
	}

}
