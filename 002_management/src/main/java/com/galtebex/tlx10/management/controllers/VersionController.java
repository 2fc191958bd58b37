/*
 * Exposes GET /api/build, which returns the "version" entry read through
 * ApplicationConfiguration.getBuildProperty as the response body, or a 500 when reading fails.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.controllers.extensions.Paging;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/build" )
@Tag(name = "Simple Version Controller to get the current build.properties details")
public class VersionController implements Paging {

    @GetMapping("")
    @Operation(summary = "Get build.properties number")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public String getVersion(){
        try {
            return ApplicationConfiguration.getBuildProperty("version");
        } catch (IOException e) {
            // An IOException while reading becomes a 500 whose reason is the exception message,
            // and the cause is not attached to the thrown ResponseStatusException.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

}
