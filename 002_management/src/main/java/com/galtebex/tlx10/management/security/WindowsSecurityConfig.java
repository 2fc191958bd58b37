/*
 * Web security setup used only under the "prod" profile, where requests authenticate through
 * Windows Negotiate. Requests to the listed static, documentation, error and csrf paths are open,
 * and every other request must be authenticated. Unauthenticated requests get their challenge from
 * the Negotiate entry point. Two extra filters are added: one that deals with an empty
 * Authorization header ahead of SecurityContextHolderFilter, and one that wraps the negotiate
 * filter so it runs once per request. CSRF tokens travel in a cookie readable by scripts, and CORS
 * rules come from CorsProperties. The in-memory user store is empty, so no username/password
 * accounts exist.
 */
package com.galtebex.tlx10.management.security;

import jakarta.servlet.Filter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

import waffle.spring.NegotiateSecurityFilter;
import waffle.spring.NegotiateSecurityFilterEntryPoint;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
@Profile("prod")
public class WindowsSecurityConfig {
    private static final String[] AUTH_WHITELIST = {
            "/",
            "/files/**",
            "/css/**",
            "/js/**",
            "/images/**",
            "/static/**",
            "/**/favicon.ico",
            "/swagger-resources/**",
            "/swagger-ui.html",
            "/v2/api-docs",
            "/webjars/**",
            "/error/**",
            "/error",
            "/csrf",
            "/**/admin/favicon.ico"
    };

    /**
     * Registered as a bean so that filterChain adds this same instance to the chain.
     */
    @Bean
    public Filter preAuthFilter() {
        return new EmptyAuthorizeHeaderResolveFilter();
    }

    @Bean
    public SecurityFilterChain filterChain(
            HttpSecurity http,
            NegotiateSecurityFilter negotiateSecurityFilter,
            NegotiateSecurityFilterEntryPoint entryPoint
    ) throws Exception {
        // The empty-header filter runs before SecurityContextHolderFilter, and the negotiate
        // filter runs before SecurityContextHolderAwareRequestFilter so the request principal
        // exists for the filters after it. In a @Configuration class, calling preAuthFilter()
        // returns the bean instance rather than a new filter.
        // Changes need the CSRF token: the XSRF-TOKEN cookie, set on every answer (no attribute
        // name loads the token on each request), sent back in the X-XSRF-TOKEN header.
        CsrfTokenRequestAttributeHandler csrfRequestHandler = new CsrfTokenRequestAttributeHandler();
        csrfRequestHandler.setCsrfRequestAttributeName(null);
        // cors(withDefaults) uses the CorsConfigurationSource bean defined below, and httpBasic
        // uses the Negotiate entry point, so an authentication failure produces a Negotiate
        // challenge and not a Basic one.
        return http
                .exceptionHandling(Customizer.withDefaults())
                .cors(Customizer.withDefaults())
                .csrf(csrf -> csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                        .csrfTokenRequestHandler(csrfRequestHandler))
                .authorizeHttpRequests(authorize ->
                        authorize.requestMatchers(antMatchers(AUTH_WHITELIST)).permitAll()
                                .anyRequest().authenticated()
                )
                .httpBasic(httpBasic -> httpBasic.authenticationEntryPoint(entryPoint))
                .addFilterBefore(preAuthFilter(), SecurityContextHolderFilter.class)
                .addFilterBefore(
                        new OncePerRequestDelegateFilter(negotiateSecurityFilter),
                        SecurityContextHolderAwareRequestFilter.class
                )
                .build();
    }
    /**
     * Wraps each pattern in an AntPathRequestMatcher, keeping the array order.
     */
    private RequestMatcher[] antMatchers(String[] patterns) {
        RequestMatcher[] matchers = new RequestMatcher[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            matchers[i] = new AntPathRequestMatcher(patterns[i]);
        }
        return matchers;
    }

    /**
     * Starts with no users, so no username and password can authenticate against it.
     */
    @Bean
    public InMemoryUserDetailsManager userDetailsService() {
        return new InMemoryUserDetailsManager();
    }

    @Bean
    public CorsConfigurationSource corsConfigurationSource(CorsProperties corsProperties) {
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        final CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOrigins(corsProperties.getAllowedOrigins());
        configuration.setAllowedOriginPatterns(corsProperties.getAllowedOriginPatterns());
        configuration.setAllowedMethods(corsProperties.getAllowedMethods());
        configuration.setAllowCredentials(corsProperties.getAllowCredentials());
        configuration.setAllowedHeaders(corsProperties.getAllowedHeaders());
        configuration.setMaxAge(corsProperties.getMaxAge());
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }
}
