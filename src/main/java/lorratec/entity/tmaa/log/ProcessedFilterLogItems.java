/*
 * Keeps the most recent log items, up to maxItems, in arrival order, dropping the oldest once the
 * limit is passed.
 */
package lorratec.entity.tmaa.log;

import java.util.Vector;

public class ProcessedFilterLogItems {

    public ProcessedFilterLogItems(int maxItems){
        this.maxItems = maxItems;
    }

    // -------------------------------------------------

    public Vector<ProcessedFilterLogItem4_00> getItems(){
        // Returns the live Vector, so additions made through it bypass the maxItems limit.
        return this.items;
    }

    // -------------------------------------------------

    public int getSize(){
        return items.size();
    }

    // -------------------------------------------------

    public void addItem(ProcessedFilterLogItem4_00 item){
        if (item == null){
            throw new IllegalArgumentException("ProcessedFilterLogItems.addItem(): null arg received");
        }
        
        this.items.add(item);
        // Adding first and trimming afterwards keeps at most maxItems: with maxItems 3 holding A,
        // B, C, adding D removes A; with maxItems 0 each new item is removed at once.
        if (this.items.size() > this.maxItems){
            this.items.removeElementAt(0);
        }
    }

    // -------------------------------------------------

    public void fill(ProcessedFilterLogReader logReader){
        if (logReader == null){
            throw new IllegalArgumentException("ProcessedFilterLogItems.fill(): null arg received");
        }

        // Copies whatever the reader's last refresh loaded, in file order, so only the last
        // maxItems lines survive.
        for (int i = 0; i < logReader.getNumberOfLoggedItems(); i++){
            addItem(logReader.getItem(i));
        }
    }

    // -------------------------------------------------

    private final Vector<ProcessedFilterLogItem4_00> items = new Vector<ProcessedFilterLogItem4_00>();
    private final int maxItems;
}
