package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Column for one time entry, with a selector in the header and one LesionView per lesion matching
 * the current lesion type identifier.
 */
public class EntryView extends ColumnMeasureTrackerComponent
{

   // ATTRIBUTES
   // ===================================================
   /** Mapping des lésions affichées */
   private Map<MeasureTrackerLesion, LesionView> lesionMapping;

   /** Sélecteur d'entrée de temps */
   private EntryViewSelector selector;

   /** Entrée de temps courante à afficher */
   private MeasureTrackerEntry entry;

   /** Manager de type de lésion */
   private MeasureTrackerLesionTypeManager lesionTypeManager;

   /** Panel récupérant les lésions */
   private JPanel content;


   // CONSTRUCTORS
   // ===================================================
   /**
    * Constructeur
    * 
    * @param entry : les données d'une entrée de temps (date / liste de lésions)
    * @param isSelected : 'true' si le sélecteur doit être sélectionné
    * @param lesionTypeManager : le manager de type de lésion
    */
   public EntryView(MeasureTrackerEntry entry, boolean isSelected, MeasureTrackerLesionTypeManager lesionTypeManager)
   {
      // METHOD DEFINITION
      
      this.lesionTypeManager = lesionTypeManager;
      this.lesionMapping = new HashMap<MeasureTrackerLesion, LesionView>();
      this.entry = entry;
      // When called from the constructor, selector is still null, so the isSelected argument has
      // no effect on the selector built in buildGUI.
      this.setSelected(isSelected);
      this.buildGUI();

   }


   // METHODS
   // ===================================================
   /**
    * Ajout une lésion de manière manuelle à la suite des lésions existantes
    * sur cette entrée de temps
    * @param lesion : la lésion que l'on souhaite rajouter
    */
   public void addLesion(MeasureTrackerLesion lesion)
   {
      // METHOD DEFINITION
      
      // Contrôle des données
      if (lesion == null)
         throw new IllegalArgumentException("The provided lesion to add cannot be null !");
      
      // A lesion already shown is skipped, so the same lesion is never displayed twice in this
      // column.
      if (!lesionMapping.containsKey(lesion))
      {
         LesionView view = new LesionView(lesion, entry);
         lesionMapping.put(lesion, view);
         content.add(view);
         view.revalidate();
         revalidate();
      }

   }

   /**
    * Enlève la lésion de manière manuelle de l'entrée de temps à partir
    * de la vue
    * 
    * @param lesion : la lésion que l'on souhaite enlever
    */
   public void removeLesion(MeasureTrackerLesion lesion)
   {
      // METHOD DEFINITION
      
      // Contrôle des données
      if (lesion == null)
         throw new IllegalArgumentException("The provided lesion to remove cannot be null !");
      
      LesionView view = lesionMapping.get(lesion);
      if (view != null)
      {
         // The view is hidden before it is removed so it stops painting right away; the content is
         // then laid out again.
         view.setVisible(false);
         content.remove(view);
         lesionMapping.remove(lesion);
         content.revalidate();
      }

   }
   

   /**
    * Méthode privée permettant de construire l'IHM de ce composant
    */
   private void buildGUI()
   {
      // METHOD DEFINITION
      
      // Nous construisons le sélecteur
      selector = new EntryViewSelector(entry);
      
      // Nous attachons au header le sélecteur :
      super.setHeader(selector);
      
      this.setOpaque(false);
      
      // Deuxième partie la création du contenu lié à la gestion de la lésion
      content = new JPanel();
      // The layout is given the entry and the type manager, so lesion positions depend on both,
      // not just on the order in which lesions were added.
      content.setLayout(new EntryViewLesionsLayout(entry, lesionTypeManager));
      
      // Nous attachons au content le panel de lésion
      super.setContent(content);
      
      // Création des différentes lésions
      this.updateDisplayedLesions(); 
   }

   /**
    * Permet de retourner la vue correspondant à la lésion passée en paramètre
    * 
    * @return la vue permettant d'afficher les données de la lésion passée en entrée
    */
   public LesionView getCorrespondingLesionView(MeasureTrackerLesion lesion)
   {
      // METHOD DEFINITION
      
      if (lesion != null)
         return lesionMapping.get(lesion);
      else
         return null;

   }

   /**
    * Permet de sélectionner le sélecteur
    * @param isSelected : 'true' si l'on souhaite afficher la lésion
    * 'false' sinon
    */
   public void setSelected(boolean isSelected) 
   {
      // METHOD DEFINITION
      
      if (selector != null)
         selector.setSelected(isSelected);
      
   }

   /**
    * Remplace la méthode héritée de ColumnMeasureTrackerComponent de
    * sorte à pouvoir surcharger le sélecteur
    */
   @Override
   public void setColumnNumber(int pos)
   {
      // METHOD DEFINITION
      
      super.setColumnNumber(pos);
      
      // Before buildGUI creates the selector, only the stored column number changes.
      if (selector != null)
         selector.setColumnNumber(pos);

   }
   
   /**
    * Permet de rafraîchir le sélecteur lorsque le type de lésions change
    */
   public void refreshSelector()
   {
      // METHOD DEFINITION
      
      if (selector != null)
         selector.refreshGUI();
      
   }
   
   /**
    * Met à jour les informations des lésions
    */
   public void updateLesionsInformations()
   {
      // METHOD DEFINITION
      
      for (LesionView lesion : lesionMapping.values())
         lesion.updateLesionInformations();
   }
   
   /**
    * Met à jour la liste des lésions affichées sur l'écran
    */
   public void updateDisplayedLesions()
   {
      // METHOD DEFINITION
      
      lesionMapping.clear();
      // All views are dropped and rebuilt, so any lesion added by hand is lost unless the entry
      // returns it for the current identifier.
      content.removeAll();
      content.repaint();
      
      // Création des différentes lésions
      if (entry != null)
      {
         // Only the lesions for the identifier currently chosen in the type manager are shown.
         List<MeasureTrackerLesion> lesions =
               entry.getLesionsByIdentifier(this.lesionTypeManager.getCurrentIdentifier());
         if (lesions != null && !lesions.isEmpty())
         {
            for (MeasureTrackerLesion lesion : lesions)
               addLesion(lesion);
         }
      }
   }
   
   /**
    * Met à jour la présence et l'absence de cible
    */
   public void updateTargetStatus()
   {
      // METHOD DEFINITION
      
      for (LesionView lesion : lesionMapping.values())
      {
         lesion.updateTargetStatus();
         // The information is updated after the target status, so the lesion names take the new
         // status into account.
         lesion.updateLesionInformations(); // Mis à jour du nom des lésions
         
      }
      revalidate();
   }

}
