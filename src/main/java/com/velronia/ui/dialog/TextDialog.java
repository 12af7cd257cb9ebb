/*
 * Shows text in a scrolling area above one button that hides the dialog. The constructor builds
 * the layout, packs it and places the dialog relative to its owner; setText and setButtonText can
 * change the content afterwards.
 */
package com.velronia.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class TextDialog extends JDialog 
{

	private JButton okButton;
	private JTextArea textArea;
	private JPanel contentPanel;
	
	public void setText( String text)
	{
		this.textArea.setText( text);		
	}

	public TextDialog( Frame owner, String title, boolean isModal)
	{
		super( owner, title, isModal);

		contentPanel = new JPanel();
		textArea = new JTextArea();
		okButton = new JButton( StringDecoder.decode( ""));
		
		contentPanel.setLayout( new BorderLayout());
		
		JScrollPane textJsp = new JScrollPane( textArea);
		JPanel buttonPanel = new JPanel();
		// The width of 10 is only a hint; the height keeps the button strip 30 pixels tall.
		buttonPanel.setPreferredSize( new Dimension( 10, 30));
		textJsp.setPreferredSize( new Dimension( 400, 300));
		
		okButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0) 
			{
				// The dialog is hidden but not disposed, so it can be shown again with new text.
				setVisible( false);	
			}			
		});
		
		contentPanel.add( textJsp, StringDecoder.decode( ""));
		contentPanel.add( buttonPanel, StringDecoder.decode( ""));
		buttonPanel.add( okButton);
		
		this.add( contentPanel);
		
		// Sizes the dialog from the preferred sizes set above, a 400 by 300 text area plus the
		// button strip.
		this.pack();
		
		setLocationRelativeTo( owner);		
	}
	
	public void setButtonText( String text)
	{
		this.okButton.setText( text);
	}
}
