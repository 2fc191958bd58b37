// Stand-in for the beans that Waffle's Spring Boot starter makes (the starter is not served):
// the negotiate filter, its entry point and, when a users file is set, the sign-in provider.
package waffle.spring.standin;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

import waffle.spring.NegotiateSecurityFilter;
import waffle.spring.NegotiateSecurityFilterEntryPoint;
import waffle.spring.WindowsAuthenticationProvider;

/**
 * Setting {@code waffle.standin.users-file} names the users file. The filter is only for security
 * filter chains, so it is not registered with the servlet container. The provider replaces Spring
 * Boot's default user, so it exists only when a users file is set.
 */
@AutoConfiguration(before = UserDetailsServiceAutoConfiguration.class)
public class StandInAutoConfiguration {

    @Bean
    public UsersFile waffleStandInUsersFile(@Value("${waffle.standin.users-file:}") String path) {
        return new UsersFile(path);
    }

    @Bean
    public NegotiateSecurityFilterEntryPoint negotiateSecurityFilterEntryPoint() {
        return new NegotiateSecurityFilterEntryPoint();
    }

    @Bean
    public NegotiateSecurityFilter negotiateSecurityFilter(UsersFile users, NegotiateSecurityFilterEntryPoint entryPoint) {
        return new NegotiateSecurityFilter(users, entryPoint);
    }

    @Bean
    public FilterRegistrationBean<NegotiateSecurityFilter> negotiateSecurityFilterRegistration(NegotiateSecurityFilter filter) {
        FilterRegistrationBean<NegotiateSecurityFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    @ConditionalOnProperty(name = "waffle.standin.users-file")
    public WindowsAuthenticationProvider windowsAuthenticationProvider(UsersFile users) {
        return new WindowsAuthenticationProvider(users);
    }
}
