/*
 * A servlet filter that passes a wrapper on down the chain when the Authorization header is
 * present but blank. The wrapper hides that header from all three header lookups, and every other
 * request goes on unchanged. Name matching ignores case, as HTTP header names do.
 */
package com.galtebex.tlx10.management.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Removes an empty Authorization header, so that the request counts as one without credentials.
 */
public class EmptyAuthorizeHeaderResolveFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // isBlank is true for an empty value and for one made only of whitespace, for example ""
        // or "   ". A missing header is null and takes the else branch.
        if (header != null && header.isBlank()) {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getHeader(String name) {
                    return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) ? null : super.getHeader(name);
                }

                @Override
                public Enumeration<String> getHeaders(String name) {
                    // Returns an empty enumeration rather than null, as a request without the
                    // header would report.
                    return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
                }

                @Override
                public Enumeration<String> getHeaderNames() {
                    // Copies the names into a list, drops Authorization and enumerates the rest,
                    // so the header list agrees with getHeader returning null.
                    return Collections.enumeration(Collections.list(super.getHeaderNames()).stream()
                            .filter(name -> !HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)).toList());
                }
            }, response);
        } else {
            chain.doFilter(request, response);
        }
    }
}
