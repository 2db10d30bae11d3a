/*
 * Declares the operations of a Swing top-level window as one type, so code can handle frame-like
 * windows without depending on a concrete class. The signatures repeat public methods of JFrame,
 * so a JFrame subclass can implement the interface without writing them.
 */
package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuContainer;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.io.Serializable;

import javax.accessibility.Accessible;
import javax.swing.JMenuBar;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

/**
 * Interface of a window-like top-level container.
 */
public interface WWindow
  extends ImageObserver, MenuContainer, Serializable, Accessible,
  RootPaneContainer, WindowConstants
{

  /**
   * The operation is one of the WindowConstants values inherited through this interface, such as
   * DISPOSE_ON_CLOSE.
   */
  void setDefaultCloseOperation (int operation);
  int getDefaultCloseOperation ();

  void setResizable (boolean on);
  void setTitle (String title);
  String getTitle ();

  void dispose ();
  void addWindowListener(WindowListener wl);
  void removeWindowListener(WindowListener wl);

  void pack ();
  void setVisible (boolean state);

  int getHeight ();
  int getWidth ();
  void setSize (Dimension d);
  void setSize (int width, int height);
  Dimension getSize ();

  void setLocation (int x, int y);
  void setLocationRelativeTo (Component c);
  void setLocationByPlatform (boolean state);
  boolean isLocationByPlatform ();
  Point getLocation ();
  Point getLocationOnScreen ();

  void setBounds (int xx, int xy, int width, int height);
  void setBounds (Rectangle r);
  Rectangle getBounds ();

  Image getIconImage ();
  /**
   * Extended state carries the window's maximized or iconified flags.
   */
  int getExtendedState ();
  void setExtendedState (int state);
  void setUndecorated (boolean state);
  boolean isUndecorated ();
  void setAlwaysOnTop (boolean state);
  boolean isAlwaysOnTop ();

  void setCursor (Cursor cursor);
  void setJMenuBar (JMenuBar menuBar);
  JMenuBar getJMenuBar ();

}
