/*
 * Pairs a BufferedImage with an invalid flag. isOk is true only when an image is present and not
 * flagged, so a null image counts as not ok even when Invalid is false.
 */
package SelneLin.pkg;

import java.awt.image.BufferedImage;

public class GMBufferedImage_t 
{
	private BufferedImage BufferImage = null;
	private boolean Invalid = false;

	public GMBufferedImage_t(BufferedImage BufImage,boolean InvalidImage) 
	{
		BufferImage = BufImage;
		Invalid = InvalidImage;
	}

	public BufferedImage getBufferImage() 
	{
		return BufferImage;
	}

	public void setBufferImage(BufferedImage BufferImage) 
	{
		this.BufferImage = BufferImage;
	}

	public boolean isInvalid() 
	{
		return Invalid;
	}
	
	public boolean isOk() 
	{
		return (!Invalid&&(BufferImage != null));
	}

	public void setInvalid(boolean Invalid) 
	{
		this.Invalid = Invalid;
	}

}
