/*
 * Shows a modal form that gathers the user's input and returns it as an AccountDetails object, or
 * null when the user does not confirm. The constructor sizes and places the dialog, then builds an
 * icon panel, a form panel of absolutely positioned fields and a button panel. A caller may
 * prefill the note with setNoteText and then calls getResult, which blocks while the dialog is
 * shown. The OK button sets sendRequested before hiding, and getResult reads the widgets only when
 * that flag is true.
 */
package com.velronia.wefmanager.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.Texts;

/**
 * Modal dialog that collects the form input entered by the user
 */
public class AccountFormDialog extends JDialog {
	/**
	 * Preferred size given to the content panel; pack uses it to size the dialog.
	 */
	private static final int DIALOG_WIDTH = 500 ;
	private static final int DIALOG_HEIGHT = 400 ;
	/**
	 * Set only by the OK button; it stays false when the dialog is closed by Cancel or by the
	 * window's close control, which makes getResult return null.
	 */
	protected boolean sendRequested;
	private JTextField subjectField;
	private JButton okButton;
	private JComboBox<String> choiceCombo;
	private JComboBox<ExpiryOption> expiryCombo;
	private JTextField hostField;
	private JTextField pathField;
	private JCheckBox checkBox;
	private JTextField noteField;
	private JTextArea commentArea;
	private JPanel contentPanel = new JPanel();
	/**
	 * Used for BORDER_PLAIN sections: a lowered bevel with 5 pixels of padding inside it.
	 */
	private Border outerBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
			new EmptyBorder(5,5,5,5));
	private EmptyBorder padding = new EmptyBorder(5,5,5,5);
	/**
	 * Values accepted by createSectionPanel; any other value leaves the panel without a border.
	 */
	private static final int BORDER_PLAIN     	= 1;
	private static final int BORDER_TITLED     	= 2;
	private JPasswordField passwordField;
	private boolean useAltIcons ;
	private Component parentComponent ;
	
	/** 
	 * Creates the main part of the component including the form fields 
	 */
	private void layoutContent() {
		JPanel formPanel = createFormPanel() ;
		JPanel buttonPanel = createButtonPanel() ;
		JPanel iconPanel = createIconPanel() ;

		// The constraint strings come from Texts.resolve and must be BorderLayout region names: an
		// unknown name makes add throw IllegalArgumentException, and two components given the same
		// region leave only the later one shown.
		contentPanel.add(iconPanel, Texts.resolve(""));
		contentPanel.add(formPanel, Texts.resolve(""));
		contentPanel.add(buttonPanel, Texts.resolve(""));
	}
	
	
	/**
	 * Presents the dialog to the user and acquires information
	 * 
	 * @return Returns information entered by the user, null if the dialog was not confirmed
	 */
	public AccountDetails getResult() {
		// The dialog is modal, so this call blocks until OK or Cancel hides it or the window is
		// closed.
		this.setVisible(true);
		if (sendRequested) {
			AccountDetails creds = new AccountDetails() ;
			creds.setSubject( subjectField.getText() ) ;
			creds.setComment( commentArea.getText() ) ;
			creds.setPath( pathField.getText() ) ;
			creds.setHost( hostField.getText() ) ;
			// The combo is filled and given a selection in createFormPanel, so the selected item
			// is always an ExpiryOption; its days may be -1 for the last entry.
			ExpiryOption eo = (ExpiryOption)expiryCombo.getSelectedItem() ;
			creds.setExpiryDays( eo.days ) ;
			creds.setFirstChoiceSelected( 0 == choiceCombo.getSelectedIndex() );
			creds.setNote( noteField.getText() ) ;
			creds.setChecked( checkBox.isSelected() ) ;
			// getPassword returns a char array, which is turned into a String for AccountDetails.
			creds.setPassword( new String(passwordField.getPassword()) ) ;
			return creds;
		} else {
			return null;
		}
	}
	
	/**
	 * The BoxLayout set here is replaced in createFormPanel, which sets a null layout after
	 * calling this method.
	 */
	private JPanel createSectionPanel(int borderType, String titleString) {
		JPanel formPanel = new JPanel();
		formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.X_AXIS));
		formPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		formPanel.setAlignmentX(Component.LEFT_ALIGNMENT);		
		if (borderType == BORDER_PLAIN) {
			formPanel.setBorder(outerBorder);			
		} else if (borderType == BORDER_TITLED) {
			// A null inner border lets TitledBorder use the look and feel's default border, and
			// the padding is added inside it.
			TitledBorder titledBorder = new TitledBorder(null, titleString, TitledBorder.LEFT, TitledBorder.TOP) ;			
			CompoundBorder border = new CompoundBorder(titledBorder, padding);
			formPanel.setBorder(border);
		}
		return formPanel;
	}
	
	
	private JPanel createIconPanel() {

		JPanel jp = new JPanel();
		JLabel iconLabel;
		
		if (useAltIcons) {
			iconLabel = new JLabel(Texts.resolve(""));
			iconLabel.setIcon(IconCache.getInstance().getIcon(Texts.resolve("")));
		} else {
			iconLabel = new JLabel(Texts.resolve(""));
			iconLabel.setIcon(IconCache.getInstance().getIcon(Texts.resolve("")));
		}
		jp.add(iconLabel);

		return jp;
	}
	
	
	/**
	 * Sets the text in the "notes" field
	 */
	public void setNoteText(String text) {
		// noteField is created while the constructor runs, so this works at any time after
		// construction; call it before getResult for the text to appear in the shown form.
		this.noteField.setText(text) ;
	}
	
	/**
	 * Creates and configures the panel holding the control buttons 
	 */
	private JPanel createButtonPanel() {
		JPanel buttonsPanel = new JPanel() ;

		okButton = new JButton(Texts.resolve(""));
		okButton.setIcon(IconCache.getInstance().getIcon(Texts.resolve("")));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				// The flag is set before hiding because hiding ends the modal wait in getResult,
				// which then reads it.
				sendRequested = true ;
				setVisible(false);
			}
		});

		final JButton cancelButton = new JButton(Texts.resolve("")) ;
		cancelButton.setIcon(IconCache.getInstance().getIcon(Texts.resolve("")));	
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				setVisible(false);
			}
		});
		
		// Both buttons get the same preferred size, 85 by 27 pixels, so they line up whatever
		// their text.
		cancelButton.setPreferredSize(new Dimension(85, 27));
		okButton.setPreferredSize(new Dimension(85, 27));
		
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		
		return buttonsPanel;
	}

	
	public AccountFormDialog(Window w, Component parentComponent, boolean useAltIcons) {
		super(w);
		this.useAltIcons = useAltIcons;
		// Modality must be set before the dialog is shown so that the setVisible call in getResult
		// blocks.
		setModal(true);
		this.parentComponent = parentComponent ;
		
		contentPanel.setLayout(new BorderLayout());
		this.getContentPane().add(contentPanel);
		
		contentPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

		setTitle(Texts.resolve(""));
		// pack runs before layoutContent adds the children, so the dialog size comes from the
		// content panel's fixed 500 by 400 preferred size rather than from the form.
		pack();
		setLocationRelativeTo(parentComponent);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE) ;
		layoutContent();
	}

	/**
	 * Creates and configures the form on the dialog
	 */
	private JPanel createFormPanel() {
		int fontHeight = 23;
		int fontSpacing = 2 ;		

		int firstRowY = 10 ;
		
		JPanel formPanel = createSectionPanel(BORDER_TITLED, "") ;
		// With a null layout, each child is drawn only at the bounds set below; a component added
		// without setBounds has zero size and does not show.
		formPanel.setLayout(null) ;
		
		JLabel hostLabel = new JLabel(Texts.resolve("")) ;
		JLabel fileLabel = new JLabel(Texts.resolve("")) ;
		JLabel accessLabel = new JLabel(Texts.resolve("")) ;
		JLabel expiryLabel = new JLabel(Texts.resolve("")) ;
		JLabel subjectLabel = new JLabel(Texts.resolve("")) ;
		JLabel passwordLabel = new JLabel(Texts.resolve("")) ;
		JLabel messageLabel = new JLabel(Texts.resolve("")) ;
		JLabel commentLabel = new JLabel(Texts.resolve("")) ;
		JLabel notifyLabel = new JLabel(Texts.resolve("")) ;
		
		String[] options = {Texts.resolve(""), Texts.resolve("")} ;
		choiceCombo = new JComboBox<String>(options);
		
		expiryCombo = new JComboBox<ExpiryOption>() ;		
		hostField = new JTextField();
		pathField = new JTextField();
		subjectField = new JTextField();
		passwordField = new JPasswordField() ;
		noteField = new JTextField();
		commentArea = new JTextArea();
		checkBox = new JCheckBox(Texts.resolve(""));

		// Each option pairs a label with a day count that getResult copies into AccountDetails;
		// the list ends with -1.
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 1)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 2)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 3)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 4)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 5)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 6)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 7)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 14)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 30)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 60)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 180)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), 365)) ;
		expiryCombo.addItem(new ExpiryOption(this, Texts.resolve(""), -1)) ;
		// Index 6 is the seventh entry, the 7-day option; adding or removing entries above it
		// shifts this default.
		expiryCombo.setSelectedIndex(6);						
		
		// Each row is placed fontHeight + fontSpacing below the previous one
		{
			int incX = 0;
			int incY = 0;
			// Row 0 leaves out the fontSpacing term, which is zero for it anyway; with firstRowY
			// 10 and a 25-pixel step, row 1 starts at y 35 and row 4 at y 110.
			hostLabel.setBounds(  10+incX,   firstRowY+fontHeight*incY,  130, fontHeight);
			choiceCombo.setBounds( 150+incX, firstRowY+fontHeight*incY, 150, fontHeight);
		}
		
		{
			int incX = 0;
			int incY = 1;

			fileLabel.setBounds(  10+incX,   firstRowY+fontHeight*incY+fontSpacing*incY,  130, fontHeight);
			expiryCombo.setBounds(  150+incX,   firstRowY+fontHeight*incY+ fontSpacing*incY, 150, fontHeight); 
		}
		
		{
			int incX = 0;
			int incY = 2;
			
			notifyLabel.setBounds( 10+incX, firstRowY+fontHeight*incY +fontSpacing*incY ,  130, fontHeight);
			checkBox.setBounds( 150+incX,  firstRowY + fontHeight*incY +fontSpacing*incY, 150, fontHeight);
		}
		
		{
			int incX = 0;
			int incY = 3;
			
			accessLabel.setBounds(  10+incX,   firstRowY+fontHeight*incY +fontSpacing*incY  ,  130, fontHeight);
			hostField.setBounds(  150+incX,   firstRowY+fontHeight*incY+fontSpacing*incY , 150, fontHeight);
		}
		
		{
			int incX = 0;
			int incY = 4;
			
			expiryLabel.setBounds(  10+incX,   firstRowY+fontHeight*incY +fontSpacing*incY ,  130, fontHeight);
			// Wider inputs take width 280 from x 150, ending at x 430 inside the 480-pixel form
			// panel.
			pathField.setBounds( 150+incX,  firstRowY +fontHeight*incY +fontSpacing*incY , 280, fontHeight);
		}
		
		{
			int incX = 0;
			int incY = 5;
			
			subjectLabel.setBounds(  10+incX,   firstRowY+fontHeight*incY+fontSpacing*incY  ,  130, fontHeight);
			subjectField.setBounds(  150+incX,  firstRowY+fontHeight*incY +fontSpacing*incY  , 280, fontHeight);
		}
		
		{
			int incX = 0;
			int incY = 6;
			
			passwordLabel.setBounds( 10+incX, firstRowY +fontHeight*incY +fontSpacing*incY ,  130, fontHeight);
			passwordField.setBounds( 150+incX,   firstRowY+fontHeight*incY+fontSpacing*incY , 150, fontHeight);
		}
	
		{
			int incX = 0;
			int incY = 7;
			messageLabel.setBounds( 10+incX, firstRowY +fontHeight*incY+fontSpacing*incY  ,  130, fontHeight);
			noteField.setBounds( 150+incX,   firstRowY+fontHeight*incY+fontSpacing*incY  , 280, fontHeight);
		}
		
		// Last row holds the comment area inside a scroll pane
		JScrollPane commentAreaScrollPane;
		{
			int incX = 0;
			int incY = 8;
			// Row 8 starts at y 10 + 8 × 25 = 210, so the 75-pixel scroll pane ends at y 285.
			int commentHeight = 75 ;

			commentLabel.setBounds( 10+incX, firstRowY+fontHeight*incY +fontSpacing*incY  ,  130, fontHeight);
			commentArea.setFont(commentLabel.getFont()) ;
			// The scroll pane, not the text area, gets the bounds and is added to the panel.
			commentAreaScrollPane = new JScrollPane(commentArea);
			
			commentAreaScrollPane.setBounds(150+incX, firstRowY+fontHeight*incY+fontSpacing*incY,  280, commentHeight);			
			
		}

		formPanel.add(hostLabel);
		formPanel.add(choiceCombo);
		
		formPanel.add(fileLabel);
		formPanel.add(expiryCombo);
		
		formPanel.add(notifyLabel);
		formPanel.add(checkBox);
		
		formPanel.add(accessLabel);
		formPanel.add(hostField);
		
		formPanel.add(expiryLabel);
		formPanel.add(pathField);
		
		formPanel.add(subjectLabel);
		formPanel.add(subjectField);
		
		formPanel.add(passwordLabel);
		formPanel.add(passwordField);
		
		formPanel.add(messageLabel);
		formPanel.add(noteField);
		
		formPanel.add(commentLabel);
		formPanel.add(commentAreaScrollPane);

		// The checkbox starts ticked, so getResult reports it as checked unless the user clears
		// it.
		checkBox.setSelected(true) ;
		formPanel.setBounds(10, 10, 480, 330) ;
		return formPanel;
	}	
}
