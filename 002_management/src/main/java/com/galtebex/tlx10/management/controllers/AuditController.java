package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.audit.AdministrativeActionHistory;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.audit.LogonHistory;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.controllers.extensions.ApiPageable;
import com.galtebex.tlx10.management.controllers.extensions.Paging;
import com.galtebex.tlx10.management.query.QueryBuilder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.persistence.Query;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to perform audit related operations (e.g. clear logon history)
 */

@RestController
@RequestMapping(path = "/api/audit")
@Tag(name = "Operations pertaining to Audit History")
public class AuditController implements Paging {

    /**
     * REST API call to clear logon history
     */
    @GetMapping("clearLogonHistory")
    @Operation(summary = "This will clear the logon history")
    @ApiResponse(responseCode = "200", description = "Successfully cleared audit history")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void clearLogonHistory() {
        // Bulk HQL delete with no filter, so every LogonHistory row is removed in one statement.
        UnitOfWork.getSettingsSession().createQuery("delete from LogonHistory").executeUpdate();
    }

    /**
     * Get number of logon history records for paging
     *
     * @param query      query to use
     * @param conditions conditions
     * @return returns number of records for paging
     */
    private int getLogonHistoryCount(String query, List<QueryBuilder.Condition> conditions) {
        // Reuses the same search fragment and conditions as the page query so the total matches
        // the filtered rows. Ordering is left out because it does not affect a count.
        Query countQuery = UnitOfWork.getSettingsSession().createQuery("select count(lh) from LogonHistory lh " + query);
        addParameterValues(countQuery, conditions);

        // An HQL count returns a Long. intValue wraps for counts above Integer.MAX_VALUE.
        return ((Long) UnitOfWork.getSingleResultOrNull(countQuery)).intValue();
    }

    /**
     * REST API call to get logon history for specified parameters
     *
     * @param p      paging parameters
     * @param search search parameter
     * @return Returns paged list of records in logon history matching the criteria specified.
     */
    @GetMapping("logonHistory")
    @ApiPageable
    @Parameter(name = "search", required = false, description = "Filter result using this format: field:value,field2>value,field3<value. Supports " +
            ":,<,> 'equals(like), less than, greater than'")
    @Operation(summary = "This will return a list of the logon history")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public Page<LogonHistory> getLogonHistory(Pageable p, Optional<String> search) {
        StringBuilder queryBuilder = new StringBuilder("select lh from LogonHistory lh");

        // An absent search parameter is passed on as an empty string.
        List<QueryBuilder.Condition> conditions = QueryBuilder.buildSearchConditions(queryBuilder.toString(), search.orElse(""));
        String queryResult = QueryBuilder.buildSearchQuery(conditions);
        queryBuilder.append(queryResult);

        // Only the first sort order of the Pageable is used; any further orders are ignored.
        Optional<Sort.Order> sorter = p.getSort().get().findFirst();
        // only plain property names may be put into the query text
        if (sorter.isPresent() && sorter.get().getProperty().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            // Direction is an enum, so only ASC or DESC is appended. Order by must follow the
            // search fragment.
            queryBuilder.append(" order by ").append(sorter.get().getProperty()).append(" ").append(sorter.get().getDirection());
        }

        Query query = UnitOfWork.getSettingsSession().createQuery(queryBuilder.toString());

        // Parameters can only be bound once the full query text exists. Each condition name must
        // match a named placeholder in the fragment.
        addParameterValues(query, conditions);

        // The total comes from a separate count query with the same filter and parameters.
        return PagedResult(query, p, getLogonHistoryCount(queryResult, conditions));

    }

    /**
     * REST API call to get administrative action history for specified parameters
     *
     * @param p      paging parameters
     * @param search search parameter
     * @return paged List of records in administrative action history matching the criteria specified.
     */
    @GetMapping("administrativeActionHistory")
    @ApiPageable
    @Parameter(name = "search", required = false, description = "Filter result using this format: field:value,field2>value,field3<value. Supports " +
            ":,<,> 'equals(like), less than, greater than'")
    @Operation(summary = "This will return a list of the administrative action history")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public Page<AdministrativeActionHistory> getAdministrativeActionHistory(Pageable p, Optional<String> search) {
        StringBuilder queryBuilder = new StringBuilder("select h from AdministrativeActionHistory h ");

        List<QueryBuilder.Condition> conditions = QueryBuilder.buildSearchConditions(queryBuilder.toString(), search.orElse(""));
        String queryResult = QueryBuilder.buildSearchQuery(conditions);
        queryBuilder.append(queryResult);

        Optional<Sort.Order> sorter = p.getSort().get().findFirst();
        // only plain property names may be put into the query text
        if (sorter.isPresent() && sorter.get().getProperty().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            queryBuilder.append(" order by ").append(sorter.get().getProperty()).append(" ").append(sorter.get().getDirection());
        }

        // This entity is read through the mapping session, whereas logon history uses the settings
        // session. The count and delete for this entity must use the mapping session too.
        Query query = UnitOfWork.getMappingSession().createQuery(queryBuilder.toString());

        addParameterValues(query, conditions);

        return PagedResult(query, p, getAdministrativeActionHistoryCount(queryResult, conditions));
    }

    /**
     * Get number of administrative action history records for paging
     *
     * @param query      query to use
     * @param conditions conditions
     * @return returns number of records for paging
     */
    public int getAdministrativeActionHistoryCount(String query, List<QueryBuilder.Condition> conditions) {
        // Takes the same search fragment and conditions as the page query, so paging totals agree
        // with the rows returned.
        Query countQuery = UnitOfWork.getMappingSession().createQuery("select count(h) from AdministrativeActionHistory h " + query);
        addParameterValues(countQuery, conditions);

        // count returns a Long. Totals above Integer.MAX_VALUE wrap when converted to int.
        return ((Long) UnitOfWork.getSingleResultOrNull(countQuery)).intValue();
    }

    /**
     * REST API call for clearing administrative action history
     */
    @GetMapping("clearAdministrativeActionHistory")
    @Operation(summary = "This will clear the administrative action history")
    @ApiResponse(responseCode = "200", description = "Successfully cleared administrative action history")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void clearAdministrativeActionHistory() {
        // Bulk delete with no filter that empties the whole AdministrativeActionHistory table.
        UnitOfWork.getMappingSession().createQuery("delete from AdministrativeActionHistory").executeUpdate();
    }

    /**
     * Add parameters for search query
     *
     * @param query      query
     * @param conditions list of query conditions
     */
    private void addParameterValues(Query query, List<QueryBuilder.Condition> conditions) {
        // Sets one named parameter per condition. With no conditions the query runs without
        // parameters.
        for (QueryBuilder.Condition condition : conditions) {
            query.setParameter(condition.getName(), condition.getValue());
        }
    }

}
