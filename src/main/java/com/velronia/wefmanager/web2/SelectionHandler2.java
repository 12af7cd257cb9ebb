/*
 * Answers one request. First it defers to the base action, then it either renders a fixed view at
 * once or builds a selection from the status manager's statuses. Messages from successful statuses
 * are gathered into a list and a joined string. Each error status goes to verifyEntry, which sends
 * mail and may clear the statuses. Most paths end in forwardToView, which reads a template from a
 * file and renders it. State is shared through the session, request attributes and the
 * StatusManager singleton.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.build.StatusCode;
import com.velronia.sradef.build.StatusHolder;
import com.velronia.sradef.build.StatusManager;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.MailSender;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the selection page based on the statuses kept by the status manager.
 */
public class SelectionHandler2 extends ActionBase {

	private void loadSelection (  ) {

		if ( request.getSession().getAttribute("") != null ) {
			forwardToView();
			return;
		}
		List aList = null;
		// A null or empty status list renders the view without setting any selection attributes.
		if ( (aList = StatusManager.instance().getStatuses()) == null || aList.size() == 0 ) {
			forwardToView();
			return;
		}
		List selectionList = new ArrayList( aList.size() );
		StringBuffer selectedDevices = new StringBuffer();
		int i;
		boolean inError = false;
		// Only SUCCESS and ERROR codes are acted on; any other code is skipped. For [SUCCESS a,
		// ERROR b, SUCCESS c] the list becomes [a, c], but inError is set.
		for ( i = 0; i < aList.size(); i++ ) {

			if (((StatusHolder)aList.get(i)).getCode() == StatusCode.SUCCESS ) {
				selectionList.add( ((StatusHolder)aList.get(i)).getMessage() );
				selectedDevices.append( ((StatusHolder)aList.get(i)).getMessage() ).append(unnamed.A.F(""));
			}
			else if ( ((StatusHolder)aList.get(i)).getCode() == StatusCode.ERROR ) {
				verifyEntry( ((StatusHolder)aList.get(i)).getMessage() );
				inError = true;
			}
		}

		// A single error status means no attributes are set, not even for the successful entries.
		if ( inError ) {
			forwardToView();
			return;
		}

		// No errors at this point. Adding all successful entries to the selection list.
		request.setAttribute(unnamed.A.F(""), selectionList);

		String showSelection = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
		// When the property doesn't match, control forwards elsewhere, so the joined string and
		// the session attribute are never set.
		if ( !showSelection.equalsIgnoreCase(unnamed.A.F("")) ) {
			forward( unnamed.A.F("") );
			return;
		}

		request.setAttribute(unnamed.A.F(""), selectedDevices.toString());
		request.getSession().setAttribute( "", unnamed.A.F("") );
		forwardToView();
	}



	private void forwardToView() {

		String showAll = request.getParameter(unnamed.A.F(""));
		// When this parameter matches, all statuses are dropped before the page renders.
		if ( showAll != null && showAll.equalsIgnoreCase(unnamed.A.F("")) )
			StatusManager.instance().clear();

		String dest = unnamed.A.F("");
        String content = FileUtils2.readText( dest );
        dispatcher.render(content, request, response);
	}


	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.web2.ActionBase#process()
	 */
	@Override
	public boolean process() {
		super.process();
		String forceUpdate = request.getParameter( unnamed.A.F("") );

		boolean tryAgain = request.getSession().getAttribute(unnamed.A.F("")) != null;
		// This session check runs before the force-update parameter is read, so it takes
		// precedence over it.
		if ( tryAgain ) {
			forwardToView();
			return true;
		}

		if ( forceUpdate != null && forceUpdate.equalsIgnoreCase( unnamed.A.F("") ) == true ) {
			request.getSession().setAttribute( unnamed.A.F(""), unnamed.A.F("") );
			forwardToView();
			return true;
		}

		loadSelection();
		return true;
	}





	/**
	 * Extracts the identifier from the given status message and passes both to the mail sender.
	 * Clears the statuses if the sender returns 1 or 2, logs an error otherwise.
	 *
	 * @param anIP the status message
	 */
	private void verifyEntry( String anIP ) {

		// First extract the name correctly.

		String identifier = RegexUtil.firstMatch(anIP, unnamed.A.F(""));
		// If the pattern finds no match, a fixed default identifier is used.
		if ( identifier == null )
			identifier = unnamed.A.F("");
		if ( identifier.startsWith(unnamed.A.F("")))
			identifier = identifier.substring(unnamed.A.F("").length());
		if ( identifier.endsWith("") )
			identifier = identifier.substring(0, identifier.length()-2);

		int state = new MailSender().sendMail( SettingsStore.instance().getValue(""), identifier, anIP);
		// Only return values 1 and 2 clear the statuses; any other value logs an error and leaves
		// them in place.
		if ( state != 2 && state != 1 ) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			return;
		}
		StatusManager.instance().clear();
	}
}
