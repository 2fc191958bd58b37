package com.galtebex.tlx10.common.persistence;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * One unit of work per request: committed when the request ends, rolled back when it throws.
 */
public class UnitOfWorkFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        UnitOfWork.start();
        try {
            chain.doFilter(request, response);
        } catch (IOException | ServletException | RuntimeException e) {
            UnitOfWork.rollback();
            throw e;
        }
        UnitOfWork.complete();
    }
}
