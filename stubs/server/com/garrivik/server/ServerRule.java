package com.garrivik.server;

import org.junit.rules.ExternalResource;

/**
 * Starts a fresh MedServer before each test and makes it the JVM's HTTP proxy, so the app's
 * requests reach it whatever their host; stops it and clears the proxy setting after.
 */
public class ServerRule extends ExternalResource {

	private MedServer server;

	@Override
	protected void before() throws Throwable {
		server = MedServer.start();
		server.useAsProxy();
	}

	@Override
	protected void after() {
		MedServer.clearProxy();
		server.stop();
	}

	public MedServer server() {
		return server;
	}
}
