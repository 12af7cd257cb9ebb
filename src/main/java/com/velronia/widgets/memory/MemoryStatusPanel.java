/*
 * A status strip that shows heap use. A Swing timer started during construction calls
 * refreshMemory every second on the event dispatch thread. Each call sets a progress bar to the
 * free share of the heap and a label to the allocated heap. freeText and allocatedText are read on
 * every tick, so changing them shows on the next refresh. setBarState hides or shows the bar and
 * starts or stops the timer.
 */
package com.velronia.widgets.memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import unnamed.StringDecoder;

public class MemoryStatusPanel extends JPanel {
    private BorderLayout mainLayout = new BorderLayout();
    private JLabel titleLabel;
    private final int refreshInterval;
    /**
     * One buffer is reused for both strings on each tick, with its length reset to 0 before each
     * string is built.
     */
    private StringBuffer textBuffer;
    private JProgressBar progressBar;
    private JPanel barPanel;
    private BorderLayout centerLayout;
    private JLabel usedLabel;
    private javax.swing.Timer refreshTimer;
    private String freeText;
    private String allocatedText;

    public String getFreeText() {
        return freeText;
    }

    public void setTitleText(String text) {
        titleLabel.setText(text);
    }

    public void setFreeText(String text) {
        freeText = text;
    }

    public void setTitle(String text) {
        setTitleText(text);
    }

    public String getAllocatedText() {
        return allocatedText;
    }

    public MemoryStatusPanel() {

        titleLabel = new JLabel();
        refreshInterval = 1000;
        textBuffer = new StringBuffer(512);
        progressBar = new JProgressBar();
        barPanel = new JPanel();
        centerLayout = new BorderLayout();
        usedLabel = new JLabel();
        refreshTimer = null;
        freeText = "free";
        allocatedText = "allocated";

        setPreferredSize(new Dimension(10, 20));

        // If buildUi throws, the error is only printed and refreshTimer may stay null. setBarState
        // checks for that case.
        try {
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildUi() throws Exception {
        titleLabel.setText(StringDecoder.decode(""));
        titleLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
        setLayout(mainLayout);
        progressBar.setPreferredSize(new Dimension(70, 10));
        barPanel.setLayout(centerLayout);
        barPanel.setPreferredSize(new Dimension(180, 14));
        usedLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
        usedLabel.setText(StringDecoder.decode(""));
        add(titleLabel, StringDecoder.decode(""));
        add(barPanel, StringDecoder.decode(""));
        barPanel.add(progressBar, StringDecoder.decode(""));
        barPanel.add(usedLabel, StringDecoder.decode(""));

        // javax.swing.Timer fires on the event dispatch thread, so refreshMemory can update the
        // components directly.
        refreshTimer = new javax.swing.Timer(this.refreshInterval, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshMemory();
            }
        });
        refreshTimer.start();
        this.progressBar.setStringPainted(true);
    }

    public void setUsedText(String string) {
        usedLabel.setText(string);
    }

    public void setAllocatedText(String string) {
        allocatedText = string;
    }

    /**
     * Visibility and the timer are separate. setBarState(false, false) leaves the bar visible but
     * frozen at its last values. Enabling a timer that is already running does nothing.
     */
    public void setBarState(boolean enableTimer, boolean hideBar) {
        progressBar.setVisible(!hideBar);

        if (refreshTimer == null)
            return;
        if (enableTimer && !refreshTimer.isRunning()) {
            refreshTimer.start();
            return;
        }
        if (!enableTimer)
            refreshTimer.stop();
    }

    private void refreshMemory() {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();

        // Free percentage in the progress bar
        textBuffer.setLength(0);
        // The percentage is computed in long and truncated by integer division. For example, 30 MB
        // free of 64 MB shows 46.
        textBuffer.append((int) ((freeMem * 100) / totalMem)).append(StringDecoder.decode("")).append(freeText);
        // Maximum and value are given in KB so that large heap sizes stay within the bar's int
        // range.
        progressBar.setMaximum((int) (totalMem / 1024));
        progressBar.setValue((int) (freeMem / 1024));
        progressBar.setString(textBuffer.toString());

        // Allocated memory in the label
        textBuffer.setLength(0);
        // Total heap is divided by 1000*1024. For example, 67,108,864 bytes shows as 65.
        textBuffer.append(allocatedText).append(StringDecoder.decode("")).append((int) (totalMem / (1000 * 1024))).append(StringDecoder.decode(""));
        usedLabel.setText(textBuffer.toString());
    }

}
