/*
 * Table model that exposes the model it decorates and maps its own rows to indexes there.
 */
package lorratec.awt;

import javax.swing.table.TableModel;

public interface IDecoratingTableModel extends TableModel {

    public abstract TableModel getDecoratedTableModel();

    public abstract int getDecoratedTableModelIndex(int line);

}
