// Stand-in for Waffle's waffle.spring.NegotiateSecurityFilter (Waffle's Spring module is not
// served, and Windows sign-in can not run here): it signs in HTTP Basic credentials against the
// stand-in users file and sets a WindowsAuthenticationToken over a real WindowsPrincipal.
package waffle.spring;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.GenericFilterBean;

import waffle.servlet.WindowsPrincipal;
import waffle.spring.standin.UsersFile;

/**
 * Signs in a request that carries Basic credentials and is not signed in yet. Wrong credentials
 * get the entry point's 401; a request without credentials passes on unchanged.
 */
public class NegotiateSecurityFilter extends GenericFilterBean {

    private final UsersFile users;

    private final AuthenticationEntryPoint entryPoint;

    public NegotiateSecurityFilter(UsersFile users, AuthenticationEntryPoint entryPoint) {
        this.users = users;
        this.entryPoint = entryPoint;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String[] credentials = UsersFile.basicCredentials(request.getHeader("Authorization"));
        if (credentials != null && !isSignedIn()) {
            WindowsPrincipal principal = users.logon(credentials[0], credentials[1]);
            if (principal == null) {
                SecurityContextHolder.clearContext();
                entryPoint.commence(request, (HttpServletResponse) res,
                        new BadCredentialsException("Wrong user name or password"));
                return;
            }
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(new WindowsAuthenticationToken(principal));
            SecurityContextHolder.setContext(context);
        }
        chain.doFilter(req, res);
    }

    private static boolean isSignedIn() {
        Authentication existing = SecurityContextHolder.getContext().getAuthentication();
        return existing != null && existing.isAuthenticated() && !(existing instanceof AnonymousAuthenticationToken);
    }
}
