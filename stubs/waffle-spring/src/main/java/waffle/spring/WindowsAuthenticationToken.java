// Stand-in for Waffle's waffle.spring.WindowsAuthenticationToken (Waffle's Spring module is not
// served): a signed-in Spring Security authentication over a waffle.servlet.WindowsPrincipal.
package waffle.spring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.authentication.AbstractAuthenticationToken;

import waffle.servlet.WindowsPrincipal;

/**
 * The authentication of a Windows user; the principal is the WindowsPrincipal and each of its
 * groups is an authority.
 */
public class WindowsAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final WindowsPrincipal principal;

    public WindowsAuthenticationToken(WindowsPrincipal principal) {
        super(authorities(principal));
        this.principal = principal;
        setAuthenticated(true);
    }

    private static List<GrantedAuthority> authorities(WindowsPrincipal principal) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        for (String group : principal.getGroups().keySet()) {
            authorities.add(new SimpleGrantedAuthority(group));
        }
        return authorities;
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public String getName() {
        return principal.getName();
    }
}
