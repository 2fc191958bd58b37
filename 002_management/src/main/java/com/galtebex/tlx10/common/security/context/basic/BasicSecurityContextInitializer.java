package com.galtebex.tlx10.common.security.context.basic;

import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContextInitializer;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Fills the thread context from a Spring Security authentication: its name is the user name and
 * its authorities are the groups.
 */
public class BasicSecurityContextInitializer extends ThreadSingleSecurityContextInitializer {

    public void initContextDirectly(HttpServletRequest request, Authentication authentication) {
        List<String> groups = new ArrayList<>();
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            groups.add(authority.getAuthority());
        }
        initContext(authentication.getName(), groups);
    }
}
