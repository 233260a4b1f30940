package lorratec.awt.property;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class PropertyFieldCombo.
 */
public class PropertyFieldCombo implements IPropertyField {
	
	/**
	 * Item of the {@link JComboBox} of a {@link PropertyFieldCombo} that is
	 * displayed with one value and returned with another one.
	 * 
	 * @see PropertyFieldCombo
	 *
	 */
	public interface IPropertyFieldComboItem {

		/**
		 * Gets the displayed value in {@link JComboBox}.
		 *
		 * @return the displayed value
		 */
		Object getDisplayedValue();

		/**
		 * Gets the saved value, result of {@link PropertyFieldCombo#getValue()}.
		 *
		 * @return the saved value
		 */
		Object getSavedValue();

	}
	
	/**
	 * Default Implementation using a displayed value and a saved value. Displayed
	 * value is not taken into account for {@link #hashCode()}, {@link #toString()}
	 * and {@link #equals(Object)}<br>
	 * 
	 *
	 */
	public static class DefaultPropertyFieldComboItem implements IPropertyFieldComboItem {
		
		/** The displayed value. */
		private Object displayedValue;
		
		/** The saved value. */
		private Object savedValue;
		
		/**
		 * Instantiates a new default property field combo item.
		 *
		 * @param displayedValue the displayed value
		 * @param savedValue the saved value
		 */
		public DefaultPropertyFieldComboItem(Object displayedValue, Object savedValue) {
			super();
			this.displayedValue = displayedValue;
			this.savedValue = savedValue;
		}

		/* (non-Javadoc)
		 * @see lorratec.awt.property.PropertyFieldCombo.IPropertyFieldComboItem#getDisplayedValue()
		 */
		@Override
		public Object getDisplayedValue() {
			return displayedValue;
		}

		/* (non-Javadoc)
		 * @see lorratec.awt.property.PropertyFieldCombo.IPropertyFieldComboItem#getSavedValue()
		 */
		@Override
		public Object getSavedValue() {
			return savedValue;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			if (getSavedValue() != null) {
				return getSavedValue().toString();
			} else {
				return null;
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Only the saved value is compared; items with different displayed values but equal
			// saved values are equal.
			if (obj instanceof DefaultPropertyFieldComboItem == false) {
				return false;
			} else {
				DefaultPropertyFieldComboItem fieldItem = (DefaultPropertyFieldComboItem) obj;
				// Throws NullPointerException when this saved value is null.
				return this.savedValue.equals(fieldItem.savedValue);
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return this.savedValue.hashCode();
		}

	}
	
	
	
	/**
	 * Renders items by their displayed value while getValue returns the saved value.
	 */
	public static class PropertyFieldComboRenderer extends BasicComboBoxRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value instanceof IPropertyFieldComboItem) {
				value = ((IPropertyFieldComboItem) value).getDisplayedValue();
			}
			return super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
		}
	}
	
	/** The j combo. */
	protected JComboBox jCombo = null;
		
	private Object defaultValue = null;
	
	/**
	 * Instantiates a new property field combo.
	 *
	 * @param values the values
	 */
	public PropertyFieldCombo(Object[] values) {
		this(values, -1);
	}
	
	/**
	 * Instantiates a new property field combo.
	 *
	 * @param values the values
	 * @param defaultIndex the default index
	 */
	public PropertyFieldCombo(Object[] values, int defaultIndex) {
		jCombo = new JComboBox(values);
		this.jCombo.setRenderer(new PropertyFieldComboRenderer());
		// An out-of-range index selects the first item; an empty array leaves no selection.
		if ((defaultIndex >= 0) && (defaultIndex < values.length)) {
			jCombo.setSelectedIndex(defaultIndex);
		} else if (values.length > 0) {
			jCombo.setSelectedIndex(0);
		}
		defaultValue = getValue();
	}
	
	void setCurrentasDefaultValue() {
		defaultValue = getValue();
	}
	/**
	 * Instantiates a new property field combo.
	 *
	 * @param values the values
	 * @param defaultIndexValue the default index value
	 */
	public PropertyFieldCombo(Object[] values, String defaultIndexValue) {		
		// Defaults to index 0; a case-insensitive match on toString then replaces both selection
		// and default.
		this(values, -1);
		for (int i = 0; i < values.length; i++) {
			if (StringUtils.equalsIgnoreCase(values[i].toString(), defaultIndexValue)) {
				this.jCombo.setSelectedIndex(i);
				setCurrentasDefaultValue();
				break;
			}
		}
	}
	
	/**
	 * Instantiates a new property field combo.
	 *
	 * @param list the list
	 */
	public PropertyFieldCombo(List list) {
		this(new ArrayList(list).toArray());
	}
	
	/**
	 * Instantiates a new property field combo.
	 *
	 * @param list the list
	 * @param defaultIndex the default index
	 */
	public PropertyFieldCombo(List list, int defaultIndex) {
		this(new ArrayList(list).toArray(), defaultIndex);
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.property.IPropertyField#getValue()
	 */
	@Override
	public Object getValue() {
		final Object selectedItem = jCombo.getSelectedItem();
		if (selectedItem instanceof IPropertyFieldComboItem) {
			return ((IPropertyFieldComboItem) selectedItem).getSavedValue();
		} else {
			return selectedItem;
		}

	}
	/* (non-Javadoc)
	 * @see lorratec.awt.property.IPropertyField#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(Object ovalue) {
		if (ovalue == null) {
			jCombo.setSelectedIndex(-1);
			return;
		}
		// Ensure String type (usually will be String, but it could be Boolean
		// (for Combo Yes/No)
		String value = ovalue.toString();
		ComboBoxModel model = jCombo.getModel();
		int index = -1;
		Object elt;

		// Searches for the first item whose saved value equals the string, ignoring case, e.g.
		// true selects "TRUE".
		do {
			index++;
			if (index >= model.getSize()) {
				break;
			}
			elt = model.getElementAt(index);
			if (elt instanceof IPropertyFieldComboItem) {
				elt = ((IPropertyFieldComboItem) elt).getSavedValue();
			}
		} while (!value.equalsIgnoreCase(elt.toString()));

		// No matching element: select index 0, or nothing when there are no options
		jCombo.setSelectedIndex((index >= model.getSize()) ? Math.min(0, model.getSize() - 1) : index);
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.property.IPropertyField#getComponent(java.awt.Frame)
	 */
	@Override
	public JComboBox getComponent(Frame owner) {
		return jCombo;
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.property.IPropertyField#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		jCombo.setEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.property.IPropertyField#validate()
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
	}

	@Override
	public Object getDefaultValue() {
		Object elt = defaultValue; 
		if (elt instanceof IPropertyFieldComboItem) {
			elt = ((IPropertyFieldComboItem) elt).getSavedValue();
		}
		return elt;
	}

	@Override
	public Boolean isChanged() {
		// A first non-empty value with no default counts as changed; a null value gives null.
		if (defaultValue == null && getValue()!= null && !getValue().toString().isEmpty()) {
			return true;
		}else if (getValue() == null) {
			return null;
		}else {			
			// Compares by toString, so "1" and Integer 1 are equal.
			return !this.defaultValue.toString().equals(getValue().toString());
		}
	}

}
