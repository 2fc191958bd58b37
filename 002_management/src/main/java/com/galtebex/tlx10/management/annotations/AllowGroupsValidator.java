/*
 * Wraps every method carrying AllowGroups and lets the call through only when the current user
 * passes one of the listed group checks; otherwise it answers 401 without running the method. The
 * group names come from the DEFAULT configuration instance.
 */
package com.galtebex.tlx10.management.annotations;

import com.galtebex.tlx10.common.persistence.Configuration;
import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContext;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class AllowGroupsValidator {

    @Around(value = "@annotation(AllowGroups)")
    public Object validator(ProceedingJoinPoint call) throws Throwable {

        MethodSignature signature  = (MethodSignature) call.getSignature();
        Method method = signature.getMethod();

        AllowGroups allowedGroupsAnnotation = method.getAnnotation(AllowGroups.class);
        AllowGroupsValue[] value =  allowedGroupsAnnotation.value();

        boolean isAuthorized = false;

        // ADMIN is checked first, and a null admin group setting lets every caller pass.
        if (Arrays.stream(value).anyMatch(g -> g.equals(AllowGroupsValue.ADMIN))) {
            String adminGroup = Configuration.getInstance("DEFAULT").getAdminGroup();
            if (adminGroup == null) {
                // No admin group set
                isAuthorized = true;
            }
            else if (ThreadSingleSecurityContext.isUserInGroup(adminGroup)) {
                isAuthorized = true;
            }
        }

        // READ_ONLY is consulted only if the admin check failed. Example: AllowGroups({ADMIN})
        // with an admin group set rejects a user who is only in the read-only group, because that
        // group is never checked.
        if (!isAuthorized && Arrays.stream(value).anyMatch(g -> g.equals(AllowGroupsValue.READ_ONLY))) {
            String readonlyGroup = Configuration.getInstance("DEFAULT").getReadOnlyGroup();
            if (readonlyGroup == null) {
                // No read-only group set
                isAuthorized = true;
            }
            else if (ThreadSingleSecurityContext.isUserInGroup(readonlyGroup)) {
                isAuthorized = true;
            }
        }

        if (isAuthorized) {
            return call.proceed();
        }

        else {
            HttpServletResponse response =
                    ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
            // The error is written straight to the servlet response and null is returned, so the
            // annotated method never runs; this needs a servlet request bound to the current
            // thread.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), "User does not have access to this resource");

            return null;
        }

    }


}
