/*
 * Checks that a password-grant token request leaves a line in today's security log and raises the
 * authentication counters, whether it fails or succeeds. The test reads the counters, sends one
 * request with an unknown client and a wrong password, then one good request. It then compares the
 * counters and matches the last two lines of the newest log file.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityLogTest;
import com.obvavik.test.WebAppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Token requests leave lines in the security log, counted in today's summary.
 */
class TokenSecurityLogTest {

  @Test
  void failedAndGoodTokenRequestsAreLoggedAndCounted() throws Exception {
    // Starts the web application itself, since this class has no BeforeAll.
    OAuthFlowsTest.start();
    long[] before = SecurityLogTest.today("authentication");
    OAuthFlowsTest.Member member = OAuthFlowsTest.member(null);
    OAuthFlowsTest.Client client = new OAuthFlowsTest.Session(member).register("grant-type", "password");
    Map<String, String> grant = Map.of("grant_type", "password", "username", member.name(),
        "password", OAuthFlowsTest.PASSWORD, "client_id", client.identifier(), "client_secret", client.secret());
    assertEquals(400, WebAppServer.client().post("/oauth/token", Map.of("grant_type", "password",
        "username", member.name(), "password", "wrong", "client_id", "no-such-client")).statusCode());
    assertEquals(200, WebAppServer.client().post("/oauth/token", grant).statusCode());
    // After one failed and one good request, the first two counters each rise by one and the third
    // stays the same.
    assertArrayEquals(new long[] {before[0] + 1, before[1] + 1, before[2]}, SecurityLogTest.today("authentication"));

    List<File> files = SecurityLog.getFiles(new Date());
    // Uses the newest of today's log files; the two requests just made should be its last two
    // lines.
    List<String> lines = Files.readAllLines(files.getLast().toPath());
    // The failed request is logged at WARN with the user shown as :anonymous.
    assertTrue(lines.get(lines.size() - 2).matches("\\S+ \\S+ WARN  POST /ps/oauth/token \\S+ authentication :anonymous \".*\" - .+"),
        lines.get(lines.size() - 2));
    // The good request is logged at INFO as id:name of the member who got the token.
    assertTrue(lines.getLast().matches("\\S+ \\S+ INFO  POST /ps/oauth/token \\S+ authentication " + member.id() + ":"
        + member.name() + " \".*\" - OAuth token created"), lines.getLast());
  }

}
