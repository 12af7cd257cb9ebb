package com.velronia.sradef.resource;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class RequestContextTest {

	@Test
	public void takesTheClientAddressOfTheRequest() {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRemoteAddr": return "192.0.2.7";
					case "getSession": return session;
					default: return null;
					}
				});
		RequestContext context = new RequestContext(request, "/docs/a.html");
		assertEquals("192.0.2.7", context.clientAddress);
		assertEquals("docs", context.firstPathSegment);
	}
}
