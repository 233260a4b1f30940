/*
 * Wraps a decoded JPEG image as a PixelRaster, built either from encoded bytes decoded through
 * ImageIO or from a BufferedImage used as it is. Pixel access, depth and min/max reading all work
 * on that one BufferedImage. Encoding back to bytes, cloning, transposing and scaling go through
 * ImageIO, JAI or Java 2D, and the last three return a new raster instead of changing this one.
 * Width and height are set only in the constructors, so setImage and initArrayOfPixels leave them
 * as they were.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.slf4j.Logger;

public class JpegImagePixelRaster extends PixelRaster
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	BufferedImage bufferedImage;

	/**
	 * Constructs a raster to host pixels for an image.
	 * 
	 * @param encodedImage The encoded pixels as received from server
	 */
	public JpegImagePixelRaster(byte[] encodedImage)
	{
		// createBufferedImage gives null for bytes that no ImageIO reader accepts, so this
		// constructor needs a readable image stream.
		this.bufferedImage = createBufferedImage(encodedImage);
		this.width     = bufferedImage.getWidth();
		this.height    = bufferedImage.getHeight();
	}
	/**
	 * Constructs a raster to host pixels for an image.
	 * 
	 * @param bufferedImage
	 */
	public JpegImagePixelRaster(BufferedImage bufferedImage)
	{
		this.bufferedImage = bufferedImage;
		this.width     = bufferedImage.getWidth();
		this.height    = bufferedImage.getHeight();
	}

	/**
	 * Re-encodes the current image as a new JPEG stream on each call, so the bytes differ from any
	 * stream the raster was built from; the result is null when there is no image or writing
	 * fails.
	 */
	public byte[] getEncodedPixels()
	{
		// Do not throw exception if the bufferedImage is null
		// => Calling method should handle this case
		byte[] bytes = null;
		if (bufferedImage != null)
		{
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
			{
				ImageIO.write(bufferedImage, "jpg", baos);
				baos.flush();
				bytes = baos.toByteArray();
			} catch (IOException e)
			{
				LOGGER.error("Could not get encoded bytes", e);
			}
		}
		return bytes;
	}
	/**
	 * @see lorratec.om.image.PixelRaster#getImage()
	 */
	@Override
	public BufferedImage getImage()
	{
		return bufferedImage;
	}
	
	/**
	 * @see lorratec.om.image.PixelRaster#setImage(java.awt.image.BufferedImage)
	 */
	@Override
	public void setImage(BufferedImage image)
	{
		this.bufferedImage = image;
	}
	/**
	 * @see lorratec.om.image.PixelRaster#getArrayOfPixels()
	 */
	@Override
	public Object getArrayOfPixels()
	{
		// Returns the array backing the raster itself, so writes into it change the image; an
		// image without a byte data buffer fails the cast.
		return ((DataBufferByte)bufferedImage.getRaster().getDataBuffer()).getData();
	}

	/**
	 * @see lorratec.om.image.PixelRaster#getDepth()
	 */
	@Override
	public int getDepth ()
	{
		return bufferedImage.getColorModel().getComponentSize(0);
	}
	
	@Override
	public int getBitsPerPixel()
	{
		// Sums all components, e.g. 24 for three 8-bit samples, where getDepth gives 8.
		return bufferedImage.getColorModel().getPixelSize();
	}

	@Override
	public void initArrayOfPixels(Object pix)
	{
	      // The decoded image replaces the raster content. Pixels as returned by getArrayOfPixels
	      // (rotate, rescale) are no JPEG stream: they fill a raster of the size set by the caller.
	      BufferedImage decoded = createBufferedImage((byte[])pix);
	      if (decoded == null) {
	         // The fallback raster copies the layout of the current image at the stored width and
	         // height, so both must fit the incoming pixels.
	         WritableRaster raster = bufferedImage.getRaster().createCompatibleWritableRaster(width, height);
	         byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
	         // Copies only as many bytes as both arrays hold: a shorter input leaves the rest
	         // zero, and a longer one is cut off.
	         System.arraycopy(pix, 0, data, 0, Math.min(data.length, ((byte[]) pix).length));
	         decoded = new BufferedImage(bufferedImage.getColorModel(), raster, false, null);
	      }
	      this.bufferedImage = decoded;
	}
	/**
	 * @see lorratec.om.image.PixelRaster#getPixel(int, int)
	 */
	@Override
	public int getPixel(int x, int y)
	{
	      int[] pixel = new int[1];
	      // Reads band 0 only, so for a colour image this is one colour sample, not a packed RGB
	      // value.
	      pixel = bufferedImage.getRaster().getPixel(x, y, pixel);
	      return pixel[0];
	}
	
	/**
	 * @see lorratec.om.image.PixelRaster#setPixel(int, int, int)
	 */
	@Override
	public void setPixel(int x, int y, int p)
	{
	      // Colour images take a packed RGB value; other images take a single band sample, as
	      // returned by getPixel.
	      if (isColor()) {
	         bufferedImage.setRGB(x, y, p);
	      } else {
	         bufferedImage.getRaster().setSample(x, y, 0, p);
	      }
	}

	/**
	 * @see lorratec.om.image.PixelRaster#countPixels(lorratec.om.image.PixelRaster.ConditionOnPixel, int)
	 */
	@Override
	public long countPixels(ConditionOnPixel condition, int step)
	{
		if (LOGGER.isDebugEnabled())
		   LOGGER.warn("Not implemented for JpegImagePixelRaster");
		return 0;
	}

	/**
	 * @see lorratec.om.image.PixelRaster#cloneMe()
	 */
	@Override
	protected PixelRaster cloneMe()
	{
		// The clone goes through a JPEG encode and decode, so it owns its own pixels but may
		// differ slightly from this image.
		return new  JpegImagePixelRaster( this.getEncodedPixels() );
	}

    @Override
	public long getHistogram(Rectangle area, int[] histogr, int bitsStored, int minValue)
	{
	   if (LOGGER.isDebugEnabled())
		 LOGGER.error("NOT IMPLEMENTED");
	   return 0;
	}
    
    /**
     * @see lorratec.om.image.PixelRaster#transpose(javax.media.jai.operator.TransposeType)
     */
    @Override
	protected PixelRaster transpose(TransposeType transposeType)
    {
       RenderedOp op = TransposeDescriptor.create(PlanarImage.wrapRenderedImage(getImage()), transposeType, null);
       return new JpegImagePixelRaster(op.getAsBufferedImage());
    }

    /**
     * @see lorratec.om.image.PixelRaster#scale(float, float)
     */
    @Override
	protected PixelRaster scale(float zoomFactorX, float zoomFactorY)
    {
       BufferedImage before = getImage();
       // Sizes round to the nearest pixel: a 512 by 300 image at zoom 1.5 by 0.5 becomes 768 by
       // 150, and a width of 100 at 0.333 gives 33.
       int w = (int) Math.round(before.getWidth() * (double) zoomFactorX);
       int h = (int) Math.round(before.getHeight() * (double) zoomFactorY);
       // The output is sized to the scaled source.
       BufferedImage after = new BufferedImage(w, h, before.getType());
       
       int interpolationType = AffineTransformOp.TYPE_BILINEAR;
       if (isColor()) {
          interpolationType = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
       }
       
       AffineTransform at = new AffineTransform();
       at.scale(zoomFactorX, zoomFactorY);
       AffineTransformOp scaleOp = new AffineTransformOp(at, interpolationType);
       // filter draws into the prepared image and returns it; pixels mapped outside its bounds are
       // dropped.
       after = scaleOp.filter(before, after);
       return new JpegImagePixelRaster(after);
       
    }
    /**
     * 
     * @see lorratec.om.image.PixelRaster#computeMinMax(dicomHeader)
     */
	@Override
	public void computeMinMax(dicomHeader dh)
	{
		// A depth of 24 takes the full 0 to 255 range without scanning; any other depth scans
		// every byte of the backing array.
		if(getDepth() == 24)
	      {
	         this.minimumPixelValue = 0;
	         this.maximumPixelValue = 255;
	      }
	      else
	      {
	         // The array must hold at least one byte, since the first byte seeds both the minimum
	         // and the maximum.
	         byte[] data = (byte[])getArrayOfPixels();
             
             int temp = data[0] & 0xFF;
             if(temp < 0)
                temp =  temp + 256;
             
	         int minValue = temp;
	         int maxValue = temp;
	         for (byte d : data)
	         {
                 // A byte widens with its sign, so adding 256 to a negative value gives the
                 // unsigned one, e.g. byte 0xF0 reads as -16 and becomes 240.
                 int valueUnsigned = d;
                 if(valueUnsigned < 0)
                     valueUnsigned =  valueUnsigned + 256;
                 
	        	if (valueUnsigned < minValue) minValue = valueUnsigned;
	            if (valueUnsigned > maxValue) maxValue = valueUnsigned;
	         }
	         this.minimumPixelValue = minValue;
	         this.maximumPixelValue = maxValue;
	      }
	}
    		
    /**
     * Returns null when reading throws, which is logged, and also when ImageIO finds no reader for
     * the bytes, which is not logged.
     */
    private BufferedImage createBufferedImage(byte[] decodedImage) {
    	BufferedImage bImage = null;
    	try (InputStream in = new ByteArrayInputStream(decodedImage))
	    {
	    	bImage = ImageIO.read(in);
	 	}
    	catch (IOException e)
    	{
		   LOGGER.error("Could not create BufferedImage from bytes", e);    	
		}
    	return bImage;
	}

}
