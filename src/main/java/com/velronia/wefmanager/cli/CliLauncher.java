/*
 * Command-line entry point that connects a CliClient, sets its current folder, creates a folder
 * and uploads a file, printing a message after each step that reports status 0.
 */
package com.velronia.wefmanager.cli;

import com.velronia.util.ByteArrays;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class CliLauncher {
	
	public static void main(String[] args) {

		String server = StringDecoder.decode(""); //$NON-NLS-1$
		String user = StringDecoder.decode(""); //$NON-NLS-1$
		String pass = StringDecoder.decode(""); //$NON-NLS-1$
		String folderToCreate = StringDecoder.decode(""); //$NON-NLS-1$
		byte[] b = ByteArrays.generate(456);
		System.out.println(b.toString());
		CliClient sc = new CliClient();
		int status = sc.connect(server, user, pass, new ArrayList());
		// Any nonzero connect status ends the run before folder or upload work starts.
		if (status != 0) {
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		} else if (folderToCreate.contains(folderToCreate) == false) {
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		sc.setCurrentFolder(folderToCreate);
		
		status = sc.createFolder(StringDecoder.decode(""), StringDecoder.decode(""), false); //$NON-NLS-1$ //$NON-NLS-2$
		if (status == 0) { 
			System.out.println(StringDecoder.decode(""));			 //$NON-NLS-1$
		}
		
		// Runs even when folder creation failed; only the printed message depends on status.
		status = sc.uploadFile("", StringDecoder.decode(""), true); //$NON-NLS-1$
		if (status == 0) {
			System.out.println(StringDecoder.decode(""));			 //$NON-NLS-1$
		}
	}
}
