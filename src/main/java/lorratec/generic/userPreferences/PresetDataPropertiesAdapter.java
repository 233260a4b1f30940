/*
 * Presents a PresetData as a string-keyed property source under the category "preset".
 * getAvailablePropertyNames lists five names, and getPropertyValue maps each of them to the
 * matching preset getter.
 */
package lorratec.generic.userPreferences;

import java.util.Vector;

import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Adapter of {@link PresetData} on {@link lorratec.util.properties.IProperties} <br>
 */
public class PresetDataPropertiesAdapter implements IStringProperties {

   /**
    * Only a reference to the preset is kept, so each lookup reads the preset's current values.
    */
   private PresetData preset;

   public PresetDataPropertiesAdapter(PresetData preset) {
      this.preset = preset;
   }

   @Override
   public Vector<String> getAvailablePropertyNames() {
      // A new Vector is built on each call, so a caller that changes the list does not affect
      // later calls.
      Vector<String> result = new Vector<String>();
      result.add("id");
      result.add("name");
      result.add("category");
      result.add("properties");
      result.add("site");
      return result;
   }

   @Override
   public Object getPropertyValue(String property) throws PropertiesException {
      // A null property name makes this String switch throw a NullPointerException.
      switch (property) {
         case "id":
            return preset.getId();
         case "name":
            return preset.getName();
         case "category":
            return preset.getCategory();
         case "properties":
            return preset.getProperties();
         case "site":
            return preset.getSite();
         default:
            // Unknown names yield an empty string rather than a PropertiesException, so for
            // example "foo" returns "".
            return "";
      }
   }

   @Override
   public String getCategory() {
      return "preset";
   }
}
