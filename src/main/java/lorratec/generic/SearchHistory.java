package lorratec.generic;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
import lorratec.awt.search.SearchGUI;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * The Search History Class keeps trace of the executed search, either manually or
 * via a preset.
 */
public class SearchHistory implements IEventListener {

   /**
    * Beyond this many entries, the oldest searches are dropped from the end of the history.
    */
   private static final int MAX_HISTORY_SIZE = 30;
   /**
    * Index 0 holds the most recent, currently shown search; older entries follow it.
    */
   private Vector history = new Vector();
   /**
    * Index 0 holds the next search to redo; the list is cleared whenever a new search is recorded.
    */
   private Vector forwardHistory = new Vector();
   private SearchGUI searchGui = null;
   private DefaultEventProducer eventProducer = new DefaultEventProducer();
   private SearchHistoryBackAction backAction;
   private SearchHistoryForwardAction forwardAction;
   
   
   /**
     * Creates a new instance of SearchHistory.
     */
   public SearchHistory(SearchGUI searchGui) {
      this.searchGui = searchGui;
      // It should register on the SearchPerformedEvent
      searchGui.getModel().getSearchEngine().getEventProducer().addEventListener(this);
   }

   /* (non-Javadoc)
    * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
    */
   public void eventReceived(Event event) {
      if (event instanceof SearchEngine.SearchPerformedEvent) {
         onNewSearch((SearchEngine.SearchPerformedEvent) event);
      }
   }

   /**
    * A search has just been performed, so add it into the list.<br>
    *
    * @param event The searchPerformed event.<br>
    */
   private void onNewSearch(SearchEngine.SearchPerformedEvent event) {
      // Only store searches which hit the database
      SearchModel searchModel = event.getSearchModel();
      // Only searches whose model allows refresh are recorded.
      if (searchModel.isRefreshAuthorized()) {
         // A snapshot preset is stored, with automatic search turned off so replaying it does not
         // trigger a search by itself.
         SearchPreset preset = new SearchPreset(searchModel);
         preset.setAutomaticSearch(false);
         // If history is empty OR most recent item differs from searchmodel
         if (history.isEmpty() || !preset.equalsContent((SearchPreset) history.firstElement())) {
            // Add it and make sure that the history does not increase too much
            history.insertElementAt(preset, 0);
            // Trims from the tail so the newest entry at index 0 is always kept.
            while (history.size() > MAX_HISTORY_SIZE) {
               history.removeElementAt(history.size() - 1);
            }
            // empty the forward history, because we have a new item
            forwardHistory.removeAllElements();

            // Fired only when history actually changed, so the back and forward actions re-check
            // whether they are enabled.
            eventProducer.fireEvent(new HistoryEvent(this));
         }
      }
   }

   /**
    * @see Event
    */
   public static class HistoryEvent extends Event {

      /**
       * Creates a new instance of HistoryEvent.
       * @param source
       */
      public HistoryEvent(Object source) {
         super(source);
      }

   }

   /**
    * @see DefaultEventProducer
    */
   public DefaultEventProducer getEventProducer() {
      return eventProducer;
   }

   /**
    * Action to go back in the history ('back' Button).
    * 
    */
   public class SearchHistoryBackAction extends Action implements IEventListener {

      /**
       * Creates a new instance of SearchHistoryBackAction.
       */
      public SearchHistoryBackAction() {
         super("searchHistoryBack", Language.translate("Previous search"), "search-previous_32.png");
         setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
         // Registered through a weak listener, so this listener does not keep the action alive.
         SearchHistory.this.getEventProducer().addEventListener(new WeakEventListener(this));
      }
      
      /*
       * This text will be used for the toolbar, if toolbar buttons
       * display labels
       */
      public String getToolbarButtonName() {
         return Language.translate("Previous");
      }

      public void actionPerformed(ActionEvent e) {
         // Guards against a call arriving while the action is disabled.
         if (isEnabled()) {
            doBack();
         }
        
      }

      public boolean isActionEnabled() {
         return !isBackEmpty();
      }

      /**
       * (non-Javadoc)
       * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
       */
      public void eventReceived(Event event) {
         if (event instanceof HistoryEvent) {
            reevaluateEnabledAction();
         }
      }

   }

   /**
    * Action to go forward in the history ('forward' Button).
    *
    */
   public class SearchHistoryForwardAction extends Action implements IEventListener {
	   
   	   /**
   	     * Creates a new instance of SearchHistoryForwardAction.
   	     */
      public SearchHistoryForwardAction() {
         super("searchHistoryForward", Language.translate("Next search"), "search-next_32.png");
         setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK));
         // Weak registration, for the same reason as the back action.
         SearchHistory.this.getEventProducer().addEventListener(new WeakEventListener(this));
         	
      }

      public void actionPerformed(ActionEvent e) {
         if (isEnabled()) {
            doForward();
         }
        
      }

      /*
       * This text will be used for the toolbar, if toolbar buttons
       * display labels
       */
      public String getToolbarButtonName() {
         return Language.translate("Next");
      }

      public boolean isActionEnabled() {
         return !isForwardEmpty();
      }

      /**
       * (non-Javadoc)
       * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
       */
      public void eventReceived(Event event) {
         if (event instanceof HistoryEvent) {
            reevaluateEnabledAction();
         }
      }
   }

   /**
    * @return the SearchHistory backAction
    */
   public SearchHistoryBackAction getBackAction() {
      // The action is created lazily, and this instance is reused on every later call.
      if (backAction == null) {
         backAction = new SearchHistoryBackAction();
      }
      return backAction;
   }

   /**
    * Go back to the previous search of the history and apply it.
    */
   private void doBack() {
      if (isBackEmpty()) {
         return;
      }
      // Preset to be executed is first element in history
      forwardHistory.insertElementAt(history.firstElement(), 0);
      history.removeElementAt(0);
      // Fired before applyPreset, so the buttons update even if applying the preset has side
      // effects.
      eventProducer.fireEvent(new HistoryEvent(this));

      // After the removal, the new head is the previous search; at least one entry remains because
      // of the isBackEmpty guard.
      SearchPreset preset = (SearchPreset) history.firstElement();
      // first refresh the GUI according to searchModel
      searchGui.applyPreset(preset, null);

   }

   /**
    * @return true if backward search has no historic member
    */
   public boolean isBackEmpty() {
      // At most one entry means only the current search exists, so there is nothing to go back to.
      return history.size() <= 1;
   }

   /**
    * Go forward to the next search of the history and apply it.
    */
   private void doForward() {
      if (isForwardEmpty()) {
         return;
      }
      // Preset to be executed is first element in history
      history.insertElementAt(forwardHistory.firstElement(), 0);
      forwardHistory.removeElementAt(0);
      eventProducer.fireEvent(new HistoryEvent(this));
      
      SearchPreset preset = (SearchPreset) history.firstElement();
      searchGui.applyPreset(preset, null);
      
   }

   /**
    * @return true if forward search has no historic member
    */
   private boolean isForwardEmpty() {
      return forwardHistory.isEmpty();
   }

   /**
    * @return the SearchHistoty forwardAction
    */
   public Action getForwardAction() {
      if (forwardAction == null) {
         forwardAction = new SearchHistoryForwardAction();
      }
      return forwardAction;
   }

}
