/*
 * Shows a small undecorated, non-modal, always-on-top bar with one bold label, centred over a
 * parent container. Callers on any thread pass a message, and a null or blank message hides the
 * bar.
 */
package com.velronia.wefmanager.gui;

import com.velronia.util.FileUtils2;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

@SuppressWarnings("serial")
public class StatusDialog extends JDialog 
{
	private Container parent;				
	private JPanel panel = new JPanel();
	
	private JLabel statusLabel = new JLabel();

	/**
	 * Shows the given message, or hides the dialog when the message is empty.
	 * The update always runs on the event dispatch thread.
	 */
	public void showMessage(final String msg)
	{
		
		Runnable r = new Runnable() 
		{
				public void run() 
				{
					if (msg == null || msg.trim().length() == 0){
						setVisible(false);
					}else{
						statusLabel.setText(msg);
						setVisible(true);
					}
				}
		};
		// Centring runs on the calling thread before the update, using the size set by the last
		// pack.
		FileUtils2.centerWindow(this, parent);
		// On the event thread the update runs at once. From other threads it is queued, so the bar
		// may change after this call returns.
		if (SwingUtilities.isEventDispatchThread()){
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}		
	}

    public StatusDialog(Container parentComponent){
        super();
        
        setModal(false);
        
        setUndecorated(true);
        
        this.parent = parentComponent;
        
        getContentPane().add(panel);
        panel.setPreferredSize(new Dimension(450,30));
        panel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        statusLabel.setText(unnamed.A.F(""));
        Font f = statusLabel.getFont();
        statusLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        panel.add(statusLabel);

 	   // If always-on-top cannot be set, only a message is printed, and the dialog still works.
 	   try{
 	    	this.setAlwaysOnTop(true);
 	    }catch (Exception e){
 	    	System.out.println(unnamed.A.F("") + e.getMessage());
 	    }

        // Sizes the dialog to the 450x30 panel.
        pack();
    }
}
