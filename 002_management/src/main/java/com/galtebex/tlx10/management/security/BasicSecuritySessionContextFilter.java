/*
 * Servlet filter that runs once per request. When Spring Security already holds an Authentication,
 * the filter passes it to BasicSecurityContextInitializer to set up the thread-bound security
 * context for the rest of the chain, then clears that context when the request finishes.
 */
package com.galtebex.tlx10.management.security;

import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContextInitializer;
import com.galtebex.tlx10.common.security.context.basic.BasicSecurityContextInitializer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class BasicSecuritySessionContextFilter extends OncePerRequestFilter {

    private BasicSecurityContextInitializer securityContextInitializer;

    public BasicSecuritySessionContextFilter() {
        securityContextInitializer = new BasicSecurityContextInitializer();
    }

    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        // Requests with no authentication pass through without a context being set up.
        if (existingAuth != null) {

            securityContextInitializer.initContextDirectly(request, existingAuth);
            try {
                chain.doFilter(request, response);
            } finally {
                // The context is cleared in finally, so a failing request does not leave it on a
                // thread that will serve other requests.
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
