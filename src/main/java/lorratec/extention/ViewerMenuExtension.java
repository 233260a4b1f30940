package lorratec.extention;

import java.util.List;

/**
 * Plugin extension point interface allowing to add custom actions into a viewer menu.
 *
 */
public interface ViewerMenuExtension {

    /**
     * Menu action description
     */
    public static class ActionMenuItem {

        /**
         * Plain value holder; both fields are set once in the constructor and never change.
         */
        private String actionId;
        private String menu;

        /**
         * ActionMenuItem constructor
         * @param menu menu path
         * @param actionId action id
         */
        public ActionMenuItem(String menu, String actionId) {
            this.actionId = actionId;
            this.menu = menu;
        }

        public String getActionId() {
            return actionId;
        }

        public String getMenu() {
            return menu;
        }
    }


    List<ActionMenuItem> getMenuActions();

}
