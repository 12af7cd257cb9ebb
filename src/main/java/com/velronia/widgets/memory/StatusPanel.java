/*
 * A status strip made of a bold title label and an inner panel. The inner panel holds a 70-pixel
 * bar label and a status label with an etched border. The component tree is built once, in the
 * constructor; the setters only change label text. setStatusText may be called from any thread.
 * setBarLabelText and setTitleText touch the labels directly, so, following the Swing rule, they
 * belong on the event dispatch thread.
 */
package com.velronia.widgets.memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class StatusPanel extends JPanel {
    private BorderLayout mainLayout = new BorderLayout();
    private JLabel titleLabel;
    private JPanel barPanel;
    private BorderLayout centerLayout;
    private JLabel statusLabel;
    private JLabel barLabel;

    public StatusPanel() {

        titleLabel = new JLabel();
        barLabel = new JLabel();
        barPanel = new JPanel();
        centerLayout = new BorderLayout();
        statusLabel = new JLabel();

        setPreferredSize(new Dimension(10, 20));

        // A failure in buildUi is printed and does not stop construction, but the layout may be
        // left incomplete.
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Setup the look and layout */
    private void buildUi() throws Exception {
        titleLabel.setText(StringDecoder.decode(""));
        titleLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
        setLayout(mainLayout);
        barLabel.setPreferredSize(new Dimension(70, 10));
        barPanel.setLayout(centerLayout);
        barPanel.setPreferredSize(new Dimension(180, 14));
        statusLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
        statusLabel.setText(StringDecoder.decode(""));

        add(titleLabel, StringDecoder.decode(""));
        add(barPanel, StringDecoder.decode(""));
        barPanel.add(barLabel, StringDecoder.decode(""));
        barPanel.add(statusLabel, StringDecoder.decode(""));
        statusLabel.setBorder(new EtchedBorder());
    }

    /** May be called from any thread; the label is updated on the event dispatch thread. */
    public void setStatusText(final String text) {
        Runnable r = new Runnable() {
            public void run() {
                statusLabel.setText(text);
            }
        };

        // On the event dispatch thread the text is set at once. From any other thread, invokeLater
        // queues it, so the label changes after this method returns and successive calls take
        // effect in the order they were made.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    public void setBarLabelText(String text) {
        barLabel.setText(text);
    }

    public void setTitleText(String text) {
        titleLabel.setText(text);
    }

    /**
     * Alias for setTitleText.
     */
    public void setTitle(String text) {
        setTitleText(text);
    }

}
