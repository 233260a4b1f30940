package lorratec.notes.tmr.gui.messages;

import lorratec.notes.NoteMessage;

/**
 * Interface permettant de gérer le mode "répondre" d'un message
 */
public interface ReplyManager
{
  /**
   * Répond à tous les destinataires du message spécifié
   * @param message message
   */
  public void replyToAll(NoteMessage message);

  /**
   * Répond à l'envoyeur du message spécifié
   * @param message message
   */
  public void replyToCreator(NoteMessage message);

  /**
   * Remet à zéro le mode "répondre"
   */
  public void clearReply();

}
