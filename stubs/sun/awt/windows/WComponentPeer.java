/*
 * Compile-time stand-in for the Windows JDK's sun.awt.windows.WComponentPeer, which Linux and macOS
 * JDKs lack. It lets WinUtils compile; the build leaves it out of the jar.
 */
package sun.awt.windows;

public abstract class WComponentPeer {

    /** Native window handle of the peer. */
    public abstract long getHWnd();
}
