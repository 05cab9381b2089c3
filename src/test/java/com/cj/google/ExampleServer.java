package com.cj.google;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;

import org.apache.catalina.startup.Tomcat;

/**
 * The start (see README): runs the shortener stand-in on port 8081 and embedded Tomcat on port
 * 8080, serving the example page in src/test/webapp. The tests start both the same way.
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		Process stub = startStub(8081, null);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		Tomcat tomcat = startTomcat(new File("src/test/webapp"), 8080);
		System.out.println("Example page: http://localhost:8080/");
		tomcat.getServer().await();
	}

	/** Starts stubs/ShortenerStub.java and returns once it listens. */
	static Process startStub(int iPort, String sKey) throws Exception {
		// Uses the JDK of this JVM to run the single source file. The path is relative, so this
		// must run from the project root.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ShortenerStub.java", String.valueOf(iPort));
		if (sKey != null)
			pb.command().add(sKey);
		Process p = pb.redirectError(Redirect.INHERIT).start();
		System.out.println(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
		return p;
	}

	/** Starts Tomcat on the port (0: a free one) with the folder as the root web application. */
	static Tomcat startTomcat(File docBase, int iPort) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(iPort);
		// getConnector() creates the default connector on the port set above, so setPort must come
		// first.
		tomcat.getConnector();
		// The empty context path serves the folder at the root URL "/".
		tomcat.addWebapp("", docBase.getAbsolutePath());
		tomcat.start();
		return tomcat;
	}
}
