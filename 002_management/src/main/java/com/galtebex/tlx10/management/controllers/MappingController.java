/*
 * Serves REST endpoints under /api/mapping that list, create, update and delete Credential records
 * linking an owner name to a system user name and an email. The list endpoint builds HQL text from
 * a search string through QueryBuilder, binds each condition's value as a named parameter and
 * appends an optional sort. It then runs a second count query with the same filter so PagedResult
 * can report totals. Writes go through UserMappingRepository, passing the logged-in user name from
 * ThreadSingleSecurityContext, and repository failures become 400 or 404 responses. Writes name
 * only ADMIN in AllowGroups, while the list names ADMIN and READ_ONLY.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.Credential;
import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContext;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.controllers.extensions.ApiPageable;
import com.galtebex.tlx10.management.controllers.extensions.Paging;
import com.galtebex.tlx10.management.models.MappedCredentialDTO;
import com.galtebex.tlx10.management.models.UserMappingPOJO;
import com.galtebex.tlx10.management.query.QueryBuilder;
import com.galtebex.tlx10.management.repositories.UserMappingRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.persistence.Query;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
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
@RequestMapping(path = "/api/mapping")
public class MappingController implements Paging {

    @Operation(summary = "Get a list of all XREF mappings")
    @ApiPageable
    @Parameter(name = "search", required = false, description = "Filter result using this format: field:value,field2>value,field3<value. Supports :,<,> 'equals(like), less than, greater than'")
    @GetMapping("getAll")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public Page<MappedCredentialDTO> getAll(Pageable p, Optional<String> search) {
        // The select aliases expose owner, systemUserName and ownerEmail as username,
        // mappedUsername and email, and the sort step below maps those names back to entity
        // properties.
        StringBuilder queryBuilder = new StringBuilder("select id as id, owner as username, systemUserName as mappedUsername, ownerEmail as email from Credential m");

        // An absent search becomes an empty string, and each returned Condition carries a
        // parameter name and a value that addParameterValues binds to both queries.
        List<QueryBuilder.Condition> conditions = QueryBuilder.buildSearchConditions(queryBuilder.toString(), search.orElse(""));

        // The filter fragment is kept on its own because the count query reuses it without the
        // select list or the order by.
        String queryResult = QueryBuilder.buildSearchQuery(conditions);
        queryBuilder.append(queryResult);

        // Only the first sort order of the Pageable is used, and any further orders are ignored;
        // with no sort, nothing is appended.
        Optional<Sort.Order> sorter = p.getSort().get().findFirst();

        // Client-facing aliases are translated to entity properties, so a request sorted by email
        // descending ends the query with " order by ownerEmail DESC"; other names pass through
        // unchanged.
        if(sorter.isPresent()){
            String property = sorter.get().getProperty();
            if("username".equals(property)){
                property = "owner";
            }
            if("mappedUsername".equals(property)){
                property = "systemUserName";
            }
            if("email".equals(property)){
                property = "ownerEmail";
            }

            // the sort property is written into the query, so only plain property paths are accepted
            if(property.matches("\\w+(\\.\\w+)*")){
                // A property that fails the pattern, such as one containing a space or
                // parenthesis, is dropped and the result stays unsorted rather than failing.
                queryBuilder.append(" order by ").append(property).append(" ").append(sorter.get().getDirection());
            }
        }

        Query query = UnitOfWork.getMappingSession().createQuery(queryBuilder.toString());
        addParameterValues(query, conditions);
        // The page content comes from the sorted query, and the total comes from a separate count
        // over the same filter and parameters.
        return PagedResult(query, p, getTotalMappingCount(queryResult, conditions), MappedCredentialDTO.class);
    }

    /**
     * The fragment is appended directly after "Credential m ", so it must be empty or a valid
     * continuation of that clause; a null single result would throw a NullPointerException when
     * intValue is called.
     */
    private int getTotalMappingCount(String queryResult, List<QueryBuilder.Condition> conditions) {
        Query countQuery = UnitOfWork.getMappingSession().createQuery("SELECT count(m) FROM Credential m " + queryResult);
        addParameterValues(countQuery, conditions);
        return ((Long) UnitOfWork.getSingleResultOrNull(countQuery)).intValue();
    }

    /**
     * This must run on every query built from the same condition list, because executing a query
     * that still has an unbound named parameter fails.
     */
    private void addParameterValues(Query query, List<QueryBuilder.Condition> conditions) {
        for (QueryBuilder.Condition condition : conditions){
            query.setParameter(condition.getName(), condition.getValue());
        }
    }

    @Operation(summary = "Create one or more XREF mappings")
    @ApiResponses(value = {
    @ApiResponse(responseCode = "200", description = "Successfully created mappings"),
    @ApiResponse(responseCode = "400", description = "Failed to create mapping, possibly duplicate records"),
    })
    @PostMapping("")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void add(@RequestBody UserMappingPOJO[] userMappings) throws Exception {
        // Mappings are created one at a time, and the first failure ends the loop, so later
        // entries in the array are never attempted.
        for (UserMappingPOJO userMapping : userMappings){
            try {
                UserMappingRepository.createUserMapping(userMapping.getUsername(), userMapping.getMappedUsername(), userMapping.getEmail(), ThreadSingleSecurityContext.getLoggedUserName());
            }
            catch(Exception ex){
                // Any exception from the repository becomes a 400 naming the rejected username,
                // mapped username and email, followed by the cause's message.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Error while creating user (" + userMapping.getUsername() + "," + userMapping.getMappedUsername() + "," + userMapping.getEmail() + ") " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    @Operation(summary = "Update a XREF mapping by id")
    @Parameter(name = "id", required = true, description = "The id to update")
    @PutMapping("{id}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void edit(@PathVariable("id") Long id, @RequestBody UserMappingPOJO userMapping){
        // A null lookup result is the not-found case and is answered with 404; otherwise the found
        // entity is updated with the new fields and the acting user.
        Credential credential = UserMappingRepository.getUserMappingById(id);
        if(credential!=null){
            UserMappingRepository.updateUserMapping(credential, userMapping.getUsername(), userMapping.getMappedUsername(), userMapping.getEmail(), ThreadSingleSecurityContext.getLoggedUserName());
        } else {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Credential with id " + id + " not found");
        }
    }

    @Operation(summary = "Delete a XREF mapping by id")
    @Parameter(name = "id", required = true, description = "The id to delete")
    @DeleteMapping("{id}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void delete(@PathVariable("id") Long id){
        // Only ResourceNotFoundException is mapped to 404, and other exceptions propagate
        // unchanged.
        try {
            UserMappingRepository.deleteUserMapping(id, ThreadSingleSecurityContext.getLoggedUserName());
        }
        catch(ResourceNotFoundException ex){
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, ex.getLocalizedMessage(), ex);
        }
    }

    @Operation(summary = "Delete multiple XREF mappings by id")
    @Parameter(name = "ids", required = true, description = "The ids to delete", example = "[1,2,3,4,5,6,7]")
    @DeleteMapping()
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void deleteMultiple(@RequestBody Long[] ids){
        try {
            // The loop stops at the first id that is not found and answers 404; ids before it have
            // already been passed to the repository for deletion.
            for(Long id : ids){
                UserMappingRepository.deleteUserMapping(id, ThreadSingleSecurityContext.getLoggedUserName());
            }
        }
        catch(ResourceNotFoundException ex){
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, ex.getLocalizedMessage(), ex);
        }
    }
}
