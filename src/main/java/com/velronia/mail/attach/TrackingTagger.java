package com.velronia.mail.attach;

import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible for generating the tag for the mail messages sent. This class will 
 * also extract the values from a tag and pass them to the registered checkers.
 * 
 */
public class TrackingTagger {

	private List<ContentChecker> tests = new ArrayList<ContentChecker>(10);
	private final static String SEPARATOR = "_";

	/**
	 * @return the hostSuffix
	 */
	public String getHostSuffix() {
		return hostSuffix;
	}

	/**
	 * @return the singleton
	 */
	public static TrackingTagger getInstance() {

		if(singleton == null){
			singleton = new TrackingTagger();
		}

		return singleton;
	}

	public boolean matchAny(List<String> logTags, byte[] messageSource, String path ) {

		if(logTags == null || logTags.size() == 0){
			return false;
		}

		EmailMessage message = new EmailMessage(messageSource);
		String header = message.getHeaderText();
		
		String messageSubject = EmailMessage.getHeaderValue(header, "Subject");
		boolean testResult = false;
		boolean record     = false;

		for(int loop = 0; loop < logTags.size(); loop ++){
			record = routeTag(logTags.get(loop), messageSource, path, messageSubject );
			if(record){
				testResult = true;
			}
		}

		return testResult;

	}


	/**
	 * @param hostSuffix the hostSuffix to set
	 */
	public void setHostSuffix(String hostSuffix) {
		this.hostSuffix = hostSuffix;
	}

	private String hostSuffix;

	private TrackingTagger () {

	}

	private static TrackingTagger singleton = null;

	/**
	 * Creates a tag for the input campaign and recipient
	 *
	 * @param   campaign  campaign name without dash character
	 * @param   recipient  email address of the recipient
	 * @param   sender      sender of the campaign or mail message
	 * @return a tag for the input campaign, recipient and sender
	 */
	public String buildTag(String campaign, String recipient, String sender ){
		
		if(campaign.indexOf('-') >= 0 || campaign.indexOf('@') >= 0){
			String details = StringDecoder.decode("");
			PerfLog.log2(PerfLog.ERROR, this, details, new Throwable());
		}
		
		if(recipient == null || recipient.trim().length() == 0){
			return recipient;
		}

        recipient = rewriteDomain(recipient);

        if(sender == null){
			sender = "";
		}
		sender = sender.replace('@','`' );  // Replace any @ in the tag if the user has provided one

		String tag = TAG_PREFIX + campaign + SEPARATOR + sender + "-" + recipient;

		return tag;
	}

	private static final String TAG_PREFIX = "smTrack=";

        /**
         * Replaces the domain of the recipient with the host suffix, if one is set.
         *
         * @param recipient an email address
         * @return the rewritten address, or the input when no change applies
         */
        public String rewriteDomain(String recipient) {

        	try {
        	
        	// Add the domain suffix 
        	if(hostSuffix != null && !hostSuffix.isEmpty()){
        		
        		int at = recipient.indexOf('@');
        		
        		if(at == -1){
        			return recipient;
        		}
        		
        		String newTag = recipient.substring(0, at + 1);
        		newTag += hostSuffix;
        		recipient = newTag;
        		
        	}
        	} catch(Throwable exception){
				String details = StringDecoder.decode("") +  exception.getMessage();
				PerfLog.log3(PerfLog.WARN, this, details);
			}
        	
        	return recipient;
        	
        }

	public boolean routeTag (String logTag, byte[] messageSource, String path, String messageSubject ){

		if((logTag == null) || 
		( !logTag.toLowerCase().startsWith( TAG_PREFIX.toLowerCase() ) ) ){
			return false;
		}

		int dash = logTag.indexOf('-', logTag.indexOf(SEPARATOR));
		int underscore = logTag.indexOf(SEPARATOR);
		if(dash < TAG_PREFIX.length()){
			return false;
		}

		if(underscore < TAG_PREFIX.length()){
			return false;
		}

		String campaign   = logTag.substring(TAG_PREFIX.length(), underscore);
		String recipient  = logTag.substring(dash + 1);

		String sender =  logTag.substring(underscore + 1, dash);
		String messageRefId = sender.replace('`', '@' );  // Restore the original email

		boolean result = false;

		for(int loop = 0; loop < tests.size(); loop ++){
			try {
				boolean record = tests.get(loop).check( campaign,
								recipient,
								path, messageRefId, messageSubject);
				if(record){
					result = true;
				}
			} catch (Exception exception) {
				PerfLog.log3(PerfLog.ERROR, this, exception.getMessage());
			}
		}
		return result;

	}

	public void addTest(ContentChecker test){
		tests.add(test);
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));

	}

}
