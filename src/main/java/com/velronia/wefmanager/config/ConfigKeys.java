/*
 * Collects configuration property names as public string constants, each holding the dotted key
 * text under which a setting is stored. The class holds no values, defaults or logic, so each
 * key's text is defined in one place and callers pass the constant wherever a property name is
 * needed. Renaming a constant only affects the code that refers to it, but changing the quoted
 * text changes which stored property is read.
 */
package com.velronia.wefmanager.config;

/**
 * Names of configuration properties
 */
public class ConfigKeys {
	
	/**
	 * These are compile-time String constants, so their text is copied into every class that uses
	 * them; changing a key's text needs those classes rebuilt as well.
	 */
	public static final String userTutorialVideoUrl = "user.tutorial.video.url";

	/**
	 * The key text goes further than the constant name and ends in .for.mapped.drives, so search
	 * for the quoted text rather than the name when tracing a stored setting.
	 */
	public static final String dummyReadmeFilename = "dummy.readme.filename.for.mapped.drives";
	public static final String enableExpForPwdReset = "enable.exp.for.pwd.reset";
	 
	public static final String deprecateEnhancedBrowser = "deprecate.enhanced.browser";
	 
	public static final String pwdResetExpInMinutes = "pwd.reset.exp.in.minutes";
	public static final String subjectForPwdReset = "subject.for.pwd.reset";
	 
	public static final String userLoginStaleDays = "user.login.stale.days";
	/**
	 * As with the readme key, the stored name adds .and.folders beyond what the constant name
	 * says.
	 */
	public static final String recyclingBinEnabledForNewUsers = "recycling.bin.enabled.for.new.users.and.folders" ;
	
	public static final String newLoginAlertSubject = "new.login.alert.subject";
	
	public static final String convertPwdToUtf8ForLdap = "convert.pwd.to.utf8.for.ldap" ;
	
	public static final String homeFolderEncryptedByDefault = "home.folder.encrypted.by.default";

	public static final String proactiveDeletionAlertDays = "proactive.deletion.alert.days";
	public static final String hideDotFilesInAccessLog = "hide.dot.files.in.access.log" ;
	public static final String maxIncorrectPwdAllowed = "max.incorrect.pwd.allowed" ;
		
	public static final String enableUdpWhenUsingAcceleratedProtocol = "enable.udp.when.using.accelerated.protocol" ;
	public static final String subjectForPwdUpdate = "subject.for.pwd.update";
	public static final String summaryRecordsForRecycleBin = "summary.records.for.recycle.bin" ;
	public static final String minHackAttemptsBeforeBlacklisting = "min.hack.attempts.before.blacklisting";
	public static final String allowMultipleUploadsForCsrf = "allow.multiple.uploads.for.csrf" ;
	public static final String accessLogsFolder = "access.logs.folder" ;
	
	/**
	 * The key text writes 2 where the constant name spells out To; several keys below use digits
	 * the same way, so copy the exact string when adding the property.
	 */
	public static final String redirectToLoginPageAfterLogout = "redirect.2.login.page.after.logout" ;
	
	public static final String cleanPublicLinkComments = "clean.public.link.comments" ;
	
	public static final String subjectForPwdSend = "subject.for.pwd.send";
	
	public static final String udpPacketSleepIteration = "udp.packet.sleep.iteration";
	
	public static final String processHtmlFilesB4Preview = "process.html.files.b4.preview" ;
	
	public static final String minUserCountForEmbeddedSmtp = "min.user.count.4.embedded.smtp" ;
	
	public static final String useAdminEmailInFrom = "use.admin.email.in.from";
	
	/**
	 * Unlike the other keys, this one starts with a two-segment prefix ending in https., so it
	 * does not follow the plain naming pattern of the rest.
	 */
	public static final String sslProtocol = "velronia.https.sslProtocol";
	
	public static final String maxIncorrectPwdAllowedForUserid = 
							"max.incorrect.pwd.allowed.for.userid" ;

	public static final String hideWatchdogStats = "hide.watchdog.stats"; 
	public static final String denyPublicLinksForUploads = "deny.public.links.for.uploads";
	
	public static final String passwordAlertEmailThreshold = "password.alert.email.threshold";
	public static final String autoCleanupAlertSubject = "auto.cleanup.alert.subject";
	public static final String udpPacketSleepTime = "udp.packet.sleep.time";
	
	public static final String forceResetPwdIfForgot = "force.reset.pwd.if.forgot";
	
	public static final String useCookieForUsageTip = "use.cookie.for.usage.tip";
	public static final String enableCsrfForUploads = "enable.csrf.for.uploads";
	
	public static final String proactiveDeletionAlertSubject = "proactive.deletion.alert.subject";
	
	public static final String sendAutoCleanupAlert = "send.auto.cleanup.alert"; 
	public static final String disable2faConfigInFooter = "disable.2fa.config.in.footer";
	public static final String saveQsMetaEagerly = "save.qs.meta.eagerly";
	public static final String useShortHandUrlForQuickShare = "use.short.hand.url.4.quick.share";
	
	public static final String skipThreadingWhenReadingRecycleArtifacts = "skip.threading.when.reading.recycle.artifacts";
	
}
