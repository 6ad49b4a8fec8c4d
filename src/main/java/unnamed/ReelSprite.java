/*
 * Draws one frame of a vertical strip image, clipped to the part of that frame that lies on a 128
 * by 128 area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReelSprite
{
	public int x;
	public int y;
	public boolean visible;
	public boolean hidden;
	public int frame;
	public int frameHeight;
	public int frameWidth;
	private int frameCount;
	public Image image;

	public ReelSprite(Image image, int frameCount)
	{
		this.frameCount = frameCount;
		// For example, a 240-pixel-high image with 8 frames gives 30-pixel frames.
		this.frameHeight = image.getHeight() / frameCount;
		this.frameWidth = image.getWidth();
		this.image = image;
	}

	public void setFrame(int frame)
	{
		// Frames wrap, so frame 10 of 8 becomes 2.
		this.frame = frame % frameCount;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		if (y > 128 || y + frameHeight < 0)
		{
			hidden = true;
		} else
		{
			hidden = false;
		}
		hidden = false;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void paint(Graphics g)
	{
		if (!visible || hidden) return;
		// Off the top or left edge, the clip starts at 0 and shrinks by the overhang. For example,
		// y = -10 with 30-pixel frames clips 20 rows.
		g.setClip(x < 0 ? 0 : x, y < 0 ? 0 : y, frameWidth + (x < 0 ? x : 0), frameHeight + (y < 0 ? y : 0));
		// Shifting the image up by frame * frameHeight puts the chosen frame inside the clip.
		g.drawImage(image, x, y - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 128);
	}
}
