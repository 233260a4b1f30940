/*
 * Keeps the list of users that messages can be sent to and shows it as a table under the
 * online-info manager. The single instance listens for sessions opening. When a momo opens and the
 * current user may add messages, it asks that server for the available receivers. It then replaces
 * the whole list and tells the table to refresh. The table reads the current list on every call,
 * so it always shows the latest list that was fetched.
 */
package lorratec.notes.tmr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.GetNoteAvailableReceiverMessage;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.MessagesPermission;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ClientMessageAddressBookManager {

  /**
   * A four-column view of the address book (login, name, mail, id), registered once by the
   * manager's constructor.
   */
  public class ClientMessageAddressBookOnlineInfo extends AbstractTableModel implements IOnlineInfo {

    private String[] columns = new String[] { "login", "Name", "mail", "id" };

    @Override
    public Vector<String> getPath() {
      return new Vector<String>(Arrays.asList("Lorratec"));
    }

    @Override
    public String getName() {
      return "Address book";
    }

    @Override
    public TableModel getTableModel() {
      return this;
    }

    @Override
    public int[] getColumnWidth() {
      return null;
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public String getColumnName(final int column) {
      return columns[column];
    }

    /**
     * Reads the list live, so after a new list replaces the old one, fireTableDataChanged is
     * enough for the table to show it.
     */
    @Override
    public int getRowCount() {
      return getMessageAdressBook().size();
    }

    @Override
    public Object getValueAt(final int row, final int col) {
      final UserInstance userInstance = getMessageAdressBook().get(row);
      switch (col) {
        case 0:
          return userInstance.getLogin();
        case 1:
          return userInstance.getName();
        case 2:
          return userInstance.getMail();
        case 3:
          return userInstance.getId();
        default:
          // Columns past index 3 show this placeholder instead of throwing.
          return "Error";
      }
    }
  }

  private static ClientMessageAddressBookManager instance = null;

  /**
   * Built on first call; that call also registers the session listener and the online info.
   */
  public static ClientMessageAddressBookManager getInstance() {
    if (instance == null) {
      instance = new ClientMessageAddressBookManager();
    }
    return instance;
  }

  private List<UserInstance> adressBook = new ArrayList<UserInstance>();

  private ClientMessageAddressBookOnlineInfo onlineInfo;

  private ClientMessageAddressBookManager() {
    ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {

      @Override
      public void eventReceived(final Event event) {
        if (event instanceof momo.MomoOpenEvent) {
          // Without the ADD permission the address book is never fetched and stays empty.
          if (MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.ADD)) {
            retrieveNoteAdressBookFromServer(((momo.MomoOpenEvent) event).getMomo());
          }
        }
      }
    });
    onlineInfo = new ClientMessageAddressBookOnlineInfo();
    OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(onlineInfo);
  }

  @SuppressWarnings("unchecked")
  public void retrieveNoteAdressBookFromServer(final momo momoInstance) {
    thisLorratecApplication.setInfo(Language.translate("Retrieve messages address book"));
    Message answer;
    try {
      answer = momoInstance.sendMessage(new GetNoteAvailableReceiverMessage());
      // An error answer carries the ErrorMessage first and an error code second; the old list is
      // kept.
      if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
        final Object errorCode = answer.get(1);
        final String message = ((ErrorMessage) answer.first()).getMessage();
        System_Out_Display.addSaveError("GetNoteAvailableReceiverAction: server returned an error (" + errorCode + ") :" + message);
      } else {
        // A normal answer carries the receiver list as its first item, which replaces the held
        // list as a whole.
        adressBook = (List<UserInstance>) answer.get(0);
        onlineInfo.fireTableDataChanged();
      }
    } catch (final Exception e) {
      System_Out_Display.addSaveError(e, "Impossible to retrieve list of available user recipients from the server");
    }
  }

  public List<UserInstance> getMessageAdressBook() {
    return adressBook;
  }
}
