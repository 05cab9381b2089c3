package com.cj.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Renders JSP pages that use the tags in embedded Tomcat, against the shortener stand-in. */
class GoogleTagsTest {

	static File docBase;
	static Tomcat tomcat;
	static Process stub, keyStub;
	static String proxy, keyProxy;
	static int pages;

	@BeforeAll
	static void start() throws Exception {
		docBase = Files.createTempDirectory("pages").toFile();
		tomcat = ExampleServer.startTomcat(docBase, 0);
		// Tomcat picks its own port from 0, but each stub is given its port as an argument, so a
		// port is found for it first.
		int port = freePort(), keyPort = freePort();
		stub = ExampleServer.startStub(port, null);
		keyStub = ExampleServer.startStub(keyPort, "k1");
		// The leading space lets the string be appended right after a tag name.
		proxy = " proxyHost=\"localhost\" proxyPort=\"" + port + "\"";
		keyProxy = " proxyHost=\"localhost\" proxyPort=\"" + keyPort + "\"";
	}

	@AfterAll
	static void stop() throws Exception {
		stub.destroy();
		keyStub.destroy();
		tomcat.stop();
		tomcat.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes the JSP text to a new page, fetches it and returns what it wrote, trimmed. */
	static String render(String sJsp) throws Exception {
		// With the counter the names run p1.jsp, p2.jsp and so on, so no page is ever rewritten in
		// place.
		String sName = "p" + (++pages) + ".jsp";
		Files.write(new File(docBase, sName).toPath(),
				("<%@ taglib uri=\"urn:com.cj.google\" prefix=\"g\" %>" + sJsp).getBytes(StandardCharsets.UTF_8));
		// Tomcat was started on port 0, so the port it actually bound is read back here.
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + sName);
		// Proxy.NO_PROXY keeps a system proxy setting from intercepting this localhost request.
		try (Scanner sc = new Scanner(url.openConnection(Proxy.NO_PROXY).getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response, and an empty response gives
			// "".
			return sc.useDelimiter("\\A").hasNext() ? sc.next().trim() : "";
		}
	}

	@Test
	void condFalseWritesTrimmedBodyUnchanged() throws Exception {
		// With cond false the body is written trimmed but not escaped, as the raw & and <i> show.
		assertEquals("[a&b <i>][x&y <b>]",
				render("[<g:short cond=\"false\">  a&b <i>\n</g:short>][<g:unshort cond=\"false\"> x&y <b> </g:unshort>]"));
	}

	@Test
	void emptyBodyWritesNothing() throws Exception {
		assertEquals("[][]", render("[<g:short" + proxy + "></g:short>][<g:unshort" + proxy + "/>]"));
	}

	@Test
	void idPutsResultInPageVariable() throws Exception {
		// v holds "x", the trimmed body written with cond false, and l holds the URL that was
		// shortened and then expanded.
		assertEquals("[x][http://id/]", render("<g:short id=\"v\" cond=\"false\"> x </g:short>"
				+ "<g:short id=\"s\"" + proxy + ">http://id/</g:short><g:unshort id=\"l\"" + proxy + "><%= s %></g:unshort>"
				+ "[<%= v %>][<%= l %>]"));
	}

	@Test
	void shortenGivesNewIdPerUrl() throws Exception {
		String sOne = render("<g:short" + proxy + ">http://one/</g:short>");
		String sTwo = render("<g:short" + proxy + ">http://two/</g:short>");
		assertTrue(sOne.startsWith("https://goo.gl/"), sOne);
		assertNotEquals(sOne, sTwo);
		assertTrue(render("<g:short" + proxy + ">http://q/\"x\"</g:short>").startsWith("https://goo.gl/"));
		// The newline in the body comes back as a space after shortening and expanding.
		assertEquals("http://a/ b", render("<g:short id=\"s\"" + proxy + ">http://a/\nb</g:short>"
				+ "<g:unshort" + proxy + "><%= s %></g:unshort>"));
	}

	@Test
	void expandGivesLongUrlHtmlEscaped() throws Exception {
		// The expanded URL is written HTML-escaped, so & becomes &amp;.
		assertEquals("http://e/?a=1&amp;b=2", render("<g:short id=\"s\"" + proxy + ">http://e/?a=1&b=2</g:short>"
				+ "<g:unshort" + proxy + "><%= s %></g:unshort>"));
	}

	@Test
	void keyIsSentAndWrongKeyWritesNothing() throws Exception {
		// keyStub rejects any key but k1, so the tag with key bad gets an error and writes
		// nothing.
		assertEquals("[http://k/][]", render("<g:short id=\"s\" key=\"k1\"" + keyProxy + ">http://k/</g:short>"
				+ "[<g:unshort key=\"k1\"" + keyProxy + "><%= s %></g:unshort>]"
				+ "[<g:short key=\"bad\"" + keyProxy + ">http://k/</g:short>]"));
	}

	@Test
	void unknownShortUrlOrUnreachableServiceWritesNothing() throws Exception {
		// The fresh free port has no listener, so the connection fails.
		assertEquals("[][]", render("[<g:unshort" + proxy + ">https://goo.gl/zzz</g:unshort>]"
				+ "[<g:short proxyHost=\"localhost\" proxyPort=\"" + freePort() + "\">http://x/</g:short>]"));
	}
}
