package com.velronia.sradef.config;

/** What happened to a user, as told to each OAuthCallbackHandler */
public enum CallbackEvent {
	/**
	 * Each OAuthCallbackHandler receives one of these per call, so a new value reaches every
	 * handler.
	 */
	ADD, REMOVE, UPDATE, MAIL_REQUESTED
}
