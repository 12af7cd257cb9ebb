/*
 * Shows text in a borderless, always-on-top dialog that works in one of two modes. Read-only mode
 * is modeless: showMessage displays or hides the dialog on the Swing event thread, and a click on
 * the text hides it. In that mode a positive delay also hides it after a pause on a background
 * thread. Editable mode is modal with OK and Cancel buttons, and showModal blocks until one is
 * pressed, returning the edited text or null.
 */
package com.velronia.wefmanager.gui;

import com.velronia.util.FileUtils2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class MessageDialog extends JDialog {

  private JPanel contentPanel = new JPanel();
  private Container owner;
  private JTextPane textPane = new JTextPane();
  /**
   * Set by the buttons and read by showModal; it holds text only after OK and is null after Cancel
   * or before any press.
   */
  private String result = null;

  public MessageDialog(Container owner, boolean readOnly, int delayClose) {

    setModal(false);
    setUndecorated(true);
    this.owner = owner;

    contentPanel.setPreferredSize(new Dimension(400, 225));
    contentPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
    contentPanel.setLayout(new BorderLayout());

    textPane.setContentType("");
    textPane.setText("");

    textPane.setBackground(new Color(255, 255, 231));
    JScrollPane scrollPane = new JScrollPane(textPane);
    contentPanel.add(scrollPane, StringDecoder.decode(""));

    // The timer starts here at construction, not when the dialog is first shown.
    if (delayClose > 0) {
      closeAfterDelay(delayClose);
    }

    if (readOnly) {
      textPane.setEditable(false);
      textPane.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(java.awt.event.MouseEvent e) {
          // An empty message makes showMessage hide the dialog.
          showMessage("");
        }
      });
    }
    else {
      setModal(true);
      addButtons();
    }

    getContentPane().add(contentPanel);
    
    try {
      // setAlwaysOnTop can throw SecurityException; a failure only prints a note, and the dialog
      // is still built.
      setAlwaysOnTop(true);
    }
    catch (Exception e1) {
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
    }
    
    pack();
  }

  private void addButtons() {
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton(StringDecoder.decode(""));
    okButton.setPreferredSize(new Dimension(75, 25));
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        result = textPane.getText();
        setVisible(false);
      }
    });
    JButton cancelButton = new JButton(StringDecoder.decode(""));
    cancelButton.setPreferredSize(new Dimension(75, 25));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        result = null;
        setVisible(false);
      }
    });
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    contentPanel.add(buttonPanel, StringDecoder.decode(""));
  }

  /**
   * Blocks inside setVisible only in editable mode, where the dialog is modal. In read-only mode
   * it returns at once with the current result, which is null unless OK was pressed.
   */
  public String showModal(String message) {
    textPane.setText(message);
    FileUtils2.centerRelativeTo(this, owner);
    setVisible(true);
    return result;
  }

  /**
   * The pause runs on a new thread so the caller is not held; the later hide returns to the event
   * thread through showMessage.
   */
  private void closeAfterDelay(final int seconds) {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        FileUtils2.pauseFor(seconds);
        showMessage("");
      }

    };

    new Thread(runnable).start();

  }

  public void showMessage(String message) {

    final String instanceMessage = message;

    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        // Null or whitespace-only text hides the dialog; any other text replaces the content and
        // shows it.
        if (instanceMessage == null || instanceMessage.trim().length() == 0) {
          setVisible(false);
        }
        else {
          textPane.setText(instanceMessage);
          setVisible(true);
        }

      }

    };

    // Positioning runs on the calling thread before the update, even when the update itself is
    // deferred.
    FileUtils2.centerRelativeTo(this, owner);

    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }

  }

}
