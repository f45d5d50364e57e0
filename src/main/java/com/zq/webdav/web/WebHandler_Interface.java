/*
 * Common contract for web handlers: turn one HTTP session into a response.
 */
package com.zq.webdav.web;

import com.zq.webdav.core.WebServerCore;

public interface WebHandler_Interface
{
	WebServerCore.Response serve(WebServerCore.IHTTPSession session);
}
