package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.auth.BaseServlet;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * @Usage 
 * 		Renders a page with a list of templates.
 * 
 * @Purpose
 * 		This class lists all templates whose names start with a given prefix,
 * 		optionally filtered by a key. It supports pagination.
 * 		 
 * @See
 * 		showListing()
 * 		writePageLinks()
 *
 */
public class PagedListPage extends BaseServlet {

	/* Number of templates to show per page. */
	protected static final int PAGE_SIZE = 9;

	/** @see com.velronia.sradef.auth.BaseServlet#process() */
	@Override
	public boolean process() {

		// If the site has changed, clear the temporary attributes
		if ( SiteManager.getInstance().isSameSite(request, connection) == false) {
			ContentIncluder.clearTempAttributes(request);
		}
		showListing(dispatcher.getArgument());
		return true;
	}

	/**
	 * Shows a paginated list of the templates whose names begin with the specified prefix. The list can be filtered by a
	 * key taken from the request or, if the request has none, from the session.
	 * 
	 * @param prefix
	 *            the template name prefix
	 * 
	 */
	protected void showListing(String prefix) {
		int pageNo = 0;
		StringDecoder.decode("");

		String str = request.getParameter(StringDecoder.decode(""));

		// Parse value of str into Integer
		if (str != null && FileUtils2.isNumeric(str)) {
			pageNo = Integer.parseInt(str);
		}
		

		String key = request.getParameter(StringDecoder.decode(""));
		

		// If key is null then user was not browsing by key. Get it from the session.
		if ( key == null ) 
		{
			key = (String)request.getSession().getAttribute(StringDecoder.decode(""));
			if ( key == null ) key = StringDecoder.decode("");
		}
		
		List<Template> v;
		if (key.equals(StringDecoder.decode("")))
			v = TemplateManager.getInstance().findByPrefix(prefix);
		else
			v = TemplateManager.getInstance().findByKey(prefix, key);

		
		// Update session with the key value
		request.getSession().setAttribute(StringDecoder.decode(""), key);

		
		// Find the index of the last page (pages count from 0) using page size
		// and total number of templates
		int totalPages = (v.size() - 1) / PagedListPage.PAGE_SIZE;
		if (pageNo > totalPages)
			pageNo = totalPages;


		List<Template> showThese = new ArrayList<Template>(PagedListPage.PAGE_SIZE);
		int start = pageNo * PagedListPage.PAGE_SIZE;
		
		// Populate showThese with the templates that we want to show.
		for ( int x = 0; x < PAGE_SIZE && start < v.size(); x++ ) 
		{
			Template template = v.get(start);
			
			// Log each template shown.
			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("")+template.getTemplateName());
			
			start++;
			showThese.add(template);
		}

		if (key == null)
			key = "";
		
		request.setAttribute(StringDecoder.decode(""), TemplateManager.getInstance().buildKeyList(key));		
		request.setAttribute(StringDecoder.decode(""), dispatcher.getActionName());		
		request.setAttribute("", showThese);
		
		// Clear the status of the previous operation
		this.resetStatus();
		

		// Write page links so that pagination works.
		writePageLinks(pageNo, totalPages, v.size());

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		forward(StringDecoder.decode(""));
		
	}

	/**
	 * This method will include the code responsible to show paged data. This is the code responsible for showing pages
	 * such as 1, 2, 3, 4, 5...
	 * 
	 */
	protected void writePageLinks(int currentPage, int totalPages, int noOfEntries) {

		if (totalPages == 0) {
			request.setAttribute(StringDecoder.decode(""), "");
			return;
		}

		// baseUrl has the base page creating the canvas of the page
		String baseUrl = StringDecoder.decode("") + AppConfig.getInstance().getContextPath() + StringDecoder.decode("") + dispatcher.getActionName();
		String firstPage = baseUrl + StringDecoder.decode("");
		String lastPage = baseUrl + StringDecoder.decode("") + totalPages + StringDecoder.decode("");
		String nextPage = currentPage == totalPages ? StringDecoder.decode("") : baseUrl + StringDecoder.decode("")
				+ (currentPage + 1) + StringDecoder.decode("");
		String previousPage = currentPage == 0 ? StringDecoder.decode("") : baseUrl + StringDecoder.decode("")
				+ (currentPage - 1) + StringDecoder.decode("");

		// Calculate the first number to show as the page link
		int startPage;
		if (currentPage <= 5)
			startPage = 0;
		else
			startPage = currentPage - 5;

		StringBuffer sb = new StringBuffer(4096);
		sb.append(firstPage).append(StringDecoder.decode("")).append(previousPage);

		for (int page = startPage; page < startPage + 10; page++) {
			sb.append(StringDecoder.decode(""));

			// Pages past the last one are shown without a link
			if (page > totalPages)
				sb.append(page + 1);
			else {
				sb.append(baseUrl).append(StringDecoder.decode("")).append(page).append(StringDecoder.decode(""))
						.append(page + 1).append(StringDecoder.decode(""));
			}
		}

		sb.append(StringDecoder.decode("")).append(nextPage).append(StringDecoder.decode("")).append(lastPage);
		request.setAttribute(StringDecoder.decode(""), sb.toString());
	}

	/**
	 * Reset the status message from the previous write operation.
	 */
	protected void resetStatus() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}



}
