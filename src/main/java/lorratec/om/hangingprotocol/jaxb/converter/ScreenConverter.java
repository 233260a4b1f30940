package lorratec.om.hangingprotocol.jaxb.converter;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.ScreenInformation;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;

public final class ScreenConverter implements Converter<List<Screen>, HangingProtocol.Display.Screens> {

  private static final ScreenConverter INSTANCE = new ScreenConverter();

  private ScreenConverter() {
    super();
  }

  public static ScreenConverter getInstance() {
    return INSTANCE;
  }

  /**
   * A null Screens yields an empty list. Screens with id -1 are left out when the client has fewer
   * than 3 logical screens; the screen count is queried again for each screen.
   */
  @Override
  public List<Screen> convert(HangingProtocol.Display.Screens pValue) {
    List<Screen> results = new ArrayList<>();
    if (pValue != null) {
      java.util.List<HangingProtocol.Display.Screens.Screen> screenList = pValue.getScreen();
      for (HangingProtocol.Display.Screens.Screen screen : screenList) {

        // if "merge" screens id in the hanging protocol but the client
        // does not have enough screen : do not add it

        if (screen.getId().intValue() == -1
            && ScreenInformation.getInstance().getNumberOfLogicalScreens() < 3) {
          // It is "merge" and there are less than 3 screens
          // dont add this screen
          continue;
        }

        // The id must be non-null, or intValue throws NullPointerException.
        Screen newScreen = new Screen(screen.getId().intValue(), screen.getViewerHorizontally(),
            screen.getViewerVertically());

        results.add(newScreen);
      }
    }

    return results;
  }

}
