/*
 * Gets an AWT component's native window handle by delegating to the Windows helper.
 */
package com.asprise.jia.mac;

import com.asprise.jia.win.WinUtils;

import java.awt.Component;

/**
 * Some utility methods.
 */
public class MacUtils {

  public static long getWindowID(Component c) {
    return WinUtils.getParentWindowHWnd(c);
  }

}
