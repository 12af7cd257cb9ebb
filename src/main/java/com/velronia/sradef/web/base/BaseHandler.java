package com.velronia.sradef.web.base;

import com.velronia.sradef.auth.BaseServlet;

/**
 * Base of the page handlers that run behind the front controller.
 */
public abstract class BaseHandler extends BaseServlet {
}
