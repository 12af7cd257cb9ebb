package com.velronia.auth.twofactor;

/**
 * If an instance of this interface is registered with {@link HandlerRegistry},
 * then entries for which a call to this interface returns false are removed
 * by {@link HandlerRegistry#removeRejectedEntries()}.
 */
public interface KeyFilter {
	public boolean accepts(String emailId);
}
