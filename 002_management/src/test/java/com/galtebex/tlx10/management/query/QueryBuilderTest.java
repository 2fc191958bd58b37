/*
 * Tests how QueryBuilder turns a comma-separated search string into Conditions. Aliases from the
 * select list map back to their fields, and the where clause gets numbered named parameters. Date
 * bounds are widened to whole days in the system time zone.
 */
package com.galtebex.tlx10.management.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {

    private static final String QUERY = "select id as id, owner as username, systemUserName as mappedUsername from Credential m";

    @Test
    void parsesTermsAliasesAndBuildsTheWhereClause() {
        List<QueryBuilder.Condition> conditions = QueryBuilder.buildSearchConditions(QUERY, "username:Bo,id>=3,id<9,id>1,id<=7");

        // "username" resolves to owner through "owner as username" in the select list; id maps to
        // itself.
        assertEquals(List.of("owner", "id", "id", "id", "id"), conditions.stream().map(QueryBuilder.Condition::getField).toList());
        // Text terms become lower(...) like, and parameters are named field_index, counted from 1
        // across all terms.
        assertEquals(" where lower(owner) like :owner_1 and id >= :id_2 and id < :id_3 and id > :id_4 and id <= :id_5",
                QueryBuilder.buildSearchQuery(conditions));
        // "Bo" is lowercased and wrapped in % for a contains match.
        assertEquals("%bo%", conditions.get(0).getValue());
        assertEquals("3", conditions.get(1).getValue());

        assertTrue(QueryBuilder.buildSearchConditions(QUERY, "").isEmpty());
        assertEquals("", QueryBuilder.buildSearchQuery(List.of()));
        // A field that is not a plain name is rejected before any SQL is built.
        assertThrows(IllegalArgumentException.class, () -> QueryBuilder.buildSearchConditions(QUERY, "owner) or (1=1:x"));
    }

    @Test
    void dateBoundsCoverWholeDays() {
        Date start = startOf(LocalDate.of(2024, 3, 1));
        Date nextDay = startOf(LocalDate.of(2024, 3, 2));

        // For > and <= the bound is the start of the next day; for >= and < it is the start of the
        // day itself.
        assertEquals(nextDay, condition("d>2024-03-01").getValue());
        assertEquals(nextDay, condition("d<=2024-03-01").getValue());
        assertEquals(start, condition("d>=2024-03-01").getValue());
        assertEquals(start, condition("d<2024-03-01").getValue());
        // The date is parsed only when getValue is called, so the impossible 30 February fails
        // there rather than at build time.
        assertThrows(DateTimeParseException.class, () -> condition("d>2024-02-30").getValue());

        // "=" is not a handled operator, so getValue and getQueryPart both throw.
        QueryBuilder.Condition unknown = new QueryBuilder.Condition("d", "=", "x", "d_1");
        assertThrows(RuntimeException.class, unknown::getValue);
        assertThrows(RuntimeException.class, unknown::getQueryPart);
    }

    private static QueryBuilder.Condition condition(String search) {
        // This select list has no aliases, so the field d is used as written.
        return QueryBuilder.buildSearchConditions("select h from History h", search).get(0);
    }

    private static Date startOf(LocalDate day) {
        // Midnight in the default time zone, which is what the expected bounds compare against.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
