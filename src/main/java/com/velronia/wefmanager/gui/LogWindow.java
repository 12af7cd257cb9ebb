/*
 * Provides one shared log window, created lazily by getInstance, with a read-only wrapping text
 * area that receives appended messages. On construction it compares a system property with an
 * expected value. On a match it sends System.out and System.err into the text area; otherwise it
 * appends a fixed text instead. Closing only hides the frame, so the same instance and its text
 * can be shown again through showWindow.
 */
package com.velronia.wefmanager.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class LogWindow extends JFrame {
  
  /**
   * Separate window that shows log messages. Depending on a system
   * property, standard output and error are redirected into it.
   */
  
  
  private static LogWindow instance = null;
  JTextArea logArea;

  public static LogWindow getInstance() {
    if (instance == null) {
      instance = new LogWindow();
    }
    return instance;
  }

  public void appendLog(String msg) {
    logArea.append(msg);
  }

  public void showWindow() {
    this.setVisible(true);
  }

  public LogWindow() {

    this.setTitle(StringDecoder.decode(""));
    this.setSize(900, 450);
    this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

    logArea = new JTextArea(10, 30);
    logArea.setLineWrap(true);
    logArea.setWrapStyleWord(true);
    logArea.setEditable(false);
    logArea.setBackground(new Color(255,255,240));

    JScrollPane scrollPane = new JScrollPane(logArea);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(scrollPane,StringDecoder.decode(""));
    this.add(panel);
    this.setLocationRelativeTo(null); // center on screen

    String propertyValue = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    if (propertyValue.equals(StringDecoder.decode(""))) {
      // Create a PrintStream that writes to the JTextArea
      PrintStream printStream = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) throws IOException {
          // Each byte becomes one char appended on its own. The caret then moves to the end so the
          // view follows the newest output.
          logArea.append(String.valueOf((char) b));
          logArea.setCaretPosition(logArea.getDocument().getLength());
        }
      });

    // Redirect both standard output and error to the JTextArea
      System.setOut(printStream);
      System.setErr(printStream);
    }
    else {
      logArea.append(StringDecoder.decode(""));
    }

    // Tries a second resource path when the first is missing; if neither is found, the frame keeps
    // its default icon.
    URL iconURL = getClass().getResource(StringDecoder.decode(""));
    if (iconURL == null) {
      iconURL = getClass().getResource(StringDecoder.decode(""));
    }

    if (iconURL != null) {
      ImageIcon icon = new ImageIcon(iconURL);
      this.setIconImage(icon.getImage());
    }

  }

}
