/*
 * Starts an embedded Jetty server with two servlet contexts. Each context is built from its own
 * Spring bean file, so each has its own filter chain in front of a servlet that prints the
 * resulting user. main binds the connector, registers both contexts, starts the server and then
 * blocks until it stops. webApplication builds one context from a path and a bean file.
 */
package com.hp.sw.bto.ast.security.lwsso.example;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts Jetty on this machine with two web applications, /app and /verify, each behind the
 * filter chain its Spring bean file wires. Port: the first argument, else the system property
 * port, else 8080. Run it from the project's root folder.
 */
public class ExampleServer {

	private static final Log logger = LogFactory.getLog(ExampleServer.class);

	public static void main(String[] args) throws Exception {
		// A non-numeric argument or property makes parseInt throw NumberFormatException before
		// anything starts; with no argument and no property the port is 8080.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Binds to the loopback address only, so other machines cannot reach the server.
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(webApplication("/app", "example/app.xml"));
		contexts.addHandler(webApplication("/verify", "example/verify.xml"));
		server.setHandler(contexts);

		server.start();
		logger.info("Example started on http://localhost:" + port + "/app/ and http://localhost:" + port + "/verify/");
		// Blocks the main thread until the server stops.
		server.join();
	}

	private static ServletContextHandler webApplication(String contextPath, String beanFile) {
		// The bean file path is resolved against the working directory, which is why the server
		// must be started from the project root.
		ApplicationContext beans = new FileSystemXmlApplicationContext(beanFile);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);
		// Only REQUEST dispatches pass through the filter, so forwards and includes inside the
		// context skip it; the filter runs before the servlet on every path.
		context.addFilter(new FilterHolder((Filter) beans.getBean("filterChainProxy")), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new ShowUserServlet()), "/*");
		return context;
	}
}
