/*
 * Checks that, under the prod profile, requests are signed in with Basic credentials checked
 * against a users file that is written before the context starts, and that each user's groups come
 * back from getUserGroups. The tests also cover the Negotiate and Basic challenge, sign-in kept in
 * the session, CORS preflight, group-based access and CSRF. groupChecks changes the AdminGroup and
 * ReadOnlyGroup properties on the server, so it clears them again in a finally block. The status
 * helper first does a GET for a fresh XSRF-TOKEN and sends it back, so changing requests pass the
 * CSRF check.
 */
package com.galtebex.tlx10.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtebex.tlx10.management.security.EmptyAuthorizeHeaderResolveFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The prod profile (WindowsSecurityConfig) with the Windows sign-in stand-in and its users file.
 */
@ActiveProfiles("prod")
class WindowsSecurityJobsTest extends ManagementTestBase {

    /**
     * Besides being tested itself, this endpoint is the GET that status uses to pick up an
     * XSRF-TOKEN cookie.
     */
    private static final String GROUPS = "/api/configuration/getUserGroups";

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // Each line is name:password:groups, with groups split on commas. alice is in TLAdmins and
        // Staff, bob only in TLReaders, carol only in Staff; groupChecks depends on this.
        Path users = Files.writeString(TEST_HOME.resolve("users.txt"),
                "alice:a-pw:TLAdmins,Staff\nbob:b-pw:TLReaders\ncarol:c-pw:Staff\n");
        registry.add("waffle.standin.users-file", users::toString);
        // This must equal the Origin sent in the preflight at the end of windowsSignIn, or no
        // Allow-Origin header comes back.
        registry.add("tlx10.cors.allowed-origins", () -> "http://localhost:3000");
    }

    @Test
    void windowsSignIn() throws Exception {
        // The root page answers without credentials, unlike GROUPS.
        assertEquals(200, rest.getForEntity("/", String.class).getStatusCode().value());
        ResponseEntity<String> challenge = rest.getForEntity(GROUPS, String.class);
        assertEquals(401, challenge.getStatusCode().value());
        // The challenges are two separate header values, in this order.
        assertEquals(List.of("Negotiate", "Basic realm=\"Windows\""), challenge.getHeaders().get(HttpHeaders.WWW_AUTHENTICATE));
        assertEquals(401, rest.withBasicAuth("alice", "wrong").getForEntity(GROUPS, String.class).getStatusCode().value());

        // the first request of a session builds the context, later ones take it from the session
        ResponseEntity<List> first = rest.withBasicAuth("alice", "a-pw").getForEntity(GROUPS, List.class);
        // Groups come back in the order the users file lists them.
        assertEquals(List.of("TLAdmins", "Staff"), first.getBody());
        HttpHeaders session = new HttpHeaders();
        session.add(HttpHeaders.COOKIE, cookie(first, "JSESSIONID"));
        // alice's session cookie wins over bob's Basic header, so the context stored in the
        // session is not rebuilt.
        assertEquals(List.of("TLAdmins", "Staff"), rest.withBasicAuth("bob", "b-pw")
                .exchange(GROUPS, HttpMethod.GET, new HttpEntity<>(session), List.class).getBody());
        // Without the cookie, the same credentials give bob's own groups.
        assertEquals(List.of("TLReaders"), rest.withBasicAuth("bob", "b-pw").getForObject(GROUPS, List.class));

        // an empty Authorization header is taken away: the request is one without credentials
        MockHttpServletRequest empty = new MockHttpServletRequest();
        empty.addHeader(HttpHeaders.AUTHORIZATION, "");
        // The filter is called directly, and the chain lambda checks that the request passed on no
        // longer shows the header.
        new EmptyAuthorizeHeaderResolveFilter().doFilter(empty, new MockHttpServletResponse(),
                (request, response) -> assertNull(((jakarta.servlet.http.HttpServletRequest) request).getHeader(HttpHeaders.AUTHORIZATION)));
        HttpHeaders emptyHeader = new HttpHeaders();
        emptyHeader.add(HttpHeaders.AUTHORIZATION, "");
        // Once the empty header is dropped, the request counts as having no credentials and gets
        // the 401 challenge.
        assertEquals(401, rest.exchange(GROUPS, HttpMethod.GET, new HttpEntity<>(emptyHeader), String.class).getStatusCode().value());

        HttpHeaders preflight = new HttpHeaders();
        preflight.setOrigin("http://localhost:3000");
        preflight.setAccessControlRequestMethod(HttpMethod.GET);
        // The OPTIONS preflight carries no credentials and still gets the configured origin echoed
        // back.
        assertEquals("http://localhost:3000", rest.exchange(GROUPS, HttpMethod.OPTIONS, new HttpEntity<>(preflight), String.class)
                .getHeaders().getAccessControlAllowOrigin());
    }

    @Test
    void groupChecks() {
        TestRestTemplate alice = rest.withBasicAuth("alice", "a-pw");
        TestRestTemplate bob = rest.withBasicAuth("bob", "b-pw");
        TestRestTemplate carol = rest.withBasicAuth("carol", "c-pw");
        // While no groups are configured, carol (only in Staff) can read the audit history.
        assertEquals(200, status(carol, HttpMethod.GET, "/api/audit/administrativeActionHistory", null), "no groups set");
        assertEquals(200, status(alice, HttpMethod.PUT, "/api/configuration/updatePropertyValues",
                Map.of("AdminGroup", "TLAdmins", "ReadOnlyGroup", "TLReaders")));
        try {
            for (TestRestTemplate user : List.of(alice, bob, carol)) {
                // carol is in neither configured group, so she gets 401 for both calls. bob's
                // TLReaders membership allows reading only. Only alice, in TLAdmins, may reload.
                int expectedRead = user == carol ? 401 : 200;
                int expectedChange = user == alice ? 200 : 401;
                assertEquals(expectedRead, status(user, HttpMethod.GET, "/api/audit/administrativeActionHistory", null));
                assertEquals(expectedChange, status(user, HttpMethod.GET, "/api/configuration/reloadDatabaseConnection", null));
            }
        } finally {
            // A HashMap is used because Map.of rejects null values; the nulls unset both
            // properties and bring back the no-groups state.
            Map<String, String> unset = new java.util.HashMap<>();
            unset.put("AdminGroup", null);
            unset.put("ReadOnlyGroup", null);
            assertEquals(200, status(alice, HttpMethod.PUT, "/api/configuration/updatePropertyValues", unset));
        }
    }

    @Test
    void changesNeedTheCsrfToken() {
        TestRestTemplate alice = rest.withBasicAuth("alice", "a-pw");
        // alice is signed in, but a POST without the X-XSRF-TOKEN header is refused with 403.
        assertEquals(403, alice.exchange("/api/mapping", HttpMethod.POST, new HttpEntity<>(List.of()), String.class).getStatusCode().value());
        // The same POST passes once status adds the token as both a cookie and a header.
        assertEquals(200, status(alice, HttpMethod.POST, "/api/mapping", List.of()));
    }

    /**
     * Sends the XSRF-TOKEN cookie of an earlier answer back as cookie and header, as a page does.
     */
    private static int status(TestRestTemplate user, HttpMethod method, String path, Object body) {
        // If the answer has no XSRF-TOKEN cookie, cookie fails and so does the test.
        String cookie = cookie(user.getForEntity(GROUPS, String.class), "XSRF-TOKEN");
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        // The header carries the bare value, so "XSRF-TOKEN=abc" becomes "abc".
        headers.add("X-XSRF-TOKEN", cookie.substring("XSRF-TOKEN=".length()));
        return user.exchange(path, method, new HttpEntity<>(body, headers), String.class).getStatusCode().value();
    }

    private static String cookie(ResponseEntity<?> response, String name) {
        // This keeps only the name=value part of the first matching Set-Cookie, so "JSESSIONID=X;
        // Path=/; HttpOnly" gives "JSESSIONID=X".
        return response.getHeaders().get(HttpHeaders.SET_COOKIE).stream()
                .filter(c -> c.startsWith(name + "=")).findFirst().orElseThrow().split(";")[0];
    }
}
