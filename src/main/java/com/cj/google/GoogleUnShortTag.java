/*
 * Expands a short URL inside a JSP page. The trimmed body is URL-encoded into a shortUrl query
 * parameter, fetched with a GET from the googleapis URL-shortener endpoint, and the quoted
 * "longUrl" value is taken from the reply. The tag lifecycle matches the shortening tag: the body
 * is captured in doAfterBody, the request is made in doEndTag, and dropData clears all fields
 * afterwards. A service result written to the page is HTML-escaped, while one stored under id is
 * kept raw.
 */
package com.cj.google;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GoogleUnShortTag extends BodyTagSupport {

		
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

	public int doEndTag() throws JspException {
		if (sBody == null)	
			sBody = "";
		else
			sBody = sBody.trim();
		
		String sResult = "";
		if (sBody.length()!=0) {
			if (cond) {
				String sURL = "https://www.googleapis.com/urlshortener/v1/url?";
				if (key != null)
					sURL = sURL+"key="+key+"&";
				// If encoding throws, the unencoded body is used as the parameter.
				try {
					sBody = URLEncoder.encode(sBody, "UTF-8");
				} catch (Exception e) {
				}
				sResult = getUrl(sURL+"shortUrl="+sBody, proxyHost, proxyPort).trim();
				// "longUrl": is 10 characters, so the value starts right after pos+10. If the key
				// is missing, its value is unquoted or empty, or the fetch failed, the whole
				// trimmed reply is kept.
				int pos = sResult.indexOf("\"longUrl\":");
				if (pos > 0) {
					String sRest = sResult.substring(pos+10).trim();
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
		// The page attribute gets the unescaped value; only output written directly to the page is
		// escaped.
		if (id != null)
			pageContext.setAttribute(id, sResult, PageContext.PAGE_SCOPE);
		else {
			try {
				// With cond false, the body text is written exactly as the page produced it.
				pageContext.getOut().write(cond ? escapeHtml(sResult) : sResult);
			} catch (Exception e) {
				throw new JspException("Could not long URL: "+e.getMessage());
			}
		}
		
		dropData();
		return EVAL_PAGE;
	}

	public void release() {
		 dropData();
	}

	/**
	 * Escapes the five HTML-special characters; for example, a&b becomes a&amp;b.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Resets every attribute to its default so a reused instance starts clean, with cond back to
	 * true.
	 */
	private void dropData() {
		id = null;
		proxyHost = null;
		proxyPort = null;
		sBody = null;
		key = null;
		cond = true;
	}



	/**
	 * Only input is enabled, so the connection makes a default GET. It returns the reply body read
	 * byte by byte as chars, or "" on any exception.
	 */
	private String getUrl(String pUrl, String pHost, String pPort) {
		HttpsURLConnection uc;
		URL url = null;
		BufferedInputStream in = null;
		StringBuffer sb = new StringBuffer("");

		try {
			setProxy(pHost, pPort);
			url = new URL(pUrl);
			uc = (HttpsURLConnection) url.openConnection();
			uc.setDoInput(true);
			uc.setUseCaches(false);
		} catch (Exception mue) {
			return "";
		}
		try {
			// Triggers the request and reads the headers before the body stream is opened.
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
	 * Writes JVM-wide system properties, only when both host and port are non-null.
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
