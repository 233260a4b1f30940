package lorratec.om.image.layer;

import java.util.List;
import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;

public class ImageLayerPlane extends ImageLayer {

	protected int height=0;
	protected int width=0;
	
	protected dicomImage origin=null;

	public ImageLayerPlane(ImageLayerList ill,StudyLayerPlane sl,dicomImage di){
		super(ill,sl);
		
		// Size comes from the layer list's image, while pixels are written into origin, so both
		// images are assumed to share dimensions.
		this.height=ill.getDicomImage().getHeight();
		this.width=ill.getDicomImage().getWidth();
		this.origin=di;
	}
	
	public dicomImage getOrigin(){
		return origin;
	}
	
	void removeMe(){
		origin=null;
		super.removeMe();
	}

	public int getPixelValue(int x,int y){
		// Fails with a NullPointerException once removeMe has cleared origin.
		return origin.getPixelRaster().getPixel(x, y);
	}


	
	void adaptPixelMatrixForBinaryOverlay(List<dicomTLV> overlayData) {
		if (overlayData==null)
			return;
		
		dicomTLV t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60003000), (Vector) overlayData);
		// Pixel data present in the group selects the binary path; without it only rows and
		// columns are checked and nothing is drawn.
		if (t!=null){
			initPixelsForBinaryOverlay(overlayData);
		}
		else {
			System.out.println("PlaneOverlay.initFromHeader: OverlayData embedded in image: please report data: ");
			System.out.println("    "+getImageLayerList().getDicomImage().getDicomHeader().getTLV(0x80018).getString());
			
			t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000100), (Vector) overlayData);
			if (t==null) {
			    // not enough data to render overlay
				removeMe();
				return;
			}
			t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000102), (Vector) overlayData);
			if (t==null) {
			    // not enough data to render overlay
			    removeMe();
				return;
			}
		}
		
	
	}

	private void initPixelsForBinaryOverlay(List<dicomTLV> overlayData) {				
		dicomTLV t;
		// the pixel data is contained in the header		
		// compute offset to top-left corner of overlay
		t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000010), (Vector) overlayData);
		if (t==null) {
		    // not enough data to render overlay
			removeMe();
			return; 
		}
		int rows=t.getShort();
		t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000011), (Vector) overlayData);
		if (t==null){
		    // not enough data to render overlay
			removeMe();
			return;
		}
		int columns=t.getShort();
		if (rows<=0 || columns<=0) {
		    // not enough data to render overlay
			removeMe();
			return;
		}
			
 
		t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60003000), (Vector) overlayData);
		if (t==null || t.getValue()==null){
		    // not enough data to render overlay
			removeMe();
			return;
		}
		// The bit count is capped by the data length, so a short value yields fewer pixels; e.g.
		// 512x512 with 1000 bytes gives 8000 bits.
		int nbBits=(int)Math.min((long)rows*columns, t.getValue().length*8L);
		byte[] data=LayerUtilities.bitsToBytes(t.getValue(),nbBits);
		t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000050), (Vector) overlayData);
		if (t==null){
		    // not enough data to render overlay
			removeMe();
			return;
		}
		byte[] value=t.getValue();
		if (value==null || value.length<4){
		    // not enough data to render overlay
			removeMe();
			return;
		}
		// The origin tag stores row first, then column, each as two bytes in the tag's endianness.
		int originY= dicomTLV.readTwo(value, 0,t.getEndianness());
		int originX= dicomTLV.readTwo(value, 2,t.getEndianness());
	
		// overlay origin is zero by default
		if (originX==0 && originY==0){
			originX=1;
			originY=1;
		}
		// the pixels for overlays are counted from 0. Not in DICOM
		int originXminus1=(originX-1);
		int originYminus1=(originY-1);
		int ovx,x,ovy,y;
		int maxPixel=getMaxPixelForBinaryOverlay();
		for (int i=0;i<data.length;i++) {
			if (data[i]==0)
				continue;
			// Index i walks the overlay row by row; e.g. with 100 columns, i=250 is row 2, column
			// 50.
			ovy=i/columns;
			ovx=i-(ovy*columns);
			x=(originXminus1)+ovx;
			y=(originYminus1)+ovy;
			// Overlay pixels falling outside the image are dropped rather than wrapped.
			if (x>=0 && y>=0 && x<width && y<height)
				origin.getPixelRaster().setPixel(x,y,maxPixel);
				
		}
	}
	
	private int getMaxPixelForBinaryOverlay(){
		switch(origin.getPixelRaster().getBitsPerPixel()){
		// -1 sets all bits, which is the largest value for 8 and 16 bit rasters; unknown depths
		// write 0.
		case 8:  return -1;
		case 16: return -1;
		case 32: return 0xFFFFFFFF;
		default: return 0;
		}
	}


	
	
}
