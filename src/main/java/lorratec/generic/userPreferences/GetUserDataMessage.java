package lorratec.generic.userPreferences;

import lorratec.net.Message;

/**
 * Message envoyé en début de connection pour récupérer les préférence de l'utilisateur Un exemple de GetUserDataAnswerMessage en cas d'erreur serait un message vide.
 */
public class GetUserDataMessage extends Message {
    static final long serialVersionUID = 123456L;

    /**
     * userLogin2 is not stored; the payload holds login, password and site at indexes 0, 1 and 2.
     */
    public GetUserDataMessage(String sessionIdentifier, String userLogin, String userLogin2, String userPassword, String site) {
        super(sessionIdentifier);
        put(userLogin);
        put(userPassword);
        put(site);
    }

    @SuppressWarnings("unchecked")
    public String getUserLogin() {
        return (String) get(0);
    }

    @SuppressWarnings("unchecked")
    public String getUserPassword() {
        return (String) get(1);
    }

    @SuppressWarnings("unchecked")
    public String getSite() {
        return (String) get(2);
    }
}
