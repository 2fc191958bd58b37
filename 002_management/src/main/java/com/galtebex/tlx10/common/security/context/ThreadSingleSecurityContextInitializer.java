package com.galtebex.tlx10.common.security.context;

import java.util.List;

/**
 * Base of the initializers that fill the ThreadSingleSecurityContext from a sign-in.
 */
public abstract class ThreadSingleSecurityContextInitializer {

    protected static void initContext(String userName, List<String> groups) {
        ThreadSingleSecurityContext.set(userName, groups);
    }

    public static void clearContext() {
        ThreadSingleSecurityContext.clear();
    }
}
