// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas in
// full-screen mode, with only what GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
