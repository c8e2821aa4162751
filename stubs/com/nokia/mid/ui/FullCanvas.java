// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2 Canvas that
// covers the whole screen, soft-key rows included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
