// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. The colour is set on
// the MIDP Graphics, which has no alpha, so the fill that follows is opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics graphics)
	{
		return new DirectGraphics()
		{
			public void setARGBColor(int argb)
			{
				graphics.setColor(argb & 0xFFFFFF);
			}
		};
	}
}
