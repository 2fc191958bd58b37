package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.persistence.UnitOfWork;

import org.springframework.http.HttpStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Default advice which applies to all REST controllers
 */
@ControllerAdvice(annotations = RestController.class)
public class DefaultAdvice {

    /**
     * Default ModelAttribute for use in all REST controllers, to check applicationInstanceIdentifier, it will initiate a 404 if it doesn't exists
     *
     * @param identifier appication instance to check for
     * @param model      required for ModelAttribute to obtain the application instance identifier
     */
    @ModelAttribute
    public void validateInstanceIdentifier(@PathVariable(name = "instanceIdentifier", required = false) String identifier, Model model) {
        // Runs before every handler in a RestController, but only checks requests whose path has
        // an instanceIdentifier. "all" matches in any letter case and skips the check.
        if (identifier != null && !identifier.equalsIgnoreCase("all")) {
            // An instance counts as existing when at least one ConfigurationProperty row carries
            // its id. Many rows share an id, so one result is enough.
            Object result = UnitOfWork.getSingleResultOrNull(
                    UnitOfWork.getSettingsSession().createQuery(
                                    "SELECT c.applicationInstanceId FROM ConfigurationProperty c " +
                                            "WHERE c.applicationInstanceId = :identifier")
                            .setParameter("identifier", identifier)
                            .setMaxResults(1));
            if (result == null) {
                // Throwing here stops the handler from running, and the caller gets a 404.
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Instance with with id '" + identifier + "' does not exist");
            }
        }
    }
}
