/*
 * Computes grid positions of layout params in a workspace's layout tree along X and along Y, by
 * walking split, container and slice params recursively. Each walk passes an offset down to the
 * children and returns a PositionResult. That result tells whether a wanted param was reached,
 * what position has built up so far, and whether the slices met were visible. Slice visibility is
 * looked up in the workspace by name, so results change as slices are shown or hidden. The public
 * methods wrap these walks to get the overall extent, the smallest position of any visible slice,
 * the position of one param, or the row of the first or last column.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutPanelParam.PanelType;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam.SplitMode;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam;

public class MprWorkspaceGenericPositionComputer {
	/**
	 * Source of slice visibility and of name lookups; set once by the constructor and read on
	 * every walk.
	 */
	private MprWorkspaceGeneric workspace = null;
	
	public MprWorkspaceGenericPositionComputer(MprWorkspaceGeneric workspace) {
		this.workspace = workspace;
	}


	/**
	 * Walks the whole tree with no target, so the value is the position built up over the whole
	 * tree rather than the position of any one param.
	 */
	public int getMaxXPosition(MprWorkspaceLayoutPanelParam root) {
		
		return getXPosition(root, null, 0).value;
		
	}
	
	public int getMinXPosition(MprWorkspaceLayoutPanelParam root) {
	
		// Stays Integer.MAX_VALUE when no workspace panel is visible.
		int min = Integer.MAX_VALUE;
		
		for (MprImageWindowSlice slice : workspace.getPanels()) {
		
			if (slice.isVisible()) {
			
				// The walk's value is used whether or not the walk reached the param.
				min = Math.min(min, getXPosition(root, workspace.getWorkspacePanelParamByName(slice.getName()), 0).value);
				
			}
			
		}
		
		return min;
		
	}
	
	
	
	/**
	 * Returns -1 when concernedComponent is not reached under root; the first-column and
	 * last-column methods rely on that marker.
	 */
	public int getComponentXPosition(MprWorkspaceLayoutPanelParam root, MprWorkspaceLayoutPanelParam concernedComponent) {
		
		PositionResult result = getXPosition(root, concernedComponent, 0);
		
		if (result.found) {
			return result.value;
		}
		
		return -1;
		
	}
	

	
	/**
	 * Recursive X walk: extra is an offset handed down by the parent and added to a slice's own
	 * posX, so positions build up from left to right. Once concernedComponent is reached, its
	 * result is passed up unchanged with found set, and later sibling branches are not visited.
	 */
	private PositionResult getXPosition(MprWorkspaceLayoutPanelParam root, MprWorkspaceLayoutPanelParam concernedComponent, int extra) {
	
		int currentMaxX = root.getPosX();

		if (root instanceof MprWorkspaceLayoutSplitPanelParam) {
			
			// A split or container that is itself the target sits at 0, whatever its posX.
			if (concernedComponent != null && concernedComponent == root) {
				
				return new PositionResult(true, 0, true);
				
			}
			
			MprWorkspaceLayoutSplitPanelParam split = (MprWorkspaceLayoutSplitPanelParam) root;
			
			PositionResult first = getXPosition(split.getFirstVisiblePanelParam(), concernedComponent, 0);
			
			if (concernedComponent != null && first.found) {
				
				return first;
				
			}
			
			int firstPanelExtra = 0;
			
			// In a horizontal split the second panel lies right of the first, so it starts from
			// the first's value. Example: a visible first slice at posX 1 gives 1, and a visible
			// second slice at posX 2 then gets 2 + 1 = 3.
			if (split.getSplitMode() == MprWorkspaceLayoutSplitPanelParam.SplitMode.HORIZONTAL || split.getSplitMode() == SplitMode.DYNAMIC_HORIZONTAL) {
				
				firstPanelExtra = first.value;
				
			}
			
			PositionResult second = getXPosition(split.getSecondVisiblePanelParam(), concernedComponent, firstPanelExtra);

			if (concernedComponent != null && second.found) {
				
				return second;
				
			}
			
			// In a vertical split both panels start at the same X, so the larger value is kept,
			// e.g. max(1, 2) = 2; the split counts as visible only if both sides are.
			if (split.getSplitMode() == MprWorkspaceLayoutSplitPanelParam.SplitMode.VERTICAL || split.getSplitMode() == SplitMode.DYNAMIC_VERTICAL) {
				
				return new PositionResult(false, Math.max(first.value, second.value), first.areVisible && second.areVisible);
				
			}
			
			// Modes not matched above, the horizontal ones among them, return the second result,
			// which already includes the first through its offset.
			return second;
			
		}
		else if (root instanceof MprWorkspaceLayoutContainerPanelParam) {
			
			if (concernedComponent != null && concernedComponent == root) {
				
				return new PositionResult(true, 0, true);
				
			}
			
			MprWorkspaceLayoutContainerPanelParam container = (MprWorkspaceLayoutContainerPanelParam) root;
		
			// loopMax holds the largest child value so far, or the target's value once it is
			// found; currentPosX is the furthest right edge (posX + spanX) of the nested
			// containers or splits seen so far.
			int loopMax = 0;
			int currentPosX = 0;
		
			boolean isFound = false;
			boolean areVisible = true;
			
			List<MprWorkspaceLayoutPanelParam> sortedElements = new ArrayList<MprWorkspaceLayoutPanelParam>(container.getPanelParams());
			
			Collections.sort(sortedElements, new Comparator<MprWorkspaceLayoutPanelParam>() {
			
				@Override
				public int compare(MprWorkspaceLayoutPanelParam o1, MprWorkspaceLayoutPanelParam o2) {
					return o1.getPosX() + o1.getSpanX() - (o2.getPosX() + o2.getSpanX());
				}
			});
			
			for (MprWorkspaceLayoutPanelParam element : container.getPanelParams()) {
				
				int leftExtra = 0;
				
				// Only a nested container or split whose right edge goes past the edges seen
				// before is shifted by loopMax. Example: a container with edge 2 gets offset 0 and
				// returns 3; a following split with edge 3 then gets offset 3. Slices, and nested
				// params within earlier edges, get 0.
				if (element.getPosX() + element.getSpanX() > currentPosX) {
					
					if (element instanceof MprWorkspaceLayoutContainerPanelParam || element instanceof MprWorkspaceLayoutSplitPanelParam) {
						
						currentPosX = element.getPosX() + element.getSpanX();
						leftExtra = loopMax;
						
					}
					
				}
				
				PositionResult pos = getXPosition(element, concernedComponent, leftExtra);
				
				// Reaching the target replaces loopMax and stops the loop, so later children are
				// skipped and the found child's visibility is not merged into areVisible.
				if (pos.found) {
					loopMax = pos.value;
					isFound = true;
					break;
				}
				else {
					loopMax = Math.max(loopMax, pos.value);
				}
				
				areVisible &= pos.areVisible;
					
			}
			
			// The container's own posX is added only if every child examined was visible; extra is
			// always added. Example: posX 1, visible children with values 2 and 4, and extra 0
			// give 1 + 4 + 0 = 5.
			return new PositionResult(isFound, (areVisible ? currentMaxX : 0) + loopMax + extra, areVisible);
			
		}
		else if (root instanceof MprWorkspaceLayoutMprSliceParam || root instanceof MprWorkspaceLayoutVrtSliceParam) {
			
			// A slice param with no matching workspace slice counts as hidden.
			MprImageWindowSlice slice = workspace.getSliceByName(root.getName());
			
			boolean isVisible = (slice != null && slice.isVisible());
			
			// A hidden slice gives 0 and areVisible false, which makes the enclosing container
			// drop its own posX.
			return new PositionResult(concernedComponent != null && concernedComponent == root, isVisible ? currentMaxX + extra : 0, isVisible);
		
		}
		
		
		// Any other param type is never the target and adds nothing: value 0, visible.
		return new PositionResult(false, 0, true);
		
	}
	
	
	
	/**
	 * Y counterpart of getMaxXPosition.
	 */
	public int getMaxYPosition(MprWorkspaceLayoutPanelParam root) {
		
		return getYPosition(root, null, 0).value;
		
	}

	
	/**
	 * Returns the largest row among the MPR and VRT params in the rightmost column; root must be a
	 * container, or the cast throws. Each param costs two full walks. Example: params at (x, y) =
	 * (2, 1), (3, 0) and (3, 4) give maxX 3 and return 4. With no such params the result is 0.
	 */
	public int getYPositionOfLastColumn(MprWorkspaceLayoutPanelParam root) {
			
		MprWorkspaceLayoutContainerPanelParam container = (MprWorkspaceLayoutContainerPanelParam) root;
		
		int maxX = -1;
		int maxYforMaxX = 0;
		
		for (MprWorkspaceLayoutPanelParam element : container.getPanelParams()) {
			
			for (MprWorkspaceLayoutPanelParam param : element.getAllParams(null)) {
				
				if (param.getPanelType() == PanelType.MPR || param.getPanelType() == PanelType.VRT) {
					
					int x = getComponentXPosition(container, param);
					int y = getComponentYPosition(container, param);
					
					if (x > maxX) {
					
						maxX = x;
						maxYforMaxX = y;
						
					}
					else if (x == maxX) {
						
						if (y > maxYforMaxX) {
							
							maxYforMaxX = y;
							
						}
						
					}
					
				}
				
			}
			
		}
		
		return maxYforMaxX;
		
	}	
	
	
	/**
	 * Same as getYPositionOfLastColumn but for the smallest X. Params that are not found have X =
	 * -1 and are skipped.
	 */
	public int getYPositionOfFirstColumn(MprWorkspaceLayoutPanelParam root) {
			
		MprWorkspaceLayoutContainerPanelParam container = (MprWorkspaceLayoutContainerPanelParam) root;
		
		int minX = Integer.MAX_VALUE;
		int maxY = 0;
		
		for (MprWorkspaceLayoutPanelParam element : container.getPanelParams()) {
			
			for (MprWorkspaceLayoutPanelParam param : element.getAllParams(null)) {
				
				if (param.getPanelType() == PanelType.MPR || param.getPanelType() == PanelType.VRT) {
					
					int x = getComponentXPosition(container, param);
					int y = getComponentYPosition(container, param);
					
					// Example: params at (1, 2), (1, 5) and (3, 0) keep minX 1 and return 5.
					if (x >= 0 && x < minX) {
					
						minX = x;
						maxY = y;
						
					}
					else if (x == minX) {
						
						if (y > maxY) {
							
							maxY = y;
							
						}
						
					}
					
				}
				
			}
			
		}
		
		return maxY;
		
	}
	
	
	/**
	 * Y counterpart of getMinXPosition; it is Integer.MAX_VALUE when nothing is visible.
	 */
	public int getMinYPosition(MprWorkspaceLayoutPanelParam root) {
		
		int min = Integer.MAX_VALUE;
		
		for (MprImageWindowSlice slice : workspace.getPanels()) {
		
			if (slice.isVisible()) {
			
				min = Math.min(min, getYPosition(root, workspace.getWorkspacePanelParamByName(slice.getName()), 0).value);
				
			}
			
		}
		
		return min;
		
	}
	

	
	public int getComponentYPosition(MprWorkspaceLayoutPanelParam root, MprWorkspaceLayoutPanelParam concernedComponent) {
		
		PositionResult result = getYPosition(root, concernedComponent, 0);
		
		if (result.found) {
			return result.value;
		}
		
		return -1;
		
	}
	

	
	/**
	 * Mirror of getXPosition with the split modes swapped. In a vertical split the second panel
	 * starts below the first and takes the first's value as its offset. A horizontal split keeps
	 * the larger of the two values.
	 */
	private PositionResult getYPosition(MprWorkspaceLayoutPanelParam root, MprWorkspaceLayoutPanelParam concernedComponent, int extra) {

		int currentMaxY = root.getPosY();
		
		if (root instanceof MprWorkspaceLayoutSplitPanelParam) {
			
			if (concernedComponent != null && concernedComponent == root) {
				
				return new PositionResult(true, 0, true);
				
			}
			
			MprWorkspaceLayoutSplitPanelParam split = (MprWorkspaceLayoutSplitPanelParam) root;
			
			PositionResult first = getYPosition(split.getFirstVisiblePanelParam(), concernedComponent, 0);
			
			if (concernedComponent != null && first.found) {
				
				return first;
				
			}
			
			int firstPanelExtra = 0;
			
			if (split.getSplitMode() == MprWorkspaceLayoutSplitPanelParam.SplitMode.VERTICAL || split.getSplitMode() == SplitMode.DYNAMIC_VERTICAL) {
				
				firstPanelExtra = first.value;
				
			}
			
			PositionResult second = getYPosition(split.getSecondVisiblePanelParam(), concernedComponent, firstPanelExtra);

			if (concernedComponent != null && second.found) {
				
				return second;
				
			}
			
			if (split.getSplitMode() == MprWorkspaceLayoutSplitPanelParam.SplitMode.HORIZONTAL || split.getSplitMode() == SplitMode.DYNAMIC_HORIZONTAL) {
				
				return new PositionResult(false, Math.max(first.value, second.value), first.areVisible && second.areVisible);
				
			}
			
			return second;
			
		}
		else if (root instanceof MprWorkspaceLayoutContainerPanelParam) {
			
			if (concernedComponent != null && concernedComponent == root) {
				
				return new PositionResult(true, 0, true);
				
			}
			
			MprWorkspaceLayoutContainerPanelParam container = (MprWorkspaceLayoutContainerPanelParam) root;
		
			int loopMax = 0;
			int currentPosY = 0;
		
			boolean isFound = false;
			boolean areVisible = true;
			
			List<MprWorkspaceLayoutPanelParam> sortedElements = new ArrayList<MprWorkspaceLayoutPanelParam>(container.getPanelParams());
			
			Collections.sort(sortedElements, new Comparator<MprWorkspaceLayoutPanelParam>() {
			
				@Override
				public int compare(MprWorkspaceLayoutPanelParam o1, MprWorkspaceLayoutPanelParam o2) {
					return o1.getPosY() + o1.getSpanY() - (o2.getPosY() + o2.getSpanY());
				}
			});
			
			for (MprWorkspaceLayoutPanelParam element : container.getPanelParams()) {
				
				int leftExtra = 0;
				
				// Same shifting rule as the X walk, using the bottom edge posY + spanY.
				if (element.getPosY() + element.getSpanY() > currentPosY) {
					
					if (element instanceof MprWorkspaceLayoutContainerPanelParam || element instanceof MprWorkspaceLayoutSplitPanelParam) {
						
						currentPosY = element.getPosY() + element.getSpanY();
						leftExtra = loopMax;
						
					}
					
				}
				
				PositionResult pos = getYPosition(element, concernedComponent, leftExtra);
				
				if (pos.found) {
					loopMax = pos.value;
					isFound = true;
					break;
				}
				else {
					
					loopMax = Math.max(loopMax, pos.value);
					
				}
				
				areVisible &= pos.areVisible;
					
			}
			
			// As in the X walk, posY counts only when all examined children were visible.
			return new PositionResult(isFound, (areVisible ? currentMaxY : 0) + loopMax + extra, areVisible);
			
		}
		else if (root instanceof MprWorkspaceLayoutMprSliceParam || root instanceof MprWorkspaceLayoutVrtSliceParam) {
			
			MprImageWindowSlice slice = workspace.getSliceByName(root.getName());
			
			boolean isVisible = (slice != null && slice.isVisible());
			
			return new PositionResult(concernedComponent != null && concernedComponent == root, isVisible ? currentMaxY + extra : 0, isVisible);
		
		}
		
		return new PositionResult(false, 0, true);
		
	}

	
	/**
	 * Result of one step of a walk. found marks that the target was reached in this subtree, value
	 * is the position built up so far, and areVisible is false when a hidden slice was met on the
	 * way.
	 */
	private static class PositionResult {
		
		public boolean found;
		public int value;
		public boolean areVisible;
		
		public PositionResult(boolean found, int value, boolean areVisible) {
			
			this.found = found;
			this.value = value;
			this.areVisible = areVisible;
			
		}
		
		
	}

	
}
