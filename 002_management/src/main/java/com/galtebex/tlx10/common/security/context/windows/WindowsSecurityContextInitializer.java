package com.galtebex.tlx10.common.security.context.windows;

import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContextInitializer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;

import waffle.servlet.WindowsPrincipal;

/**
 * Fills the thread context from a Windows principal: its name is the user name and the names of
 * its groups are the groups. The principal can be kept in the HTTP session for later requests.
 */
public class WindowsSecurityContextInitializer extends ThreadSingleSecurityContextInitializer {

    private static final String SESSION_ATTRIBUTE = WindowsSecurityContextInitializer.class.getName() + ".PRINCIPAL";

    /**
     * The Windows principal saved in the HTTP session, or null when there is none.
     */
    public WindowsPrincipal getSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null ? (WindowsPrincipal) session.getAttribute(SESSION_ATTRIBUTE) : null;
    }

    public void initContextDirectly(HttpServletRequest request, WindowsPrincipal principal) {
        initContext(principal.getName(), new ArrayList<>(principal.getGroups().keySet()));
    }

    public void saveSecurityContextToSession(HttpServletRequest request, WindowsPrincipal principal) {
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE, principal);
    }

    public void initContextBasedOnSession(HttpServletRequest request) {
        initContextDirectly(request, getSession(request));
    }
}
