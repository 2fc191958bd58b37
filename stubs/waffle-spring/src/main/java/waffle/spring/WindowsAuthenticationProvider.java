// Stand-in for Waffle's waffle.spring.WindowsAuthenticationProvider (Waffle's Spring module is not
// served, and Windows sign-in can not run here): checks a user name and password against the
// stand-in users file instead of a Windows logon.
package waffle.spring;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import waffle.servlet.WindowsPrincipal;
import waffle.spring.standin.UsersFile;

/**
 * Turns user name and password (as Spring Security's HTTP Basic sign-in hands them on) into a
 * WindowsAuthenticationToken.
 */
public class WindowsAuthenticationProvider implements AuthenticationProvider {

    private final UsersFile users;

    public WindowsAuthenticationProvider(UsersFile users) {
        this.users = users;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        WindowsPrincipal principal = users.logon(authentication.getName(), String.valueOf(authentication.getCredentials()));
        if (principal == null) {
            throw new BadCredentialsException("Wrong user name or password");
        }
        return new WindowsAuthenticationToken(principal);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
