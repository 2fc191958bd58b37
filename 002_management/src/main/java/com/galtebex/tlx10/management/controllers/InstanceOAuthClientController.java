/*
 * Serves the REST endpoints for the OAuth client records of one instance, whose identifier comes
 * from the path prefix. Listing builds a query over Client entities filtered by that instance,
 * optionally orders it by the first requested sort property, and pages it through PagedResult. The
 * row count and row transformer both come from InstanceClientRepository. Each remaining endpoint
 * delegates to the repository and turns exceptions into status codes: IllegalStateException
 * becomes 400, and other failures become 500, except in create, where every failure becomes 400.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.controllers.extensions.ApiPageable;
import com.galtebex.tlx10.management.controllers.extensions.Paging;
import com.galtebex.tlx10.management.models.InstanceClientDTO;
import com.galtebex.tlx10.management.repositories.InstanceClientRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.persistence.Query;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/instance/{instanceIdentifier}/client")
public class InstanceOAuthClientController implements Paging {
    /**
     * One constant names the client path variable in both the URL templates and the Swagger
     * parameter docs, so the two cannot drift apart.
     */
    private static final String CLIENT_IDENTIFIER_PARAMETER = "clientID";
    private static final  Logger log = LoggerFactory.getLogger(InstanceOAuthClientController.class);

    @ApiPageable
    @Operation(summary = "Get a list of all OAuth Clients")
    @GetMapping(value = "getAll")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public Page<InstanceClientDTO> getAll(@PathVariable("instanceIdentifier") String identifier, Pageable pageable) {
        // The instance id is bound as a named parameter instead of being concatenated into the
        // query text.
        StringBuilder queryBuilder = new StringBuilder("SELECT c FROM Client c WHERE applicationInstanceId = :applicationInstanceId");
        // Only the first sort order is applied, and only when its property passes the pattern
        // check below.
        Optional<Sort.Order> sorter = pageable.getSort().get().findFirst();
        // only plain property names may be appended to the query
        if(sorter.isPresent() && sorter.get().getProperty().matches("[A-Za-z_][A-Za-z0-9_.]*")){
            queryBuilder.append(" order by ")
                    .append(sorter.get().getProperty())
                    .append(" ")
                    .append(sorter.get().getDirection());
        }

        Query query = UnitOfWork.getSettingsSession().createQuery(queryBuilder.toString());
        query.setParameter("applicationInstanceId", identifier);

        // The total comes from the repository's count for this instance. The transformer converts
        // each Client row into an InstanceClientDTO.
        return PagedResult(query,
                pageable, InstanceClientRepository.getTotalClientsCount(identifier), InstanceClientRepository.instanceClientTransformer());

    }

    @Operation(summary = "Get a specific OAuth client", description = "Get OAuth client")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier"),
                         @Parameter(name = CLIENT_IDENTIFIER_PARAMETER, required = true, description = "The client identifier")})
    @ApiResponse(responseCode = "400", description = "An error occurred while retreiving instance")
    @GetMapping("/{" + CLIENT_IDENTIFIER_PARAMETER + "}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public InstanceClientDTO getClient(@PathVariable("instanceIdentifier") String identifier,
                                       @PathVariable(CLIENT_IDENTIFIER_PARAMETER) String clientIdentifier) {
        try {
            return InstanceClientRepository.getById(identifier, clientIdentifier);
        }
        catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }
        catch (Exception e) {
            // Only unexpected failures are logged with their stack trace. An IllegalStateException
            // goes back to the caller as 400 without logging.
            log.error("Failed to get instance client", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }

    }

    @Operation(summary = "Create a new OAuth client", description = "This will create a new registered OAuth client")
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully created"),
            @ApiResponse(responseCode = "400", description = "An error occurred while creating client")})
    @PostMapping
    @AllowGroups(AllowGroupsValue.ADMIN)
    public InstanceClientDTO create(@PathVariable("instanceIdentifier") String identifier,
                                    @RequestBody InstanceClientDTO instance) {
        InstanceClientDTO result = null;

        // Every failure from createNew is logged and reported as 400 with the exception's message.
        try {
            result = InstanceClientRepository.createNew(identifier, instance);
        } catch (Exception e) {
            log.error("Failed to create instance client", e);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }

        return result;
    }

    @Operation(summary = "Delete a specific OAuth client", description = "Will delete OAuth client")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier"),
                         @Parameter(name = CLIENT_IDENTIFIER_PARAMETER, required = true, description = "The client identifier to delete")})
    @DeleteMapping(value = "/{" + CLIENT_IDENTIFIER_PARAMETER + "}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void delete(@PathVariable("instanceIdentifier") String identifier,
                       @PathVariable(CLIENT_IDENTIFIER_PARAMETER) String clientIdentifier){
        try {
            // Any failure becomes a 500 response and, unlike in create, is not logged.
            InstanceClientRepository.deleteByIdentifier(identifier, clientIdentifier);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }
    }

    @Operation(summary = "Update a specific OAuth client", description = "Will update OAuth client")
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully updated"),
            @ApiResponse(responseCode = "400", description = "An error occurred while updating instance")})
    @PutMapping(value = "/{" + CLIENT_IDENTIFIER_PARAMETER + "}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public InstanceClientDTO update(@PathVariable("instanceIdentifier") String identifier,
                                    @RequestBody InstanceClientDTO instance){
        try {
            // The clientID path segment is not bound here. updateInstance receives only the
            // instance identifier and the request body.
            return InstanceClientRepository.updateInstance(identifier, instance);
        }
        catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }
    }
}
