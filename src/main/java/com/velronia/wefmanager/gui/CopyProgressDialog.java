/*
 * Shows a modal dialog where the user picks a target folder, confirms or cancels a transfer, and
 * then watches its progress. Confirming calls the TransferListener: processDownloads when
 * writable, finishRefresh otherwise. A later press of the action button calls cancelTransfer
 * instead. When not writable, a background countdown confirms on its own after five seconds unless
 * the user acts first. While the transfer runs, startUpdates launches a StatsUpdater thread. That
 * thread posts the current TransferStats to the event dispatch thread every half second until
 * requestStop is called or the dialog is hidden.
 */
package com.velronia.wefmanager.gui;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class CopyProgressDialog extends JDialog {
    private static final int DIALOG_WIDTH = 450;
    private static final int DIALOG_HEIGHT = 360;
    private static final int MODE_SINGLE = 1;
    private static final String BLANK_TEXT = "";
    private static final String BLANK_LABEL = "";
    private static final String BLANK_SUFFIX = "";
    private static final String BLANK_HINT = "";
    private static final int BORDER_TITLED = 2;

    private JButton cancelButton = new JButton(StringDecoder.decode(""));
    private JButton actionButton = new JButton(BLANK_SUFFIX);
    private TransferListener listener;
    /**
     * Chooses between two flows: the download flow has an editable path, a browse button and calls
     * processDownloads; the refresh flow has a read-only path, the auto-countdown and calls
     * finishRefresh.
     */
    private boolean writable;
    private JPanel contentPanel;
    private Component owner;
    private JProgressBar progressBar;
    private JLabel sizeLabel;
    private JLabel elapsedLabel;
    private JLabel etaLabel;
    private Border panelBorder;
    private JLabel indexLabel;
    private JLabel rateLabel;
    private JLabel currentFileLabel;
    private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);
    private JTextField pathField;
    private JCheckBox optionCheckBox;
    private JLabel statusLabel;
    /**
     * Starts true and is cleared only by onConfirm, so the countdown reads true as "not confirmed
     * yet"; the cancel button sets it back to true before hiding the dialog.
     */
    private boolean cancelled;
    /**
     * Package-visible so StatsUpdater can read it from its own thread; requestStop sets it and
     * startUpdates clears it.
     */
    boolean stopped;
    private JLabel iconLabel;

    /**
     * Refreshes the statistics every half second while the dialog is visible and no stop was requested.
     */
    private static final class StatsUpdater implements Runnable {
        final CopyProgressDialog dialog;
        private final TransferStats stats;

        @Override
        public void run() {
            // Visibility bounds the loop, so hiding or disposing the dialog ends the thread even
            // without requestStop; an interrupt only cuts one sleep short.
            while (dialog.isVisible()) {
                if (dialog.stopped) {
                    return;
                }
                dialog.updateStatsLater(stats);
                try {
                    Thread.sleep(500);
                } catch (final InterruptedException e) {
                    // ignore
                }
            }
        }

        StatsUpdater(final CopyProgressDialog dialog, final TransferStats stats) {
            this.dialog = dialog;
            this.stats = stats;
        }
    }

    /**
     * Relies on buildLayout having created iconLabel, which the constructor always does.
     */
    public void setIconVisible(final int fileCount) {
        iconLabel.setVisible(fileCount > 0);
    }

    /**
     * A missing icon, or any exception while loading one, is logged as a warning and leaves the
     * button without an icon instead of breaking the dialog build.
     */
    private void loadButtonIcon(final AbstractButton action, final String iconName) {
        try {
            final ImageIcon ic;
            if ((ic = IconCache.getInstance().getIcon(iconName)) == null) {
                PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + iconName + StringDecoder.decode(""));
                return;
            }
            action.setIcon(ic);
        }
        catch (final Exception e) {
            PerfLog.log3(PerfLog.WARN, this,
                    StringDecoder.decode("") + iconName + StringDecoder.decode("") + e.getMessage());
        }
    }

    public CopyProgressDialog(final Window parent, final Component owner, final TransferListener listener,
            final boolean writable, final String title) {
        super(parent);
        panelBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
        contentPanel = new JPanel();
        progressBar = new JProgressBar();
        sizeLabel = new JLabel(StringDecoder.decode(""));
        elapsedLabel = new JLabel(StringDecoder.decode(""));
        etaLabel = new JLabel(StringDecoder.decode(""));
        indexLabel = new JLabel(BLANK_LABEL);
        rateLabel = new JLabel(StringDecoder.decode(""));
        currentFileLabel = new JLabel(StringDecoder.decode(""));
        optionCheckBox = new JCheckBox(StringDecoder.decode(""));
        statusLabel = new JLabel(StringDecoder.decode(""));
        stopped = false;
        // Starting as true lets the countdown auto-confirm after five seconds unless onConfirm has
        // already run.
        cancelled = true;
        setModal(true);

        this.owner = owner;
        this.writable = writable;
        this.listener = listener;
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel);
        // The content area is sized from this fixed preferred size of 450 by 360. Because of that,
        // adding the children in buildLayout after pack does not change the window size.
        contentPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

        if (writable) {
            setTitle(StringDecoder.decode(""));
        }
        else {
            setTitle(StringDecoder.decode(""));
        }

        pack();
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        buildLayout();
    }

    /**
     * The chosen folder is stored in DataDirectory as well as shown, and pathField is first filled
     * from DataDirectory, so a later dialog starts there. A null result leaves both unchanged.
     */
    private void chooseFolder() {
        final File dir;
        if ((dir = FileUtils2.chooseFile(owner, DataDirectory.getInstance().getDirectory().getAbsolutePath(), "", true,
                2)) != null) {
            DataDirectory.getInstance().setDirectory(dir);
            pathField.setText(dir.getAbsolutePath());
        }
    }

    private void buildLayout() {
        int rowHeight = 23;
        int vOffset = 10;

        final JPanel labelPanel = new JPanel();
        final JPanel top = new JPanel();
        final JPanel bottom = new JPanel();

        // No layout manager is used here or in the inner panel, so every child is placed by
        // setBounds. Row n sits at y = vOffset + rowHeight * n; for example, row 3 is at 10 + 69 =
        // 79.
        labelPanel.setLayout(null);
        bottom.setLayout(new BorderLayout());
        bottom.add(statusLabel, StringDecoder.decode(""));
        bottom.add(top, StringDecoder.decode(""));
        contentPanel.add(labelPanel, StringDecoder.decode(""));
        contentPanel.add(bottom, StringDecoder.decode(""));

        final JPanel panel = createPanel(BORDER_TITLED, "");
        panel.setBounds(10, 10, 430, 290);
        panel.setLayout(null);
        labelPanel.add(panel);

        final JLabel label = new JLabel(writable ? StringDecoder.decode("") : StringDecoder.decode(""));
        label.setBounds(10, vOffset + rowHeight * 0, 340, 25);

        pathField = new JTextField(DataDirectory.getInstance().getDirectory().getAbsolutePath());
        pathField.setBounds(10, vOffset + rowHeight * 1, 340, 25);
        // Only the download flow lets the user type a path; the browse button is hidden further
        // down in the same case.
        pathField.setEditable(writable);

        final JButton browse = new JButton();
        loadButtonIcon(browse, StringDecoder.decode(""));
        browse.setBounds(355, vOffset + rowHeight * 1, 25, 25);
        browse.setToolTipText(StringDecoder.decode(""));
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                chooseFolder();
            }
        });

        URL u;
        // If the image resource is missing, a text label takes its place, so iconLabel is never
        // null when setIconVisible runs.
        if ((u = getClass().getResource(StringDecoder.decode(""))) != null) {
            iconLabel = new JLabel(new ImageIcon(u));
        }
        else {
            iconLabel = new JLabel(StringDecoder.decode(""));
        }

        iconLabel.setBounds(385, vOffset + rowHeight * 1, 25, 25);

        // @formatter:off
        final JLabel l1 = new JLabel(StringDecoder.decode(""));
        final JLabel l2 = new JLabel(StringDecoder.decode(""));
        final JLabel l3 = new JLabel(StringDecoder.decode(""));
        final JLabel l4 = new JLabel(StringDecoder.decode(""));
        final JLabel l5 = new JLabel(StringDecoder.decode(""));
        final JLabel l6 = new JLabel(StringDecoder.decode(""));
        l1.setBounds(10, vOffset + rowHeight * 3, 140, 25);
        l2.setBounds(10, vOffset + rowHeight * 4, 140, 25);
        l3.setBounds(10, vOffset + rowHeight * 5, 140, 25);
        l4.setBounds(10, vOffset + rowHeight * 6, 140, 25);
        l5.setBounds(10, vOffset + rowHeight * 7, 140, 25);
        l6.setBounds(10, vOffset + rowHeight * 8, 140, 25);

        indexLabel.setBounds(155, vOffset + rowHeight * 3, 140, 25);
        sizeLabel.setBounds(155, vOffset + rowHeight * 4, 410, 25);
        rateLabel.setBounds(155, vOffset + rowHeight * 5, 410, 25);
        elapsedLabel.setBounds(155, vOffset + rowHeight * 6, 410, 25);
        etaLabel.setBounds(155, vOffset + rowHeight * 7, 410, 25);
        currentFileLabel.setBounds(155, vOffset + rowHeight * 8, 410, 25);
        optionCheckBox.setBounds(155, vOffset + rowHeight * 9, 270, 25);
        // The bar sits 10 pixels below row 10: y = 10 + 230 + 10 = 250, which is inside the
        // panel's 290-pixel height.
        progressBar.setBounds(10, vOffset + rowHeight * 10 + 10, 410, 25);
        // A maximum of 100 matches the 0 to 100 range that updateStats accepts from getPercent.
        progressBar.setMaximum(100);

        panel.add(label);
        panel.add(pathField);
        panel.add(browse);
        panel.add(iconLabel);
        panel.add(l1);
        panel.add(l2);
        panel.add(l3);
        panel.add(l4);
        panel.add(l5);
        panel.add(l6);
        panel.add(indexLabel);
        panel.add(sizeLabel);
        panel.add(rateLabel);
        panel.add(elapsedLabel);
        panel.add(etaLabel);
        panel.add(currentFileLabel);
        panel.add(optionCheckBox);
        panel.add(progressBar);

        // @formatter:on
        browse.setVisible(writable);
        actionButton.setText(getButtonLabel());
        actionButton.setPreferredSize(new Dimension(100, 25));
        cancelButton.setPreferredSize(new Dimension(100, 25));
        loadButtonIcon(actionButton, StringDecoder.decode(""));
        loadButtonIcon(cancelButton, StringDecoder.decode(""));

        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Hiding the dialog returns control to the caller blocked in showDialog. It also
                // stops the StatsUpdater loop, and the countdown skips its auto-confirm because it
                // checks isVisible.
                cancelled = true;
                setVisible(false);
            }
        });

        actionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                onConfirm();
            }
        });

        top.add(actionButton);
        top.add(cancelButton);
    }

    private String getButtonLabel() {
        if (writable) {
            return "";
        }
        else {
            return "";
        }
    }

    /**
     * Swing components must only be changed on the event dispatch thread. The countdown calls this
     * from its own thread, so its updates are queued there, while calls already on that thread
     * apply at once.
     */
    private void setStatus(final String text) {
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(text);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            updater.run();
        }
        else {
            SwingUtilities.invokeLater(updater);
        }
    }

    /**
     * Counts down five seconds and then confirms on its own if the dialog is still open.
     */
    private void startCountdown() {
        // The countdown belongs to the refresh flow only; the download flow waits for the user.
        if (writable) {
            return;
        }
        final Runnable countdown = new Runnable() {
            @Override
            public void run() {
                // Shows 5, 4, 3, 2 and then 1, with a one-second pause after each; the last step
                // uses its own message pieces.
                for (int i = 0; i < 5; i++) {
                    if (i == 4) {
                        setStatus(StringDecoder.decode("") + (5 - i) + StringDecoder.decode(""));
                    }
                    else {
                        setStatus(StringDecoder.decode("") + (5 - i) + StringDecoder.decode(""));
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch (final InterruptedException exc) {}
                }
                // Auto-confirms only if the dialog is still showing and onConfirm has not run.
                // Otherwise one of two debug messages records whether the dialog closed without
                // confirming or was already confirmed.
                if (isVisible() && cancelled) {
                    setStatus(StringDecoder.decode(""));
                    onConfirm();

                    setStatus(StringDecoder.decode(""));
                }
                else if (cancelled) {
                    PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
                }
                else {
                    PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
                }
            }
        };
        final Thread thread = new Thread(countdown);
        thread.start();
    }

    private void onConfirm() {
        cancelled = false;
        // The action button also serves as a stop button. While its text differs from both
        // constants, a press starts the work and then sets the text to BLANK_TEXT, so the next
        // press takes the else branch and calls cancelTransfer.
        if (!actionButton.getText().equals(BLANK_SUFFIX) && !actionButton.getText().equals(BLANK_TEXT)) {
            if (writable) {
                listener.processDownloads(pathField.getText(), optionCheckBox.isSelected());
            }
            else {
                listener.finishRefresh(optionCheckBox.isSelected());
            }
            // Disabling cancel keeps the user from hiding the dialog while work runs; stopping
            // then goes through the action button.
            cancelButton.setEnabled(false);
            actionButton.setText(BLANK_TEXT);
        }
        else {
            listener.cancelTransfer();
            actionButton.setText(BLANK_TEXT);
        }
    }

    /**
     * StatsUpdater calls this from its own thread. The same stats object is read later on the
     * event dispatch thread, so the labels show whatever values it holds at that moment.
     */
    public void updateStatsLater(final TransferStats passed) {
        final TransferStats stats = passed;
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                updateStats(stats);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            updater.run();
        }
        else {
            SwingUtilities.invokeLater(updater);
        }
    }

    /**
     * Must run on the event dispatch thread, which updateStatsLater ensures.
     */
    public void updateStats(final TransferStats stats) {
        indexLabel.setText(stats.getFileIndex() + StringDecoder.decode("") + stats.getState());

        // State MODE_SINGLE shows per-file figures only. Any other state pairs each per-file value
        // with an overall one: file size with totalBytes, file elapsed time with time since the
        // stats began, and recent bytes with bytesTransferred.
        if (stats.getState() == MODE_SINGLE) {
            sizeLabel.setText(FileUtils2.formatSize(stats.getFileSize()) + StringDecoder.decode(""));
            elapsedLabel.setText(FileUtils2.formatTime(stats.getElapsed()));
            etaLabel.setText(FileUtils2.formatTime(stats.getRemainingMillis()));
            rateLabel.setText(FileUtils2.formatSize(stats.getRecentBytes()) + StringDecoder.decode(""));
            currentFileLabel.setText(stats.getSpeedText());
        }
        else {
            sizeLabel.setText(FileUtils2.formatSize(stats.getFileSize()) + ""
                    + FileUtils2.formatSize(stats.getTotalBytes()) + StringDecoder.decode(""));
            elapsedLabel.setText(FileUtils2.formatTime(stats.getElapsed())
                    + "" + FileUtils2.formatTime(stats.getIntervalMillis()));
            etaLabel.setText(FileUtils2.formatTime(stats.getRemainingMillis()));
            rateLabel.setText(FileUtils2.formatSize(stats.getRecentBytes()) + ""
                    + FileUtils2.formatSize(stats.getBytesTransferred()) + StringDecoder.decode(""));
            currentFileLabel.setText(stats.getSpeedText());
        }
        // An out-of-range value is logged with both byte counts, and the bar keeps its last value.
        // For example, 1200 bytes of a 1000-byte total gives 120.
        if (stats.getPercent() < 0 || stats.getPercent() > 100) {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + stats.getPercent()
                    + StringDecoder.decode("") + stats.getTotalBytes() + StringDecoder.decode("")
                    + stats.getBytesTransferred());
        }
        else {
            progressBar.setValue(stats.getPercent());
        }
    }

    public void showDialog(final int fileCount, final boolean prompt) {
        // The file count fills indexLabel until the first stats update replaces it.
        indexLabel.setText(fileCount + "");
        optionCheckBox.setSelected(prompt);
        // The check box is preselected and usable only when prompt is true, so a false prompt
        // locks it off.
        optionCheckBox.setEnabled(prompt);
        // DOCUMENT_MODAL replaces the modality set in the constructor.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        // Must come before setVisible, because setVisible(true) on a modal dialog blocks until the
        // dialog is hidden.
        startCountdown();
        setVisible(true);
    }

    private JPanel createPanel(final int type, final String title) {
        final JPanel out = new JPanel();
        out.setLayout(new BoxLayout(out, BoxLayout.X_AXIS));
        out.setAlignmentY(Component.TOP_ALIGNMENT);
        out.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Type 1 reuses the shared bevel border, type 2 gets a titled border with the shared
        // padding, and any other type gets no border.
        if (type == MODE_SINGLE) {
            out.setBorder(panelBorder);
        }
        else if (type == BORDER_TITLED) {
            out.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP),
                    paddingBorder));
        }
        return out;
    }

    public void requestStop() {
        // StatsUpdater sees the flag on its next pass, up to half a second later.
        stopped = true;
    }

    public void startUpdates(final TransferStats stats) {
        // Clearing an earlier stop request first matters, or the new thread would return at once.
        // The loop also ends straight away if the dialog is not visible yet.
        stopped = false;
        new Thread(new StatsUpdater(this, stats)).start();
    }

    public void setPath(final String path) {
        pathField.setText(path);
    }

}
