package com.lorratec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base column of the measure tracker: a header in NORTH above a content in CENTER, with a column
 * index set by the caller.
 */
public abstract class ColumnMeasureTrackerComponent extends JPanel
{

   // CONSTANTS
   // ===================================================
   /** Espace vertical entre l'entête et le contenu */
   public static final int GAP_BETWEEN_HEADER_CONTENT = 10;

   /** Espace vertical pour chacun des éléments du suivi métrique */
   public static final int VERTICAL_GAP = 20;

   /** Espace horizontal pour chacun des éléments du suivi métrique */
   public static final int HORIZONTAL_GAP = 20;

   /** Couleur de la sélection */
   public static final Color SELECTION_BACKGROUND_COLOR = Color.GRAY;

   // ATTRIBUTES
   // ===================================================
   /** Positon du composant */
   private int columnNumber;

   /** Panel contenant l'entête */
   protected JComponent header;

   /** Panel contenant le contenu */
   protected JComponent content;


   // CONSTRUCTORS
   // ===================================================
   /**
    * Constructeur par défaut
    */
   public ColumnMeasureTrackerComponent()
   {
      // METHOD DEFINITION

      this.setLayout(new BorderLayout());

      // A 5 pixel margin on every side of the column.
      this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      this.setBackground(MeasureTrackerLookAndFeel.BACKGROUND_COLOR);

   }


   // METHODS
   // ===================================================
   /**
    * Permet d'ajouter un composant au header du suivi
    * 
    * @param header : le header qu'il faut attacher à ce composant
    */
   public void setHeader(Component header)
   {
      // METHOD DEFINITION

      JPanel headerPanel = new JPanel();

      headerPanel.setBackground(MeasureTrackerLookAndFeel.BACKGROUND_COLOR);

      headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, GAP_BETWEEN_HEADER_CONTENT, 0));
      // Every header gets a fixed preferred size of 256 by 75 pixels, so columns line up whatever
      // header component is used.
      headerPanel.setPreferredSize(new Dimension(256, 75));
      headerPanel.setLayout(new BorderLayout());
      headerPanel.add(header, BorderLayout.CENTER);

      // Calling setHeader again adds a new panel to NORTH; the BorderLayout shows only the last
      // one, but the earlier panel stays a child of this component.
      this.add(headerPanel, BorderLayout.NORTH);
      this.header = headerPanel;

   }

   /**
    * Permet d'ajouter un composent au content de la mesure métrique
    * 
    * @param content : le content qu'il faut attacher à ce composant.
    */
   public void setContent(JComponent content)
   {
      // METHOD DEFINITION

      this.add(content, BorderLayout.CENTER);
      // The background is set on the given component itself, so it is changed for every caller.
      this.content = content;
      this.content.setBackground(MeasureTrackerLookAndFeel.BACKGROUND_COLOR);

   }

   /**
    * Retourne l'indice de position dans le suivi métrique
    * @return indice
    */
   public int getColumnNumber()
   {
      // METHOD DEFINITION

      return columnNumber;
   }

   /**
    * Permet d'attribuer un indice de position pour le header
    * @param pos : position du header
    */
   public void setColumnNumber(int pos)
   {
      // METHOD DEFINITION

      this.columnNumber = pos;

   }

}
