/*
 * Exposes an admin-only POST endpoint that asks ManagementApplication to restart the web server
 * and reports the outcome. A normal return from restart() yields 200 with a short text body, and
 * any exception becomes a 500. Per the documented responses, a 200 means only that the restart was
 * initiated, so callers must poll until the server answers again.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.management.ManagementApplication;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controller to do application related operations
 */

@RestController
@RequestMapping(path = "/api/application")
public class ApplicationController {

    /**
     * REST API call to initiate a webserver restart
     */
    @Operation(summary = "Restart the webserver")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Restart successfully initiated, wait/poll until restarted"),
            @ApiResponse(responseCode = "500", description = "An error occurred while initiating restart")
    })
    @PostMapping("restartWebServer")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public Object restartWebServer() {
        try {
            // If this throws, the 200 below is never built and the catch maps the failure instead.
            ManagementApplication.restart();
            return ResponseEntity.status(HttpStatus.OK).body("Restart initiated");
        } catch (Exception e) {
            // The reason text ends with the exception message, which reads "null" when the
            // exception carries none.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to restart application: " + e.getMessage());
        }
    }
}
