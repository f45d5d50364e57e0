/*
 * Handles a web request that sends a text message to the device. If the message setting allows it,
 * the handler takes the msg parameter, logs it, passes it to the service to show and answers with
 * the msg_send_ok page; otherwise it returns FORBIDDEN.
 */
package com.zq.webdav.web;

import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.service.HTTPService;
import com.zq.webdav.utility.Utility;

import java.util.Map;

public class WebHandler_Message implements WebHandler_Interface
{
	private HTTPService m_service = null;
	
	public WebHandler_Message(HTTPService service)
	{
		m_service = service;
	}
	
	@Override
	public WebServerCore.Response serve(WebServerCore.IHTTPSession session)
	{
		if( !m_service.GetSettings().m_prefAllowMsg )
		{
			WebServerCore.Response res = WebServer.ResTemplate(WebServerCore.Response.Status.FORBIDDEN, "FORBIDDEN: Sending message is not allowed by setting.");
			res.setContinue(false);
			return res;
		}
		Map<String, String> parms = session.getParms();
		
		// A missing msg parameter yields null, which is logged and passed on as is.
		String strMsg = parms.get("msg");
		AppLog( "Web Message: " + strMsg );
		
		displayMessage(strMsg);
		return new WebServerCore.Response(WebServerCore.Response.Status.OK, "text/html", Utility.openHTMLString(m_service, R.raw.msg_send_ok));
	}
	
	/**
	 * Being protected, this can be overridden to change how the message is shown.
	 */
	protected void displayMessage(String strMsg)
	{
		m_service.showMessage(strMsg);
	}
	
    private void AppLog(String strLog)
    {
    	WebServer.AppLog(strLog);
    }
}
