/*
 * Combines several child progress models into one: the maximum is the sum of each child's span and
 * the value is the sum of the children's values. A shared listener re-fires every child change as
 * a change of the group. The group counts as canceled if any child is, stopped only if all
 * children are, and cancel and stop calls are passed to each child.
 */
package lorratec.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Groups together several progressmodels and returns the sum of all childrens
 * ranges and values.
 *
 */
public class ProgressModelGroup extends DefaultProgressModel {

    private List<DefaultProgressModel> models = new ArrayList<DefaultProgressModel>();
    private final ChangeListener listener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            fireStateChanged();
        }
    };

    public ProgressModelGroup() {
        // Gives the group its own starting range; getMaximum and getValue are computed from the
        // children instead.
        setRangeProperties(0, 1, 0, 1, false);
    }

    public void addProgressModel(DefaultProgressModel model) {
        models.add(model);
        model.addChangeListener(listener);
    }

    public void clear() {
        for (DefaultProgressModel model : models) {
            model.removeChangeListener(listener);
        }
        // The listener is removed before the list is emptied, so removed children no longer
        // trigger events on the group.
        models.clear();
    }

    @Override
    public boolean isCanceled() {
        for (DefaultProgressModel model : models) {
            if (model.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getMaximum() {
        int max = 0;
        for (DefaultProgressModel model : models) {
            // The sum uses each child's span: children with ranges 0 to 50 and 10 to 30 give 50 +
            // 20 = 70. Values are summed as they are, without subtracting minimums. With no
            // children the result is 0.
            max += model.getMaximum() - model.getMinimum();
        }
        return max;
    }

    @Override
    public int getValue() {
        int val = 0;
        for (DefaultProgressModel model : models) {
            val += model.getValue();
        }
        return val;
    }

    @Override
    public void setCanceled(boolean canceled) {
        for (DefaultProgressModel model : models) {
            model.setCanceled(canceled);
        }
    }

    @Override
    public boolean isStopped() {
        for (DefaultProgressModel model : models) {
            // A group with no children counts as stopped.
            if (!model.isStopped()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void stop() {
        for (DefaultProgressModel model : models) {
            model.stop();
        }
    }
}
