/*
 * Holds one event producer, created eagerly and shared by the whole client. Code that reports note
 * and message changes and listeners such as the browser table listener both go through this single
 * channel.
 */
package lorratec.notes.tmr;

import lorratec.util.event.DefaultEventProducer;

public class ClientNotesAndMessagesNotifier {

  private final static ClientNotesAndMessagesNotifier instance = new ClientNotesAndMessagesNotifier();

  public static ClientNotesAndMessagesNotifier getInstance() {
    return instance;
  }

  private final DefaultEventProducer eventProducer = new DefaultEventProducer();

  private ClientNotesAndMessagesNotifier() {
  }

  public DefaultEventProducer getEventProducer() {
    return eventProducer;
  }
}
