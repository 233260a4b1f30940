/*
 * A ViewerTitle with no fields converts to the empty string, not to null or to a placeholder.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

class ViewerTitleConverterTest {

  @Test
  void emptyFieldListGivesEmptyTitle() {
    assertEquals("", ViewerTitleConverter.getInstance()
        .convert(new HangingProtocol.Display.Viewers.Default.ViewerTitle()));
  }
}
