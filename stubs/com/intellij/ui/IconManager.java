// Stand-in for the host IDE's icon manager, which loads the plug-in's icons inside the IDE. It is
// not the host's code: it finds each icon resource as the host does and hands back a blank icon,
// since no renderer is rebuilt here.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  public static IconManager getInstance() {
    return INSTANCE;
  }

  public Icon loadRasterizedIcon(String path, ClassLoader classLoader, int cacheKey, int flags) {
    return blankIcon(find(path, classLoader));
  }

  /**
   * Both paths must resolve; the icon returned is the one the new UI shows, at expUIPath.
   */
  public Icon loadRasterizedIcon(String path, String expUIPath, ClassLoader classLoader, int cacheKey, int flags) {
    find(path, classLoader);
    return blankIcon(find(expUIPath, classLoader));
  }

  private static String find(String path, ClassLoader classLoader) {
    if (classLoader.getResource(path) == null) {
      throw new IllegalStateException("Icon resource not found: " + path);
    }
    return path;
  }

  private static Icon blankIcon(String path) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
      }

      @Override
      public int getIconWidth() {
        // Every icon here is 16 by 16, while the host takes each icon's size from its image.
        return 16;
      }

      @Override
      public int getIconHeight() {
        return 16;
      }

      @Override
      public String toString() {
        return path;
      }
    };
  }
}
