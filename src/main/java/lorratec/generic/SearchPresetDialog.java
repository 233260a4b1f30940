/*
 * Edits a SearchPreset in a form dialog. buildGui fills the widgets from the preset: name, whether
 * to search at once, remote search servers, result view, button color and site information.
 * validateInput copies the widget states back into that same preset object. The color field holds
 * the chosen custom color, and setColor keeps it in step with the "Default" checkbox and the
 * colored button. The remote-server panel is enabled only while "Yes" is the selected search
 * choice, and listeners keep it that way.
 */
package lorratec.generic;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractFormDialog;
import lorratec.awt.OptionsBrowserSearch;
import lorratec.awt.search.ColoredButton;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.util.Language;
import lorratec.util.RemoteSearchPermissionUtils;

public class SearchPresetDialog extends AbstractFormDialog
{
   /**
    * Passed to the servers panel when the preset has no remote search. On validation the panel's
    * value is compared with it, ignoring case, to decide that remote search is off.
    */
   private static final String NO_SEARCH_SERVER = "none";
      
   private SearchPreset preset;
   private JRadioButton defaultViewButton, patientViewButton, studiesViewButton, seriesViewButton;
   private JRadioButton searchButton, displayButton;
   private JTextField nameField;
   private JCheckBox colorDefaultButton; 
   private ColoredButton colorCustomButton;
   /**
    * Custom color picked by the user, where null means the default color. It is written to the
    * preset only when the "Default" checkbox is unchecked at validation.
    */
   private Color color;
   /**
    * When true and the preset has no remote search, every server button starts unselected.
    */
   private boolean isModifyDialog = false;
   private OptionsBrowserSearch.SearchServersOptionsPanel searchServersPanel;


   /**
    * The preset is changed in place by validateInput, not copied.
    */
   public SearchPresetDialog(SearchPreset preset, Frame owner, boolean modifyDialog){
      super(owner, Language.translate("Preset"));
      this.preset = preset;
      isModifyDialog = modifyDialog;
      buildGui();
   }


