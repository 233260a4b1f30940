/*
 * Network message carrying a single UserInstance as its first element; UpdateUserMessageHandler
 * saves it and replies with the saved instance in a new message of this type.
 */
package lorratec.tmstore;

import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;

public class UpdateUserMessage extends Message {

    private static final long serialVersionUID = 7038838248741083271L;


    public UpdateUserMessage(UserInstance userInstance) {

        if (userInstance == null) {
            throw new IllegalArgumentException("The provided userInstance cannot be null !");
        }
        this.put(userInstance);
    }

    public UserInstance getUserInstance() {

        return (UserInstance) this.get(0);
    }

}
