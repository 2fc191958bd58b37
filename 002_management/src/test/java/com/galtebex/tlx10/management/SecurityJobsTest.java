/*
 * Checks access control in two ways. Over HTTP, a request without credentials gets 401, while the
 * base class's Basic user reads its groups and changes data without a CSRF token. Directly,
 * AllowGroupsValidator must let a call through or answer 401 depending on the user's group and the
 * AdminGroup and ReadOnlyGroup settings. allowed() builds what the validator reads: a mocked join
 * point whose signature points at a method of Marked, request attributes around a mock response,
 * and a security context with one group. It clears that context after each check.
 */
package com.galtebex.tlx10.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.galtebex.tlx10.common.configuration.ConfigurationProperties;
import com.galtebex.tlx10.common.persistence.Configuration;
import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContextInitializer;
import com.galtebex.tlx10.common.security.context.basic.BasicSecurityContextInitializer;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValidator;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Sign-in of the default profile (HTTP Basic with the Spring Boot user) and the group rules of
 * {@code @AllowGroups}.
 */
class SecurityJobsTest extends ManagementTestBase {

    /**
     * A template without credentials; api() adds Basic authentication to it.
     */
    @Autowired
    private TestRestTemplate anonymous;

    @Autowired
    private AllowGroupsValidator validator;

    @Test
    void basicSignIn() {
        // Without credentials the answer is 401; with them, the groups list holds only ROLE_ADMIN.
        assertEquals(401, anonymous.getForEntity("/api/configuration/getUserGroups", String.class).getStatusCode().value());
        assertEquals(List.of("ROLE_ADMIN"), api().getForObject("/api/configuration/getUserGroups", List.class));

        // changes with Basic credentials alone, no CSRF token
        assertEquals(200, api().exchange("/api/mapping", HttpMethod.POST,
                new HttpEntity<>(List.of(Map.of("username", "basic-owner", "mappedUsername", "BASIC1", "email", "b@x"))),
                String.class).getStatusCode().value());
        // The owner search finds the mapping just created, and it is then deleted by its id.
        Map<?, ?> page = api().getForObject("/api/mapping/getAll?search=owner:basic-owner", Map.class);
        Object id = ((Map<?, ?>) ((List<?>) page.get("content")).get(0)).get("id");
        assertEquals(200, api().exchange("/api/mapping/" + id, HttpMethod.DELETE, null, String.class).getStatusCode().value());
    }

    @Test
    void oneListedGroupSufficesAndAnUnsetGroupLetsEveryoneThrough() throws Throwable {
        // The group settings are changed inside a unit of work that the finally block rolls back,
        // so they do not stay in the shared settings database; the request attributes are cleared
        // there too.
        UnitOfWork.start();
        try {
            Configuration global = Configuration.getInstance("DEFAULT");
            // With neither group set, every group passes, even for the admin method.
            assertEquals(true, allowed("others", "admin"), "no group set: everyone passes");

            global.updatePropertyValue(ConfigurationProperties.ADMIN_GROUP, "admins");
            global.updatePropertyValue(ConfigurationProperties.READ_ONLY_GROUP, "readers");
            // With both groups set, a read method needs either of them and the admin method only
            // the admin group.
            assertEquals(true, allowed("admins", "read"));
            assertEquals(true, allowed("readers", "read"));
            assertEquals(false, allowed("others", "read"));
            assertEquals(true, allowed("admins", "admin"));
            assertEquals(false, allowed("readers", "admin"));

            // Once the read-only group is removed, read methods are open to everyone while the
            // admin method stays restricted.
            global.deletePropertyValue(ConfigurationProperties.READ_ONLY_GROUP);
            assertEquals(true, allowed("others", "read"), "read-only group not set");
            assertEquals(false, allowed("others", "admin"));
        } finally {
            UnitOfWork.rollback();
            RequestContextHolder.resetRequestAttributes();
        }
    }

    static class Marked {
        @AllowGroups(AllowGroupsValue.ADMIN)
        void admin() {
        }

        @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
        void read() {
        }
    }

    /**
     * Runs the validator around a method of Marked for a user in one group; a refusal must be a 401.
     */
    private boolean allowed(String group, String markedMethod) throws Throwable {
        MethodSignature signature = mock(MethodSignature.class);
        when(signature.getMethod()).thenReturn(Marked.class.getDeclaredMethod(markedMethod));
        ProceedingJoinPoint call = mock(ProceedingJoinPoint.class);
        when(call.getSignature()).thenReturn(signature);
        // proceed() returns "done", so a "done" result means the validator let the call through.
        when(call.proceed()).thenReturn("done");
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));

        // The token's single authority is the group under test.
        new BasicSecurityContextInitializer().initContextDirectly(null, new TestingAuthenticationToken("user", null, group));
        try {
            Object result = validator.validator(call);
            // A refusal returns null and must set 401. A pass leaves the mock response at its
            // default status of 200.
            assertEquals(result == null ? 401 : 200, response.getStatus());
            return "done".equals(result);
        } finally {
            // Clears the thread's security context so the next check starts without a user.
            ThreadSingleSecurityContextInitializer.clearContext();
        }
    }
}
