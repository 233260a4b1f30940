/*
 * Holds an action's id, name, tooltip, icon name and icon. Setting a non-null icon name loads the
 * icon from ImageIconManager and records whether it is the stock action icon. Equality and hashing
 * use only the id, ignoring case. Sorting uses the id with case.
 */
package lorratec.awt.actions;

import javax.swing.Icon;

import lorratec.awt.ImageIconManager;

/**
 * Value class holding the identity of an action: id, name, icon and tooltip.
 */
public class ActionIdentity implements Comparable
{
   
    // Fields declarations
    private String id;
    private String name;
    private String iconName;
    private String tooltip;
    private Icon icon;
    /**
     * Only stored and reported here; it does not affect how setIconName loads the icon.
     */
    private boolean useNewGenerationIcon = false;
    private boolean isDefaultIcon;

    public void setId(String id)
    {
        this.id=id;
    }
    
    public String getId()
    {
        return id;
    }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Stores the icon name and, when it is not null, loads the matching default icon.
    */
   public void setIconName(String iconName)
   {
      this.iconName = iconName;
      // A null name leaves the previous icon and isDefaultIcon flag in place.
      if (iconName != null)
      {
         isDefaultIcon = "action.gif".equals(iconName);
         icon = ImageIconManager.getInstance().retrieveDefaultIcon(iconName);
      }
   }

   public String getIconName()
   {
      return iconName;
   }

   public void setTooltip(String tooltip)
   {
      this.tooltip = tooltip;
   }

   public String getTooltip()
   {
      return tooltip;
   }
   
   /**
    * Sets the icon directly, without changing the icon name.
    * @see lorratec.awt.actions.ActionIdentity#setIconName(java.lang.String)
    */
   public void setIcon(Icon imageIcon) {
   	// isDefaultIcon and iconName keep their earlier values.
   	this.icon = imageIcon;
   }
   
   public Icon getIcon()
   {
   	return icon;
   }   

   public void setUseNewGenerationIcon(boolean b)
   {
      useNewGenerationIcon = b;
   }

   public boolean isUsingNewGenerationIcon()
   {
      return useNewGenerationIcon;
   }
   
   public boolean isDefaultIcon()
   {
      return isDefaultIcon;
   }

// Overriden methods

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if (obj instanceof ActionIdentity) {
      	ActionIdentity ident = (ActionIdentity) obj;
      	// Throws NullPointerException if this id is null. "Save" equals "SAVE".
      	return id.equalsIgnoreCase(ident.id);
      }
      return false;
   }

   /**
    * @see java.lang.Comparable#compareTo(java.lang.Object)
    */
   public int compareTo(Object o)
   {
      if (o instanceof ActionIdentity) {
       	ActionIdentity ident = (ActionIdentity) o;
      	return id.compareTo(ident.id);
      }
      // Any other object type makes this identity sort first.
      return -1;
   }

   public int hashCode()
   {
      int h = 0;
      for (int i = 0; i < id.length(); i++)
         h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
      return h;
   }
}
