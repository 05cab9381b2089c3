/*
 * Shortens a URL inside a JSP page. The tag's trimmed body is sent as a JSON POST to the
 * googleapis URL-shortener endpoint, and the quoted "id" value is pulled out of the reply text.
 * doAfterBody captures the body, doEndTag does the request and emits the result, and dropData then
 * resets every attribute. If cond is false, the body passes through unchanged. Any network failure
 * yields an empty result.
 */
package com.cj.google;

import java.io.BufferedInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GoogleShortTag extends BodyTagSupport {

		
	private String id = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String key = null;
	private boolean cond = true;

	// attribute(s)

	public void setKey(String sKey) {
		key = sKey;
	}

	public String getKey() {
		return key;
	}


	public void setCond(boolean bCond) {
		cond = bCond;
	}

	public boolean getCond() {
		return cond;
	}

	public void setProxyHost(String sHost) {
		proxyHost = sHost;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyPort(String sPort) {
		proxyPort = sPort;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setId(String sId) {
		id = sId;
	}

	public String getId() {
		return id;
	}

	// BodyTag implementation

	
	private String sBody = null;

	/**
	 * Stores the evaluated body in sBody and clears the buffer so the raw body text is not also
	 * written to the page. Returning SKIP_BODY means the body is evaluated only once.
	 */
	public int doAfterBody() throws JspException {
		BodyContent bc = getBodyContent();
		if (bc == null) {
			sBody = "";
		} else {
			sBody = bc.getString();
			if (sBody == null)
				sBody = "";
			bc.clearBody();
		}
		return SKIP_BODY;
	}

	/**
	 * If doAfterBody never ran, for example because the tag had no body, sBody is null here and
	 * the result is "".
	 */
	public int doEndTag() throws JspException {
		if (sBody == null)	
			sBody = "";
		else
			sBody = sBody.trim();
		
		String sResult = "";
		if (sBody.length()!=0) {
			if (cond) {
				String sURL = "https://www.googleapis.com/urlshortener/v1/url";
				if (key != null)
					sURL = sURL+"?key="+key;
				// Line breaks become spaces because a JSON string may not contain raw CR or LF.
				sBody = sBody.replaceAll("\n", " ");
				sBody = sBody.replaceAll("\r", " ");
				// escape for use inside a JSON string
				sBody = sBody.replace("\\", "\\\\").replace("\"", "\\\"");
				// Backslashes are escaped before quotes, so the backslash added for a quote is not
				// doubled. For example, a"b becomes {"longUrl":"a\"b"}.
				sBody = "{\"longUrl\":\""+sBody+"\"}";
				sResult = getUrl(sURL, sBody, proxyHost, proxyPort).trim();
				int pos = sResult.indexOf("\"id\":");
				if (pos > 0) {
					String sRest = sResult.substring(pos+5).trim();
					if (sRest.startsWith("\"")) {
						sRest = sRest.substring(1);
						pos = sRest.indexOf("\"");
						if (pos > 0)
							sResult = sRest.substring(0,pos);
					}
				}
			} else
				sResult = sBody;
		}	
		// When id is set, the result is stored as a page-scope attribute, which strVar exposes as
		// a scripting variable, and nothing is written to the page.
		if (id != null)
			pageContext.setAttribute(id, sResult, PageContext.PAGE_SCOPE);
		else {
			try {
				pageContext.getOut().write(sResult);
			} catch (Exception e) {
				throw new JspException("Could not write date/time: "+e.getMessage());
			}
		}
		
		// Clears the attributes so a reused tag instance does not carry key, proxy or cond into
		// its next use.
		dropData();
		return EVAL_PAGE;
	}

	public void release() {
		 dropData();
	}

	private void dropData() {
		id = null;
		proxyHost = null;
		proxyPort = null;
		key = null;
		sBody = null;
		cond = true;
	}

	/**
	 * POSTs sBody to pUrl and returns the reply body, or "" on any exception. Each byte is cast to
	 * a char, so only single-byte characters come through intact.
	 */
	private String getUrl(String pUrl, String sBody, String pHost, String pPort) {
		URL url = null;
		PrintWriter out = null;
		BufferedInputStream in = null;
		HttpsURLConnection uc;
		StringBuffer sb = new StringBuffer("");

		try {
			// Proxy settings are written to JVM-wide system properties, so they stay set after
			// this call.
			setProxy(pHost, pPort);
			url = new URL(pUrl);
			uc = (HttpsURLConnection) url.openConnection();
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			uc.setRequestProperty("content-type", "application/json");
			out = new PrintWriter(uc.getOutputStream());
			out.print(sBody);
			// Closing the writer sends the JSON body before the reply is read.
			out.close();
		} catch (Exception mue) {
			return "";
		}
		try {
			// Asking for the content type makes the connection send the request and read the
			// response headers.
			uc.getContentType();

			try {
				in = new BufferedInputStream(uc.getInputStream());
				int c;
				while ((c = in.read()) >= 0)
					sb.append((char) c);
			} catch (Exception ioe) {
				uc.disconnect();
				return "";
			}
			if (in != null)
				in.close();
		} catch (Exception ioe) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * Changes the properties only when both host and port are given; otherwise the existing
	 * settings stay as they are.
	 */
	private void setProxy(String pHost, String pPort) {
		if (pHost != null && pPort != null) {
			Properties p = System.getProperties();
			p.put("proxySet", "true");
			p.put("proxyHost", pHost);
			p.put("proxyPort", pPort);
			System.setProperties(p);
		}
	}

}