   private void buildGui()
   {
      buildMainPane();
      JPanel mainPanel = getMainPanel();
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      addLabel(new JLabel(Language.translate("Name") + " : "));
      nameField = new JTextField(15);
      nameField.setText(preset.getName());
      addValue(nameField);
      addSeparator();
      
      addLabel(new JLabel(Language.translate("Search") + " : "));
      displayButton = new JRadioButton(Language.translate("No, just prepare search options"));
      searchButton = new JRadioButton(Language.translate("Yes"));
      addValue(displayButton);
      addValue(searchButton);
      ButtonGroup searchGroup = new ButtonGroup();
      searchGroup.add(displayButton);
      searchGroup.add(searchButton);
      // A preset without automatic search starts on "No, just prepare search options".
      if (!preset.getAutomaticSearch()){
         displayButton.setSelected(true);
      } else {
         searchButton.setSelected(true);
      }

      // Both search radio buttons share this listener, so switching either way refreshes the
      // panel's enabled state.
      ActionListener actionListener = new ActionListener(){
         public void actionPerformed(ActionEvent e)
         {
            enableRemoteSearchServers();
         }
      };
      displayButton.addActionListener(actionListener);
      searchButton.addActionListener(actionListener);
      
      String remoteSearchServers = preset.getRemoteSearchServers();
      // Without remote search, the stored server list is ignored and the panel gets the "none"
      // marker.
      if(!preset.isRemoteSearch())
      {
         remoteSearchServers = NO_SEARCH_SERVER;
      }
      searchServersPanel = new OptionsBrowserSearch.SearchServersOptionsPanel(remoteSearchServers, true);
      // The panel is added to the form only when it is visible and remote search presets are
      // permitted. The field is still set otherwise, and validateInput reads it either way.
      if(searchServersPanel.isVisible() && RemoteSearchPermissionUtils.isSearchPresetRemotePermissionAllowed())
      {
         searchServersPanel.setBorder(BorderFactory.createEmptyBorder());
         searchServersPanel.setMaxColumns(1);
         searchServersPanel.setConnectedServerSelected(preset.isConnectedServerSearch());
         // Clears any buttons the panel may have preselected, so an edited preset without remote
         // search shows no servers chosen.
         if(isModifyDialog && !preset.isRemoteSearch())
         {
            for(OptionsBrowserSearch.RemoteSearchServerButton button : searchServersPanel.getButtons())
            {
               button.setSelected(false);
            }
         }
         addLabel(new JLabel(Language.translate("Remote search servers")+" :"));
         addValue(searchServersPanel);
         
         // Deferred to the event queue, so the enabled state is applied after the rest of the
         // dialog has been built.
         SwingUtilities.invokeLater(new Runnable()
         {  
            @Override
            public void run()
            {
               enableRemoteSearchServers();
            }
         });
      }

      addSeparator();
      
      addLabel(new JLabel(Language.translate("Display the result in")+" : "));
      defaultViewButton = new JRadioButton(Language.translate("the default view"));
      patientViewButton = new JRadioButton(Language.translate("the 'Patients' view") );
      studiesViewButton = new JRadioButton(Language.translate("the 'Studies' view"));
      seriesViewButton = new JRadioButton(Language.translate("the 'Series' view"));
      addValue(defaultViewButton);
      addValue(patientViewButton);
      addValue(studiesViewButton);
      addValue(seriesViewButton);
      ButtonGroup viewGroup = new ButtonGroup();
      viewGroup.add(defaultViewButton);
      viewGroup.add(patientViewButton);
      viewGroup.add(studiesViewButton);
      viewGroup.add(seriesViewButton);
      // Any tab value not mapped to PATIENTS, EXAMS or SERIES selects the default view.
      switch (BrowserTab.getTab(preset.getTabToSelect())) {
	      case PATIENTS : patientViewButton.setSelected(true);
	                      break;
	      case EXAMS    : studiesViewButton.setSelected(true);
		               break;
	      case SERIES   : seriesViewButton.setSelected(true);
		  		   break;
		  default 	  : defaultViewButton.setSelected(true);
      }

      addSeparator();

      addLabel(new JLabel(Language.translate("Button color")+" : "));

      colorDefaultButton = new JCheckBox(Language.translate("Default"));
      // A null preset color is shown as the checked "Default" box.
      colorDefaultButton.setSelected(preset.getColor() == null);
      colorDefaultButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            // Unchecking the box does not change color. It stays null until a color is chosen, so
            // saving then still stores null.
            if(colorDefaultButton.isSelected()){
               setColor(null);
            }
         }
      });
      colorCustomButton = new ColoredButton(Language.translate("Choose color"));
      colorCustomButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            // The box is cleared before the chooser opens. If the user cancels, the chooser
            // returns null and the previous color is kept, but the box stays unchecked.
            colorDefaultButton.setSelected(false);
            Color newColor = JColorChooser.showDialog(SearchPresetDialog.this, Language.translate("Choose preset color"), color);
            if(newColor != null){
               setColor(newColor);
            }
         }
      });
      // Seeds the color field, checkbox and button from the preset in one call.
      setColor(preset.getColor());
      addValue(colorDefaultButton);
      addValue(colorCustomButton);

      buildSiteInformation(preset, isModifyDialog);
      
      pack();
   }
   
   /**
    * The panel is disabled while "No, just prepare search options" is selected, and enabled
    * otherwise.
    */
   private void enableRemoteSearchServers()
   {
      searchServersPanel.setEnabled(!displayButton.isSelected());
   }

   /**
    * The only place color changes besides initialization. It keeps the field, checkbox and button
    * in agreement.
    */
   private void setColor(Color c){
      color = c;
      colorDefaultButton.setSelected(c == null);
      colorCustomButton.setColor(c);
   }

   @Override
   protected boolean validateInput() throws Exception {
      // An empty name moves focus to the field and throws before any preset field is written. A
      // name made only of spaces passes this check.
      if (nameField.getText().isEmpty()){
         nameField.requestFocus();
         throw new Exception(Language.translate("The name cannot be empty"));
      }

      preset.setAutomaticSearch(searchButton.isSelected());
      preset.setLabel(nameField.getText());
      
      // The preset gets "ALL SITES" when there is no all-sites checkbox, when it is checked, or
      // when the site field is missing or empty. Otherwise it gets the typed site name.
      if(getAvailableOnAllSites()==null || getAvailableOnAllSites().isSelected() || getSiteName()==null ||
         getSiteName().getText()==null || getSiteName().getText().isEmpty()){
         preset.setSiteName("ALL SITES");
      } else {
         if (getSiteName() != null)
            preset.setSiteName(getSiteName().getText());
      }
      // -1 is stored when the default view is chosen.
      if (patientViewButton.isSelected()) preset.setTabToSelect(BrowserTab.PATIENTS.getValue());
      else if (studiesViewButton.isSelected()) preset.setTabToSelect(BrowserTab.EXAMS.getValue());
      else if (seriesViewButton.isSelected()) preset.setTabToSelect(BrowserTab.SERIES.getValue());
      else preset.setTabToSelect(-1);

      preset.setAutomaticSearch(!displayButton.isSelected());

      if(colorDefaultButton.isSelected()){
         preset.setColor(null);
      } else {
         preset.setColor(color);
      }
      
      // Remote search is turned off when the panel reports "none" or permission is denied. In that
      // case the stored server list and connected-server flag are left as they were. Otherwise the
      // list is saved, and the connected-server flag is saved only if the panel is visible.
      String remoteSearchServers = searchServersPanel.getNewPropertyValue();
      if(StringUtils.equalsIgnoreCase(remoteSearchServers, NO_SEARCH_SERVER) 
         || !RemoteSearchPermissionUtils.isSearchPresetRemotePermissionAllowed())
      {
         preset.setRemoteSearch(false);
      }
      else
      {
         preset.setRemoteSearchServers(remoteSearchServers);
         preset.setRemoteSearch(true);
         if(searchServersPanel.isVisible())
         {
            preset.setConnectedServerSearch(searchServersPanel.isConnectedServerSelected());
         }
      }
      
      // Returns true whenever the name check passes.
      return true;
   }

}
