/*
 * Reads the last lines of the log file named by a request parameter into a list and forwards that
 * list to a view.
 */
package com.velronia.wefmanager.pages;

import com.velronia.wefmanager.web2.ActionBase;
import com.velronia.util.FileUtils2;
import com.velronia.util.TailReader;

import java.util.ArrayList;

public class LogTailPage extends ActionBase {
	@Override
	public boolean process() {
		super.process();
		setResult(unnamed.A.F(""));
		setTable(new String[][] { 
			{ "", unnamed.A.F("") }, 
			{ unnamed.A.F(""), unnamed.A.F("") }, 
		});
		
		String logFile = request.getParameter(unnamed.A.F(""));
		// The line count stays 100 unless the parameter passes the numeric check, so "250" gives
		// 250 and "abc" keeps 100.
		int maxLines = 100;
		if (FileUtils2.isNumeric(request.getParameter(unnamed.A.F("")))) {
			maxLines = Integer.parseInt(request.getParameter(unnamed.A.F("")));
		}
		
		TailReader reader = new TailReader(unnamed.A.F(""));
		
		ArrayList lines = new ArrayList(200);
		reader.readLastLines(maxLines, logFile, true, lines);
		
		request.setAttribute(unnamed.A.F(""), lines);
		forward(unnamed.A.F(""));
		return true;
	}
}
