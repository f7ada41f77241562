package com.calnenix.score.basketballscore;

import java.io.File;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import scoreapi.ScoreApiServer;

/**
 * Starts the stand-in score service (stubs/score-api) on 127.0.0.1:443 for the whole test run. It
 * has to start before Robolectric installs its TLS provider, so it runs as surefire's listener.
 */
public class StubServerListener extends RunListener {

    private ScoreApiServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        server = ScoreApiServer.start("127.0.0.1", 443, new File(System.getProperty("score.stub.keystore")),
                "changeit".toCharArray(), new File(System.getProperty("score.stub.seed")));
        // Sets up the JDK's own TLS before Robolectric installs its provider; without it the
        // server's handshakes fail once the tests run.
        SSLContext.getDefault().createSSLEngine();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
