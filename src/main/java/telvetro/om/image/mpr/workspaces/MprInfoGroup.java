/*
 * Builds a tree of online-information nodes for inspecting and tuning MPR viewers: a root group
 * named "MPR", one node per MPR window with a child per slice, and a MIP cache node with a child
 * per viewer id in the cache. The root's getOnlineinfos walks ViewerManager's viewer list and
 * flattens every node into one vector, with the root first. Each node's path is its parent's path
 * plus the parent's name, so paths chain back to the fixed root path. Table models are rebuilt
 * from live state on every call. Popup actions change a debug flag or the cache, then call
 * notifyOnlineInfoChanged so the display re-reads the node; cache state is read from and written
 * to the first slice filter of the first viewer, and only when that viewer is an MprImageWindow.
 */
package telvetro.om.image.mpr.workspaces;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.awt.ViewerManager;
import lorratec.generic.LorratecToolTipTable;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.PixelRaster;
import lorratec.util.ColorUtils;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.vtk.interfaces.lorratec.FilterCache;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;

/**
 * Online information node for MPR debugging information.
 */
public class MprInfoGroup implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	/**
	 * Online information node for MPR debugging information for one single MPR
	 * window.
	 * 
	 */
	public class MprImageWindowOnlineInfo implements IOnlineInfo,
			IOnlineInfoGroup {

		/**
		 * Leaf node for one slice panel of the enclosing window node; it has no children, so it
		 * implements only IOnlineInfo.
		 */
		public class MprImageWindowSliceOnlineInfo implements IOnlineInfo {

			/**
			 * The slice whose MprId names this node and whose filters supply its table rows.
			 */
			MprImageWindowSlice slice;

			public MprImageWindowSliceOnlineInfo(MprImageWindowSlice slice) {
				this.slice = slice;
			}

			/**
			 * The path is the window node's path plus the window title, e.g. [Lorratec, Viewers,
			 * Advanced, MPR, <title>], which places the slice one level below its window.
			 */
			public Vector<String> getPath() {
				Vector<String> path = new Vector<String>();
				path.addAll(MprImageWindowOnlineInfo.this.getPath());
				path.add(MprImageWindowOnlineInfo.this.getName());
				return path;
			}

			public String getName() {
				return slice.getMprId();
			}

			/**
			 * Builds up to three kinds of rows: the slice colour, the MIP cache entry of the main
			 * filter, and that of the fusion filter. Each appears only if its source is present.
			 */
			public TableModel getTableModel() {
				DefaultTableModel model = new DefaultReadOnlyTableModel(
						new String[] { "Info", "Value" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
				MprImageWindowParam.MprWorkspaceParam param = MprImageWindowOnlineInfo.this.win
						.getWorkspace().getParam();
				// The colour row needs the generic workspace config and a layout entry whose name
				// matches the slice's MprId; any other param type, or no match, gives no colour
				// row.
				if (param instanceof MprWorkspaceGeneric.MprWorkspaceConfig) {
					MprWorkspaceGeneric.MprWorkspaceConfig config = (MprWorkspaceGeneric.MprWorkspaceConfig) param;
					MprWorkspaceGeneric.MprWorkspaceLayoutPanelParam sliceConfig = config
							.getWorkspaceLayoutParamByName(slice.getMprId());
					if (sliceConfig != null) {
						model.addRow(new String[] { "Color", //$NON-NLS-1$
								ColorUtils.getColorNameFromColor(
										sliceConfig.getColor()).toString() });
					}
				}
				// getFilterInfo is read as a flat array of alternating name and value, so the loop
				// steps by two and reads the value at i+1; the array must have an even length.
				// Only pairs whose name equals this filter's viewer id are shown. Example:
				// ["a","5","b","9"] with viewer id "b" gives one row, "MIP cache" / "9".
				String[] filterInfos = slice.getFilter().getFilterInfo();
				for (int i = 0; i < filterInfos.length; i+=2) {
					if (filterInfos[i].equals(slice.getFilter().getViewerId())) {
						model.addRow(new String[] { "MIP cache", filterInfos[i+1]}); //$NON-NLS-1$
					}
				}
				// A slice may have no fusion filter; when it is null the fusion row is skipped.
				MprImageWindowSliceFilter fusionFilter = slice
						.getFusionFilter();
				if (fusionFilter != null) {
					filterInfos = fusionFilter.getFilterInfo();
					for (int i = 0; i < filterInfos.length; i+=2) {
						if (filterInfos[i].equals(fusionFilter.getViewerId())) {
							model.addRow(new String[] { "MIP cache (fusion)", filterInfos[i+1]}); //$NON-NLS-1$
						}
					}
				}
				return model;
			}

			public int[] getColumnWidth() {
				return null;
			}
		}

		/**
		 * The window shown by this node; its title is the node name and its workspace supplies the
		 * panels.
		 */
		MprImageWindow win;

		public MprImageWindowOnlineInfo(MprImageWindow win) {
			this.win = win;
		}

		/**
		 * The window node sits directly under the root, so its path is the root path plus "MPR".
		 */
		public Vector<String> getPath() {
			Vector<String> path = new Vector<String>();
			path.addAll(MprInfoGroup.this.getPath());
			path.add(MprInfoGroup.this.getName());
			return path;
		}

		public String getName() {
			return win.getTitle();
		}

		/**
		 * Only the workspace name is listed here; per-slice details come from the child nodes.
		 */
		public TableModel getTableModel() {
			DefaultTableModel model = new DefaultReadOnlyTableModel(
					new String[] { "Info", "Value" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
			model.addRow(new String[] { "Workspace", //$NON-NLS-1$
					win.getWorkspace().getName() });
			return model;
		}

		public int[] getColumnWidth() {
			return null;
		}

		/**
		 * Returns this node first, then a new slice node for each workspace panel in panel order.
		 * The nodes are built anew on every call, so they reflect the current panels.
		 */
		public Vector<IOnlineInfo> getOnlineinfos() {
			Vector<IOnlineInfo> onlineInfos = new Vector<IOnlineInfo>();
			onlineInfos.add(this);
			for (MprImageWindowSlice slice : win.getWorkspace().getPanels()) {
				onlineInfos.add(new MprImageWindowSliceOnlineInfo(slice));
			}
			return onlineInfos;
		}
	}

	/**
	 * Online information node for the MPR cache.
	 *
	 */
	public class MprCacheOnlineInfo implements IOnlineInfo, IOnlineInfoGroup {

		/**
		 * Online information node for the cache entries of one viewer.
		 *
		 */
		public class MprCacheViewerOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {
			
			/**
			 * Viewer id used both as the node name and as the filter passed to cache.getKeys and
			 * cache.clear.
			 */
			String name;
			/**
			 * True while a refresh task is scheduled; toggleAutoRefresh keeps it in step with
			 * refreshTask.
			 */
			boolean autoRefresh = false;
			ScheduledFuture<?> refreshTask = null;
			/**
			 * One-thread scheduler owned by this node and created with it; the auto-refresh task
			 * runs on it.
			 */
			ScheduledExecutorService autoRefreshExecutor = Executors.newScheduledThreadPool(1);
			
			public MprCacheViewerOnlineInfo(String name) {
				this.name = name;
			}
			
			/**
			 * {@inheritDoc}
			 */
			public Vector<String> getPath() {
				Vector<String> path = new Vector<String>();
				path.addAll(MprCacheOnlineInfo.this.getPath());
				path.add(MprCacheOnlineInfo.this.getName());
				return path;
			}
			
			/**
			 * {@inheritDoc}
			 */
			public String getName() {
				return name;
			}
			
			/**
			 * {@inheritDoc}
			 */
			public TableModel getTableModel() {
				// Lists every cache key stored under this viewer id, each paired with
				// cache.get(key).getData(), in the key set's iteration order. The cache is read
				// through the outer node's cache field.
				MprCacheModel model = new MprCacheModel();
				Set<FilterCache.FilterCacheKey> keySet = cache.getKeys(name);
				for (FilterCache.FilterCacheKey key : keySet) {
					model.addCacheEntry(key, cache.get(key).getData());
				}
				return model;
			}
			
			/**
			 * {@inheritDoc}
			 */
			public int[] getColumnWidth() {
				// Fixed widths for the two MprCacheModel columns: 120 for the key, 500 for the
				// data.
				int[] colWidth = {120, 500};
				return colWidth;
			}

			/**
			 * {@inheritDoc}
			 */
			public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
				final JPopupMenu menu = new JPopupMenu();
				JMenuItem refreshCache = new JMenuItem(Language.translate("Refresh cache")); //$NON-NLS-1$
				refreshCache.addActionListener(new ActionListener() {

					/**
					 * {@inheritDoc}
					 */
					public void actionPerformed(ActionEvent e) {
						// A refresh only notifies the manager, which makes it rebuild this node's
						// table model from the cache.
						OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(MprCacheViewerOnlineInfo.this);
					}
					
				});
				menu.add(refreshCache);
				JMenuItem startStopAutoRefresh = new JMenuItem(Language.translate("Start/stop auto refresh cache")); //$NON-NLS-1$
				startStopAutoRefresh.addActionListener(new ActionListener() {

					/**
					 * {@inheritDoc}
					 */
					public void actionPerformed(ActionEvent e) {
						toggleAutoRefresh();
					}
				});
				menu.add(startStopAutoRefresh);
				JMenuItem clearCache = new JMenuItem(Language.translate("Clear cache")); //$NON-NLS-1$
				clearCache.addActionListener(new ActionListener() {

					/**
					 * {@inheritDoc}
					 */
					public void actionPerformed(ActionEvent e) {
						// The entries are cleared before the notification, so the redisplayed
						// table is already empty.
						cache.clear(name);
						OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(MprCacheViewerOnlineInfo.this);
					}
				});
				menu.add(clearCache);
				return menu;
			}
			
			/**
			 * Enables/disables the auto refresh of the cache.
			 */
			private void toggleAutoRefresh() {
				// Stopping passes false to cancel, so a notification already running finishes and
				// is not interrupted. refreshTask is set to null so that the next start schedules
				// a fresh task.
				if (autoRefresh) {
					if (refreshTask != null) {
						refreshTask.cancel(false);
						refreshTask = null;
					}
					autoRefresh = false;
				} else {
					// Starting schedules a task that sends the same notification as the manual
					// refresh item.
					Runnable r = new Runnable() {
						/**
						 * {@inheritDoc}
						 */
						public void run() {
							OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(MprCacheViewerOnlineInfo.this);
						}
					};
					// First run after 2 seconds, then 2 seconds between the end of one run and the
					// start of the next. The task runs on the executor thread, not on the Swing
					// event thread.
					refreshTask = autoRefreshExecutor.scheduleWithFixedDelay(r, 2, 2, TimeUnit.SECONDS);
					autoRefresh = true;
				}
			}
		}

		/**
		 * Node name, which also becomes a path element of each per-viewer child.
		 */
		String name;
		/**
		 * The MIP cache shared with every child node; children read and clear entries through this
		 * field.
		 */
		FilterCache cache;

		/**
		 * Creates a new instance of <code>MprCacheOnlineInfo</code>.
		 * 
		 * @param name
		 *            the name of the online information provider
		 * @param mipCache
		 *            the MIP cache object
		 */
		public MprCacheOnlineInfo(String name, FilterCache mipCache) {
			this.name = name;
			this.cache = mipCache;
		}

		/**
		 * {@inheritDoc}
		 */
		public Vector<String> getPath() {
			// The cache node sits directly under the root, beside the window nodes.
			Vector<String> path = new Vector<String>();
			path.addAll(MprInfoGroup.this.getPath());
			path.add(MprInfoGroup.this.getName());
			return path;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return name;
		}

		/**
		 * {@inheritDoc}
		 */
		public TableModel getTableModel() {
			// Lists every name/value pair of the first slice filter of the first viewer, without
			// the viewer-id filter used by the slice node. The table stays empty when there is no
			// viewer, the first viewer is not an MprImageWindow, or it has no panels.
			DefaultTableModel model = new DefaultReadOnlyTableModel(
					new String[] { "Info", "Value" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
			List<Viewer> viewerList = ViewerManager.getViewerList();
			if (!viewerList.isEmpty()) {
				Viewer viewer = viewerList.get(0);
				if (viewer instanceof MprImageWindow) {
					List<? extends MprImageWindowSlice> panels = ((MprImageWindow) viewer)
							.getWorkspace().getPanels();
					if (!panels.isEmpty()) {
						String[] filterInfos = panels.get(0).getFilter().getFilterInfo();
						for (int i = 0; i < filterInfos.length; i+=2) {
							model.addRow(new String[] {"MIP Cache: " + filterInfos[i], filterInfos[i+1]}); //$NON-NLS-1$
						}
					}
				}
			}

			return model;
		}

		/**
		 * {@inheritDoc}
		 */
		public int[] getColumnWidth() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public Vector<IOnlineInfo> getOnlineinfos() {
			// Returns this node first, then one child for each viewer id that currently has
			// entries in the cache.
			Vector<IOnlineInfo> onlineInfos = new Vector<IOnlineInfo>();
			onlineInfos.add(this);
			Set<String> viewerIds = cache.getViewerIds();
			for (String id: viewerIds) {
				onlineInfos.add(new MprCacheViewerOnlineInfo(id));
			}
			return onlineInfos;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector<IOnlineInfo> getOnlineinfos() {
		// The root comes first, then the flattened subtree of each MPR window in viewer-list
		// order, then the cache subtree if a cache was found.
		Vector<IOnlineInfo> onlineInfos = new Vector<IOnlineInfo>();
		onlineInfos.add(this);
		for (Viewer viewer : ViewerManager.getViewerList()) {
			if (viewer instanceof MprImageWindow) {
				MprImageWindowOnlineInfo info = new MprImageWindowOnlineInfo(
						(MprImageWindow) viewer);
				// Children are copied into the root's vector rather than nested, so the tree shape
				// comes only from each node's path.
				for (IOnlineInfo iOnlineInfo : info.getOnlineinfos()) {
					onlineInfos.add(iOnlineInfo);
				}
			}
		}
		// The cache is taken only from the first panel of the first viewer; later windows are not
		// consulted. If any link in that chain is missing, mipCache stays null and no cache nodes
		// are added.
		FilterCache mipCache = null;
		List<Viewer> viewerList = ViewerManager.getViewerList();
		if (!viewerList.isEmpty()) {
			Viewer viewer = viewerList.get(0);
			if (viewer instanceof MprImageWindow) {
				List<? extends MprImageWindowSlice> panels = ((MprImageWindow) viewer)
						.getWorkspace().getPanels();
				if (!panels.isEmpty()) {
					mipCache = panels.get(0).getFilter().getMipCache();
				}
			}
		}
		if (mipCache != null) {
			// "MIP Cache" becomes the cache node's name and so a path element of each per-viewer
			// child.
			MprCacheOnlineInfo cacheInfo = new MprCacheOnlineInfo("MIP Cache",
					mipCache);
			for (IOnlineInfo iOnlineInfo : cacheInfo.getOnlineinfos()) {
				onlineInfos.add(iOnlineInfo);
			}
		}
		return onlineInfos;
	}

	/**
	 * {@inheritDoc}
	 */
	public JPopupMenu buildPopup(final TableModel model,
			final int[] selectedRows, final int selectedCol,
			final Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem changeMenuItem;

		// Each toggle captures its current state when the menu is built; both the label and the
		// action use that captured value. The action sets the negation of the captured state, not
		// of the state at click time.
		final boolean displaySliceTiming = MprDebug.isDisplayMprSliceTiming();
		changeMenuItem = new JMenuItem(
				(displaySliceTiming ? Language
						.translate("Disable display MPR slice timing") //$NON-NLS-1$
						: Language
								.translate("Enable display MPR slice timing"))); //$NON-NLS-1$
		changeMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The root is notified so its On/Off rows are redrawn with the new value.
				MprDebug.setDisplayMprSliceTiming(!displaySliceTiming);
				OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(
						MprInfoGroup.this);
			}
		});
		menu.add(changeMenuItem);

		final boolean displayWindowTiming = MprDebug.isDisplayMprWindowTiming();
		changeMenuItem = new JMenuItem(
				(displayWindowTiming ? Language
						.translate("Disable display MPR window timing") //$NON-NLS-1$
						: Language
								.translate("Enable display MPR window timing"))); //$NON-NLS-1$
		changeMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				MprDebug.setDisplayMprWindowTiming(!displayWindowTiming);
				OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(
						MprInfoGroup.this);
			}
		});
		menu.add(changeMenuItem);

		// The remaining items are offered only when development mode is on; the two timing toggles
		// are always offered.
		if (thisLorratecApplication.isDevModeEnabled()) {
			// The property counts as true when unset, the same default getTableModel uses, so the
			// label and the row agree.
			final boolean optimizeSliceRefresh = thisLorratecApplication
					.getBooleanProperty("mpr.optimizeSliceRefresh", true); //$NON-NLS-1$
			changeMenuItem = new JMenuItem(
					(optimizeSliceRefresh ? Language
							.translate("Disable slice refresh optimization") //$NON-NLS-1$
							: Language
									.translate("Enable slice refresh optimization"))); //$NON-NLS-1$
			changeMenuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					thisLorratecApplication.setBooleanProperty(
							"mpr.optimizeSliceRefresh",
							!optimizeSliceRefresh);
					// The new value is saved as a user parameter as well as set in memory.
					thisLorratecApplication.saveThisUserParameter(null,
							"mpr.optimizeSliceRefresh");
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(
									MprInfoGroup.this);
				}
			});
			menu.add(changeMenuItem);
			
			// This reads the first slice filter of the first viewer; false when none exists, so
			// the item then reads "Enable MIP cache".
			final boolean cacheActive = isCacheActive();
			changeMenuItem = new JMenuItem(
					(cacheActive ? Language
							.translate("Disable MIP cache") //$NON-NLS-1$
							: Language
									.translate("Enable MIP cache"))); //$NON-NLS-1$
			changeMenuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// setCacheActive does nothing when no MPR viewer with panels comes first in
					// the list.
					setCacheActive(!cacheActive);
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(
									MprInfoGroup.this);
				}
			});
			menu.add(changeMenuItem);

			final boolean displayAxisInfo = MprDebug.isDisplayAxisInfo();
			changeMenuItem = new JMenuItem(
					(displayAxisInfo ? Language
							.translate("Disable display axis info") //$NON-NLS-1$
							: Language
									.translate("Enable display axis info"))); //$NON-NLS-1$
			changeMenuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					MprDebug.setDisplayAxisInfo(!displayAxisInfo);
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(
									MprInfoGroup.this);
				}
			});
			menu.add(changeMenuItem);

			final boolean mipCalibrationMode = MprDebug
					.isMipCalibrationModeActive();
			changeMenuItem = new JMenuItem(
					(mipCalibrationMode ? Language
							.translate("Disable MIP calibration mode") //$NON-NLS-1$
							: Language
									.translate("Enable MIP calibration mode"))); //$NON-NLS-1$
			changeMenuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					MprDebug.setMipCalibrationMode(!mipCalibrationMode);
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(
									MprInfoGroup.this);
				}
			});
			menu.add(changeMenuItem);
			
			// This flag is held by PixelRaster through static methods, not by an MPR window.
			final boolean drawBorders = PixelRaster.isDrawBorders();
			changeMenuItem = new JMenuItem(
					(drawBorders ? Language
							.translate("Disable draw image borders") //$NON-NLS-1$
							: Language
									.translate("Enable draw image borders"))); //$NON-NLS-1$
			changeMenuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					PixelRaster.setDrawBorders(!drawBorders);
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(
									MprInfoGroup.this);
				}
			});
			menu.add(changeMenuItem);
		}

		return menu;
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector<String> getPath() {
		// Fixed root path; every other node's path is built from it plus "MPR".
		Vector<String> path = new Vector<String>();
		path.add("Lorratec"); //$NON-NLS-1$
		path.add("Viewers"); //$NON-NLS-1$
		path.add("Advanced"); //$NON-NLS-1$
		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "MPR";
	}

	/**
	 * {@inheritDoc}
	 */
	public TableModel getTableModel() {
		// Seven On/Off rows for the flags the popup can toggle, followed by the cache's name/value
		// pairs.
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] {
				"Variable", "Value" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
		model
				.addRow(new String[] {
						"Optimize slice refresh", //$NON-NLS-1$
						(thisLorratecApplication.getBooleanProperty(
								"mpr.optimizeSliceRefresh", true) ? "On"  //$NON-NLS-1$ //$NON-NLS-2$
								: "Off" ) //$NON-NLS-1$
						});
		model.addRow(new String[] { "Use cache", (isCacheActive() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		model
				.addRow(new String[] {
						"Slice timing", (MprDebug.isDisplayMprSliceTiming() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$
		model
				.addRow(new String[] {
						"Window timing", (MprDebug.isDisplayMprWindowTiming() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$
		model.addRow(new String[] { "Display axes information",  //$NON-NLS-1$
				(MprDebug.isDisplayAxisInfo() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$
		model.addRow(new String[] { "MIP calibration", //$NON-NLS-1$
				(MprDebug.isMipCalibrationModeActive() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$
		model.addRow(new String[] { "Draw borders", //$NON-NLS-1$
				(PixelRaster.isDrawBorders() ? "On" : "Off") }); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Adds no rows when no MPR viewer with panels comes first.
		addMipCacheInfos(model);

		return model;
	}

	/**
	 * Adds some information about the MIP cache to the given model.
	 * 
	 * @param model the given table model
	 */
	private void addMipCacheInfos(DefaultTableModel model) {
		// Same lookup chain as getOnlineinfos: first viewer, an MprImageWindow, its first panel's
		// filter. Each name/value pair becomes a row, e.g. the pair "x","7" gives "MIP Cache: x" /
		// "7".
		List<Viewer> viewerList = ViewerManager.getViewerList();
		if (!viewerList.isEmpty()) {
			Viewer viewer = viewerList.get(0);
			if (viewer instanceof MprImageWindow) {
				List<? extends MprImageWindowSlice> panels = ((MprImageWindow) viewer)
						.getWorkspace().getPanels();
				if (!panels.isEmpty()) {
					String[] filterInfos = panels.get(0).getFilter().getFilterInfo();
					for (int i = 0; i < filterInfos.length; i+=2) {
						model.addRow(new String[] {"MIP Cache: " + filterInfos[i], filterInfos[i+1]}); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int[] getColumnWidth() {
		return null;
	}

	/**
	 * Activates or deactivates the MIP cache.
	 * 
	 * @param active
	 *            <code>true</code> if MIP cache gets active
	 */
	private void setCacheActive(boolean active) {
		// Only the first panel's filter is changed; the call is silently a no-op when the chain
		// breaks.
		List<Viewer> viewerList = ViewerManager.getViewerList();
		if (!viewerList.isEmpty()) {
			Viewer viewer = viewerList.get(0);
			if (viewer instanceof MprImageWindow) {
				List<? extends MprImageWindowSlice> panels = ((MprImageWindow) viewer)
						.getWorkspace().getPanels();
				if (!panels.isEmpty()) {
					panels.get(0).getFilter().setMipCacheActive(active);
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the MIP cache is active.
	 * 
	 * @return <code>true</code> if the MIP cache is active
	 */
	private boolean isCacheActive() {
		// Stays false unless the whole chain exists, so no viewer reads as "Off".
		boolean active = false;
		List<Viewer> viewerList = ViewerManager.getViewerList();
		if (!viewerList.isEmpty()) {
			Viewer viewer = viewerList.get(0);
			if (viewer instanceof MprImageWindow) {
				List<? extends MprImageWindowSlice> panels = ((MprImageWindow) viewer)
						.getWorkspace().getPanels();
				if (!panels.isEmpty()) {
					active = panels.get(0).getFilter().isMipCacheActive();
				}
			}
		}
		return active;
	}

	/**
	 * The MPR cache online information model.
	 *
	 */
	public class MprCacheModel extends AbstractTableModel implements LorratecToolTipTable.TableModelWithRenderer {

		/**
		 * Serialization ID.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Parallel lists: the key at index i belongs to the data at index i. addCacheEntry is the
		 * only method that adds to them and always adds to both.
		 */
		List<FilterCache.FilterCacheKey> keyList = new ArrayList<FilterCache.FilterCacheKey>();
		List<ScalarDataAndInformation> dataList = new ArrayList<ScalarDataAndInformation>();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getColumnName(int column) {
			String ret = null;
			switch (column) {
				case 0:
					ret = "Key"; //$NON-NLS-1$
					break;
				case 1:
					ret = "Data"; //$NON-NLS-1$
					break;
				default:
					break;
			}
			return ret;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getRowCount() {
			return keyList.size();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getColumnCount() {
			return 2;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Row indexes at or above the row count, and columns other than 0 and 1, give null.
			// The raw key or data object is returned and the renderer formats it.
			Object ret = null;
			
			if (rowIndex < getRowCount()) {
				if (columnIndex == 0) {
					ret = keyList.get(rowIndex);
				} else if (columnIndex == 1) {
					ret = dataList.get(rowIndex);					
				}
			}
			return ret;
		}
		
		/**
		 * Adds a cache entry to this model.
		 * @param key the key
		 * @param data the data
		 */
		public void addCacheEntry(FilterCache.FilterCacheKey key, ScalarDataAndInformation data) {
			keyList.add(key);
			dataList.add(data);
		}

		/**
		 * {@inheritDoc}
		 */
		public LorratecToolTipTable.TableTooltipRenderer getTooltipRenderer() {
			// Tooltips give the full key detail that the cell shows only in short form.
			return new LorratecToolTipTable.TableTooltipRenderer() {

				/**
				 * {@inheritDoc}
				 */
				public String getTooltip(int row, int column, Object tableElement) {
					String ret = null;
					
					if (tableElement instanceof FilterCache.FilterCacheKey) {
						FilterCache.FilterCacheKey key = (FilterCache.FilterCacheKey)tableElement;
						// The key data is shown in a second preformatted block; each newline
						// becomes a line break plus two spaces, so continuation lines keep the
						// two-space indent of the first line.
						ret = "<html><pre>" + key.getKeyInfo() + "</pre><pre>  " + key.getKeyDataAsString().replace("\n", "<br>  ") + "</pre>"; //$NON-NLS-1$
					} else if (tableElement instanceof ScalarDataAndInformation) {
						ScalarDataAndInformation data = (ScalarDataAndInformation)tableElement;
						ret = data.toString();
					} else if (tableElement != null) {
						ret = tableElement.toString();
					}
					
					return ret;
				}
			};
		}

		/**
		 * {@inheritDoc}
		 */
		public TableCellRenderer getCellRenderer() {
			// Renders cells in a monospaced font that keeps the current style and size.
			return new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					JComponent comp = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					comp.setToolTipText("Blebleble..."); //$NON-NLS-1$
					comp.setFont(new Font("Monospaced", comp.getFont().getStyle(), comp.getFont().getSize())); //$NON-NLS-1$
					return comp;
				}
				
				@Override
				protected void setValue(Object value) {
					// Keys show only their key info in the cell, data shows its toString, and null
					// stays null; the full key data appears in the tooltip.
					String ret = null;
					if (value instanceof FilterCache.FilterCacheKey) {
						FilterCache.FilterCacheKey key = (FilterCache.FilterCacheKey)value;
						ret = key.getKeyInfo();
					} else if (value instanceof ScalarDataAndInformation) {
						ScalarDataAndInformation data = (ScalarDataAndInformation)value;
						ret = data.toString();
					} else if (value != null) {
						ret = value.toString();
					}
					super.setValue(ret);
				}
			};
		}
	}
}
