// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
// GameCanvas calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	void setARGBColor(int argb);
}
