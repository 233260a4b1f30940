/*
 * Groups an object overlay with the VTK objects used to show it: an actor, a volume, an image
 * volume and a polygon mesh. Each is set separately, and any of them may stay null. The
 * constructor accepts only overlays that are VrtObjectOverlay instances, which getVrtObjectOverlay
 * relies on when it casts.
 */
package telvetro.om.image.mpr.vrt;

import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.VrtObjectOverlay;

import vtk.vtkActor;
import vtk.vtkImageData;
import vtk.vtkPolyData;
import vtk.vtkVolume;

public class VrtObjectOverlayData {
	ObjectOverlay objectOverlay;
	vtkActor vtkActor;
	vtkVolume vtkVolume;
	vtkImageData vtkObjectVolume;
	vtkPolyData vtkObjectMesh;
	
	public VrtObjectOverlayData(ObjectOverlay objectOverlay) {
		if(objectOverlay instanceof VrtObjectOverlay) {
			this.objectOverlay = objectOverlay;
		} else {
			throw new UnsupportedOperationException("ObjectOverlay for VRT must implement VrtObjectOverlay");
		}
	}

	public ObjectOverlay getObjectOverlay() {
		return objectOverlay;
	}
	
	public VrtObjectOverlay getVrtObjectOverlay() {
		return (VrtObjectOverlay)objectOverlay;
	}

	/**
	 * Unlike the constructor, this setter does not check the type, so the new overlay must be a
	 * VrtObjectOverlay for getVrtObjectOverlay to keep working.
	 */
	public void setObjectOverlay(ObjectOverlay objectOverlay) {
		this.objectOverlay = objectOverlay;
	}

	public vtkActor getVtkActor() {
		return vtkActor;
	}

	public void setVtkActor(vtkActor vtkActor) {
		this.vtkActor = vtkActor;
	}

	public vtkVolume getVtkVolume() {
		return vtkVolume;
	}

	public void setVtkVolume(vtkVolume vtkVolume) {
		this.vtkVolume = vtkVolume;
	}

	public vtkImageData getVtkObjectVolume() {
		return vtkObjectVolume;
	}

	public void setVtkObjectVolume(vtkImageData vtkObjectVolume) {
		this.vtkObjectVolume = vtkObjectVolume;
	}

	public vtkPolyData getVtkObjectMesh() {
		return vtkObjectMesh;
	}

	public void setVtkObjectMesh(vtkPolyData vtkObjectMesh) {
		this.vtkObjectMesh = vtkObjectMesh;
	}

	public double[] getBounds() {
		// Prefers the mesh bounds, then the volume bounds, and returns null when neither is set;
		// VTK gives the bounds as xmin, xmax, ymin, ymax, zmin, zmax.
		double bounds[] = null;
		if(vtkObjectMesh != null) {
			bounds = vtkObjectMesh.GetBounds();
		} else if(vtkObjectVolume != null) {
			bounds = vtkObjectVolume.GetBounds();
		}
		return bounds;
	}
}
