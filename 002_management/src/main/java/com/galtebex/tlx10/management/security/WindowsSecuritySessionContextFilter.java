/*
 * Servlet filter that turns the Windows principal on an authenticated request into the
 * thread-bound security context used by the rest of the chain. On the first request of a session,
 * the context is built from the principal and saved to the session. Later requests rebuild it from
 * the session. The context is cleared once the request ends, and requests with no principal pass
 * through untouched.
 */
package com.galtebex.tlx10.management.security;

import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContextInitializer;
import com.galtebex.tlx10.common.security.context.windows.WindowsSecurityContextInitializer;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.Principal;

import waffle.servlet.WindowsPrincipal;
import waffle.spring.WindowsAuthenticationToken;

public class WindowsSecuritySessionContextFilter implements Filter {
    private WindowsSecurityContextInitializer windowsSecurityContextInitializer;

    @Override
    public void init(FilterConfig filterConfig) {
        // doFilter uses the initializer, so init must run before any request is filtered.
        windowsSecurityContextInitializer = new WindowsSecurityContextInitializer();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Principal principal = ((HttpServletRequest) request).getUserPrincipal();
        if (principal != null) {
            // Assumes the request principal is a WindowsAuthenticationToken wrapping a
            // WindowsPrincipal; any other principal type fails with ClassCastException.
            WindowsPrincipal windowsPrincipal = (WindowsPrincipal) (
                    (WindowsAuthenticationToken) principal
            ).getPrincipal();

            // No saved session data means this is the session's first authenticated request, so
            // the context is built from the principal and stored for later requests.
            if (windowsSecurityContextInitializer.getSession((HttpServletRequest) request) == null) {
                windowsSecurityContextInitializer.initContextDirectly((HttpServletRequest) request, windowsPrincipal);
                windowsSecurityContextInitializer.saveSecurityContextToSession((HttpServletRequest) request, windowsPrincipal);
            } else {
                windowsSecurityContextInitializer.initContextBasedOnSession((HttpServletRequest) request);
            }

            try {
                chain.doFilter(request, response);
            } finally {
                // Cleared in finally, so the context never outlives the request on a reused
                // thread, even when the chain throws.
                ThreadSingleSecurityContextInitializer.clearContext();
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
