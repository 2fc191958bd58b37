/*
 * Wraps any servlet filter so that OncePerRequestFilter's bookkeeping decides whether it runs. The
 * wrapped filter gets the same request, response and chain, and it must continue the chain itself.
 */
package com.galtebex.tlx10.management.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs the delegate filter once per request, not again on forwards or error dispatches.
 */
public class OncePerRequestDelegateFilter extends OncePerRequestFilter {

    private final Filter delegate;

    public OncePerRequestDelegateFilter(Filter delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // If the delegate never calls chain.doFilter, processing of the request stops inside it.
        delegate.doFilter(request, response, chain);
    }
}
