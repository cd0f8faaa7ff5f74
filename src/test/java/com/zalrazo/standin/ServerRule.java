package com.zalrazo.standin;

import org.junit.rules.ExternalResource;

/** Test helper: the stand-in server behind the JVM proxy setting for one test class. */
public class ServerRule extends ExternalResource {
    public final StandInServer server = new StandInServer();

    @Override
    protected void before() throws Throwable {
        server.start(0);
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
