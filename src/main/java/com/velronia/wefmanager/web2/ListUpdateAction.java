package com.velronia.wefmanager.web2;

import com.velronia.mail.attach.AddressUtils;
import com.velronia.wefmanager.branding.DisplayOptions;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.util.List;

import unnamed.StringDecoder;

public class ListUpdateAction extends ActionBase {

	@Override
	public boolean process() {

		String action = request.getParameter(StringDecoder.decode(""));
		String itemId = request.getParameter(StringDecoder.decode(""));

		setResult(StringDecoder.decode(""));
		setTable(new String[][] { { "", StringDecoder.decode("") }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		/*
		 * If the id is missing, show the default error
		 */
		if (itemId == null) {
			sendDefaultError();
			return true;
		}

		super.process();

		if (action != null && action.equals(StringDecoder.decode(""))) { // If user wants to add or update an entry
			addOrUpdateEntry(itemId);

		} else if (action != null && action.equals(StringDecoder.decode(""))) { // If user wants to remove an entry
			removeEntry(itemId);

		} else {
			showList(itemId);
		}
		return true;
	}

	private void removeEntry(String itemId) {

		TrackedItem item = ItemRegistry.getRegistry().findItem(itemId, request);
		if (item == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showList(itemId);
			return;
		}

		String title = request.getParameter(StringDecoder.decode(""));
		List options = item.getChildren();
		int position = 0;
		for (int i = 0; i < options.size(); i++) {
			if (((DisplayOptions) options.get(position)).getTitle().equalsIgnoreCase(title)) {
				options.remove(position);
				break;
			}
			position++;
		}

		ItemRegistry.getRegistry().save();
		showList(itemId);
	}

	private void addOrUpdateEntry(String itemId) {

		/*
		 * Make sure the id corresponds to a valid item. If not, report an error and show the list again
		 */
		TrackedItem item = ItemRegistry.getRegistry().findItem(itemId, request);
		if (item == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showList(itemId);
			return;
		}

		/*
		 * Visible and enabled attributes are both optional, and default to false if the parameter is not present.
		 */
		String emailAddress = request.getParameter(StringDecoder.decode(""));
		boolean visible = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean enabled = request.getParameter(StringDecoder.decode("")) == null ? false : true;

		if (emailAddress == null)
			emailAddress = "";

		/*
		 * Now validate the address
		 */
		if (!AddressUtils.isValidAddress(emailAddress)) {
			request.setAttribute(StringDecoder.decode(""), emailAddress + StringDecoder.decode(""));
			showList(itemId);
			return;
		}

		boolean found = false;
		List options = item.getChildren();
		for (int i = 0, position = 0; i < options.size(); position = ++i) {
			if (((DisplayOptions) options.get(position)).getTitle().equalsIgnoreCase(emailAddress)) {
				found = true;
				((DisplayOptions) options.get(position)).setEnabled(enabled);
				((DisplayOptions) options.get(position)).setVisible(visible);
				break;
			}
		}

		/*
		 * Add the new entry, as it is not found.
		 */
		if (!found) {
			DisplayOptions option = new DisplayOptions();
			option.setTitle(emailAddress.toLowerCase());
			option.setEnabled(enabled);
			option.setVisible(visible);
			item.getChildren().add(option);
		}

		/*
		 * Save the changes
		 */
		ItemRegistry.getRegistry().save();

		/*
		 * Now show the list again
		 */
		showList(itemId);
	}

	private void showList(String itemId) {
		/*
		 * Get the item detail from registry
		 */
		TrackedItem item = ItemRegistry.getRegistry().findItem(itemId, request);

		/*
		 * Pass the list to the jsp page
		 */
		if (item == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), item.getChildren());
		}

		forward(StringDecoder.decode(""));
	}
}
