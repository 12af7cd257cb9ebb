package com.velronia.wefmanager.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The login dialog of the desktop client: asks for the server URL, the user and the password, and has the
 * {@link RowOrderProvider} check them with the server until they are accepted or the user gives up.
 */
public class Authenticator2
{
	private final Frame owner;
	private final RowOrderProvider checker;

	public Authenticator2(Frame owner, RowOrderProvider checker)
	{
		this.owner = owner;
		this.checker = checker;
	}

	/**
	 * Fills the settings from the dialog. Returns false when the user cancels.
	 */
	public boolean login(ServerConfig settings)
	{
		JTextField urlField = new JTextField(settings.getUrl(false), 30);
		// A null user id shows as an empty field.
		JTextField userField = new JTextField(settings.getUserId() == null ? "" : settings.getUserId(), 20);
		// Starts empty. The same panel is shown on every retry, so what was typed stays after a
		// failed attempt.
		JPasswordField passwordField = new JPasswordField(20);
		JCheckBox rememberBox = new JCheckBox("", settings.isLoggedIn());

		JPanel labels = new JPanel(new GridLayout(0, 1));
		JPanel fields = new JPanel(new GridLayout(0, 1));
		labels.add(new JLabel("URL"));
		fields.add(urlField);
		labels.add(new JLabel("User"));
		fields.add(userField);
		labels.add(new JLabel("Password"));
		fields.add(passwordField);
		labels.add(new JLabel(""));
		fields.add(rememberBox);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(labels, BorderLayout.WEST);
		panel.add(fields, BorderLayout.CENTER);

		// Repeats until the details are accepted or the user cancels; a bad URL or a rejected
		// login shows the panel again.
		while (true)
		{
			int choice = JOptionPane.showConfirmDialog(owner, panel, "Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (choice != JOptionPane.OK_OPTION)
			{
				return false;
			}
			try
			{
				// The settings are changed before the check, so cancelling after a failed try
				// leaves the last details in them.
				settings.setBaseUrl(new URL(urlField.getText().trim()));
			}
			catch (MalformedURLException e)
			{
				JOptionPane.showMessageDialog(owner, e.getMessage());
				continue;
			}
			settings.setUserId(userField.getText().trim());
			settings.setPassword(new String(passwordField.getPassword()));
			// The check box goes into the logged-in flag, which also gives its initial state.
			settings.setLoggedIn(rememberBox.isSelected());
			// Without a checker any details are accepted; with one, only a positive order counts.
			if (checker == null || checker.getOrder(settings) > 0)
			{
				return true;
			}
			JOptionPane.showMessageDialog(owner, "Login failed: " + settings.getUrl(false));
		}
	}
}
