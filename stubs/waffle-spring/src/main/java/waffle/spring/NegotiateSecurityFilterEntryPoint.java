// Stand-in for Waffle's waffle.spring.NegotiateSecurityFilterEntryPoint (Waffle's Spring module is
// not served): answers a request that needs a sign-in with 401 and the sign-in challenges.
package waffle.spring;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Sends 401 with a Negotiate and a Basic challenge.
 */
public class NegotiateSecurityFilterEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        response.addHeader("WWW-Authenticate", "Negotiate");
        response.addHeader("WWW-Authenticate", "Basic realm=\"Windows\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
