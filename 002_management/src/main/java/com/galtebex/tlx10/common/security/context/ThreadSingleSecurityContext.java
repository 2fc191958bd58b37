package com.galtebex.tlx10.common.security.context;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user and its groups for the current request thread. Set by the security context
 * initializers and cleared at the end of each request.
 */
public class ThreadSingleSecurityContext {

    private static final ThreadLocal<String> userName = new ThreadLocal<>();

    private static final ThreadLocal<List<String>> userGroups = new ThreadLocal<>();

    static void set(String name, List<String> groups) {
        userName.set(name);
        userGroups.set(new ArrayList<>(groups));
    }

    static void clear() {
        userName.remove();
        userGroups.remove();
    }

    public static boolean isUserInGroup(String group) {
        return getAllUserGroups().contains(group);
    }

    /**
     * The groups of the user, empty when no user is set on this thread.
     */
    public static List<String> getAllUserGroups() {
        List<String> groups = userGroups.get();
        return groups != null ? new ArrayList<>(groups) : new ArrayList<>();
    }

    /**
     * The user name, or null when no user is set on this thread.
     */
    public static String getLoggedUserName() {
        return userName.get();
    }
}
