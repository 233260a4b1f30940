/*
 * Wraps another IOnlineInfo to place it under extra path elements, passing its name, table model
 * and column widths through unchanged. getPath builds a new Vector on each call, prefix first: a
 * prefix ["A"] with a wrapped path ["Java"] gives ["A","Java"].
 */
package lorratec.generic.onlineinfo.items;

import java.util.Vector;

import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;

public class SubOnlineInfo implements IOnlineInfo {
	private final Vector<String> prependPath;
	private final IOnlineInfo onlineInfo;

	public SubOnlineInfo(IOnlineInfo onlineInfo, Vector<String> prependPath) {
		this.onlineInfo = onlineInfo;
		this.prependPath = prependPath;
	}

	@Override
	public Vector getPath() {
		Vector path = onlineInfo.getPath();
		Vector completePath = new Vector();
		completePath.addAll(prependPath);
		completePath.addAll(path);
		return completePath;
	}

	@Override
	public String getName() {
		return onlineInfo.getName();
	}

	@Override
	public TableModel getTableModel() {
		return onlineInfo.getTableModel();
	}

	@Override
	public int[] getColumnWidth() {
		return onlineInfo.getColumnWidth();
	}

}
