package com.asprise.jia.win;

import java.awt.Component;
import java.awt.Window;

import sun.awt.windows.WComponentPeer;

public class WinUtils {

    /**
     * Gets windows handler from the component far way up by following getParent() chain till first Window object.
     *
     * @return window handler or 0L if unable to find.
     */
    public static long getParentWindowHWnd(Component c) {
        Window w = getParentWindow(c);
        // Returns 0 when there is no window or the window has no native peer yet. The cast assumes
        // the Windows AWT toolkit.
        return (w == null || w.getPeer() == null) ? 0L : ((WComponentPeer) w.getPeer()).getHWnd();
    }

    /**
     * Gets parent window following getParent() chain.
     */
    public static Window getParentWindow(Component c) {
        if (c == null) {
            return null;
        } else if (c instanceof Window) {
            return (Window) c;
        } else {
            // The parent chain is followed upward until the first Window is found, or null at the
            // top.
            return getParentWindow(c.getParent());
        }
    }

    public static String cleanseGUID(String withParenthesis) {
        if (withParenthesis == null) {
            return null;
        }
        // Every character other than letters, digits and '-' is removed, so "{AB-1}" becomes
        // "AB-1".
        return withParenthesis.replaceAll("[^0-9a-zA-Z\\-]", "");
    }
}
