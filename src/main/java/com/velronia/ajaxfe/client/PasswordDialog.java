/*
 * A modal dialog for one LinkSettings that shows a table of its entries, a list of timeouts built
 * from the same entries, and a password box when the settings are enabled. The constructor stores
 * its arguments, then buildUi builds the panels and calls buildGrid, which fills both the table
 * and the timeout list in one pass. OK runs submit, which may check the password through the async
 * service. On success it passes the label, timeout and password to the MessageSink and hides the
 * dialog. Other outcomes go to MessageSink.sendMessage and leave the dialog open.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class PasswordDialog extends DialogBox {
	

	   /**
	    * Root panel, created in buildUi and set as the dialog's widget by the constructor.
	    */
	   private DockPanel dockPanel; 
	   private MessageSink callbackHandler;
	   private LinkSettings settings;
	   /**
	    * Created only when settings.isEnabled(); otherwise it stays null, which submit and
	    * focusInput check for.
	    */
	   private PasswordTextBox  passwordBox;
	   private ListBox timeoutList;
	   private ClickableTable table;
	   /**
	    * Column positions used for every row by buildGrid: the count goes in 0, the entry name in
	    * 1, the path in 2.
	    */
	   private   int valueColumn = 1;
	   private   int descColumn = 2;
	   private   int nameColumn = 0 ; 
	   
	   private String accountName;
	   private String targetName;
	   
	   private FileManagerServiceAsync service;
	   

	
	   /**
	    * Called both directly from submit and from the async callback. Cancel never reaches it, so
	    * cancelling sends nothing.
	    */
	   private void showResult (int timeOut, String password) {
		   callbackHandler.sendMessageWithCode (this.settings.getLabel(), timeOut, password);
		   
		   this.hide();
	   }
	

	private void submit() {

		// When a password box exists and is blank, this reports through sendMessage and stops
		// before any server call.
		if (this.passwordBox!=null && this.passwordBox.getText().isEmpty()) {
			this.callbackHandler.sendMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		int timeOutInMin ;
		// Index 0 always maps to Integer.MAX_VALUE whatever its entry's count. Any item whose text
		// does not parse as an int also maps to Integer.MAX_VALUE. For example, picking an item
		// shown as "10" gives 10.
		if (timeoutList.getSelectedIndex()==0) { // first entry means no timeout
		   timeOutInMin = Integer.MAX_VALUE;
		} else
			try {
				timeOutInMin = Integer.parseInt(timeoutList.getValue(timeoutList.getSelectedIndex()));
			} catch (Exception ex) {
				timeOutInMin = Integer.MAX_VALUE;
			}
			// The anonymous AsyncCallback below can only capture effectively final locals, and
			// timeOutInMin is assigned on several paths.
			final int timeoutValue = timeOutInMin;    // Use copy of variable in the method

		// Enabled settings wait for the server's answer before closing. Disabled settings skip the
		// call and close at once.
		if (settings.isEnabled()) {
			service.fileExists(accountName, targetName,settings.getLabel(), this.passwordBox.getText(), 
				      new AsyncCallback<Boolean>() {

					// The password is read from the box again when the answer arrives, so edits
					// made while waiting are what get passed on. A false result keeps the dialog
					// open.
					public void onSuccess(Boolean result) {
						if (result.booleanValue())
							showResult(timeoutValue, PasswordDialog.this.passwordBox.getText());
						else
							PasswordDialog.this.callbackHandler.sendMessage(StringDecoder.decode(""), StringDecoder.decode(""));
						
					}
					
					// The server's error message is forwarded and the dialog stays open.
					public void onFailure(Throwable caught) {
						PasswordDialog.this.callbackHandler.sendMessage(StringDecoder.decode(""), 
								caught.getMessage());
					}
					
			   });
		} else 
			showResult(timeoutValue,StringDecoder.decode(""));

	}

	
	public void focusInput() {
		if (this.passwordBox!=null)
		   this.passwordBox.setFocus(true);
	}
	
	/**
	 * Places the header north, the scrollable grid in the center, and the buttons plus the timeout
	 * list south.
	 */
	private void buildUi() {
		
		dockPanel = new DockPanel ();
		dockPanel.setStyleName(StringDecoder.decode("")); 
		
		HTML label1 = new HTML (StringDecoder.decode("")+settings.getLevel());
		label1.setStyleName(StringDecoder.decode(""));

		
		Button cancel =new Button (StringDecoder.decode(""));
		final Button cancelButton = cancel;
		cancelButton.setStyleName(StringDecoder.decode(""));
		cancelButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// Only hides the dialog; nothing is sent to the MessageSink.
				PasswordDialog.this.hide();
				
			}
		});
		
		Button ok =new Button ("");
		final Button okButton= ok;
		ok.setStyleName(StringDecoder.decode(""));
		ok.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				PasswordDialog.this.submit();
				
			}
		});
		
		VerticalPanel vPanel = new VerticalPanel ();
		vPanel.setStyleName(StringDecoder.decode(""));
		vPanel.add(label1);
		if (settings.isEnabled()) {
		    HorizontalPanel hPanel = new HorizontalPanel ();
		    hPanel.setStyleName(StringDecoder.decode(""));
		    hPanel.add(new HTML (StringDecoder.decode("")));
		    this.passwordBox = new PasswordTextBox();
		    hPanel.add(this.passwordBox);
		    vPanel.add(hPanel);
		}
		// Must exist before buildGrid is called below, since buildGrid adds one item per entry to
		// it.
		this.timeoutList = new ListBox ();
		this.timeoutList.setStyleName(StringDecoder.decode(""));
		
		HorizontalPanel bottomPanel = new HorizontalPanel ();
		bottomPanel.setStyleName(StringDecoder.decode(""));
		bottomPanel.add(cancelButton);
		bottomPanel.add(okButton);
		bottomPanel.add(this.timeoutList);
		
		cancelButton.setTitle(StringDecoder.decode(""));
		Widget grid = buildGrid();
	
		ScrollPanel sPanel = new ScrollPanel ();
		sPanel.setStyleName(StringDecoder.decode(""));
		sPanel.add(grid);
		
		dockPanel.add(vPanel, DockPanel.NORTH);
		dockPanel.add(sPanel, DockPanel.CENTER);
		dockPanel.add(bottomPanel,  DockPanel.SOUTH);
		

	}
	
	
	
	public PasswordDialog (LinkSettings settings, MessageSink callbackHandler, FileManagerServiceAsync service, String accountName, 
			String targetName) {
		// DialogBox(autoHide, modal): the dialog does not close on outside clicks and blocks other
		// input.
		super (false, true);

		this.callbackHandler= callbackHandler;
		this.settings = settings;
		this.accountName = accountName;
		this.targetName = targetName;
		this.service = service;
		this.setText  (StringDecoder.decode("")+settings.getLabel());
		// Must run before setWidget because it creates dockPanel.
		buildUi();
		setWidget(dockPanel);
	}
	
	
	/**
	 * Row 0 holds the header and entry s goes in row s+1. Column widths are set on the row-0
	 * cells.
	 */
	private Widget buildGrid() {
		table = new ClickableTable ();

		table.getCellFormatter().setWidth(0, nameColumn,StringDecoder.decode(""));
		table.getCellFormatter().setWidth(0, valueColumn,StringDecoder.decode(""));
		table.getCellFormatter().setWidth(0, descColumn,StringDecoder.decode(""));
	
		// Header
		Label  category = new Label (StringDecoder.decode(""));
		category.setStyleName(StringDecoder.decode(""));
		
		Label  value = new Label ("");
		value.setStyleName(StringDecoder.decode(""));
		
		Label  details = new Label (StringDecoder.decode(""));
		details.setStyleName(StringDecoder.decode(""));
		
		table.setWidget(0, nameColumn,category);
		table.setWidget(0, valueColumn, value );
		table.setWidget(0, descColumn,details);

		//append the heading row (i.e., +1). Also use row zero for heading in all
		// subsequent calls below. That is, call setWidget(index, columnX, someWidget);
		table.setCellPadding(0);
		table.setStyleName(StringDecoder.decode(""));
		table.setHeight(StringDecoder.decode(""));
		
		// Reads getEntries()[s] for every s below getLevel(), so the array must hold at least
		// getLevel() entries. With a level of 3, rows 1 to 3 are filled and the list gets 3 items
		// in the same order.
		for (int s=0; s<settings.getLevel(); s++) {
	     UploadInfo info = settings.getEntries()[s];
		
		 String name;
		 if (info.getCount()==Integer.MAX_VALUE) {
			  name = StringDecoder.decode("");
		 } else {
			 name = info.getCount()+"";
		 }
	     
		 // The item text also serves as its value, which submit parses back into minutes.
		 timeoutList.addItem(name);
		 table.setWidget(s+1, nameColumn, new Label (name));
	     table.setWidget(s+1, valueColumn, new Label ( info.getName()) );
	     table.setWidget(s+1, descColumn, new Label ( info.getPath()) );
		}
		
		

		// pad the table with empty rows up to 16 entries
		for (int s=settings.getLevel(); s < 16; s++) {		
			// With a level of 3, rows 4 to 16 are padded, giving 17 rows including the header. At
			// a level of 16 or more this loop adds nothing.
			table.setWidget(s+1, nameColumn,  new HTML(StringDecoder.decode("")));
			table.setWidget(s+1, valueColumn,   new HTML( StringDecoder.decode("") ));
			table.setWidget(s+1, descColumn,  new HTML(StringDecoder.decode("")));			
		}
		
		return table;
	}
}
