package com.galtebex.tlx10.management.query;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class QueryBuilder {

    /**
     * Build search query string
     * @param conditions list of conditions
     * @return search query string
     */
    public static String buildSearchQuery(List<Condition> conditions) {
        // An empty list gives "" so callers can append the result unconditionally. Otherwise the
        // result is " where " plus the parts joined by " and ", e.g. " where lower(name) like
        // :name_1 and age > :age_2".
        if (conditions.isEmpty()){
            return "";
        }

        return " where " + conditions.stream()
                .map(condition -> condition.getQueryPart())
                .collect(Collectors.joining(" and "));
    }

    /**
     * Parse search criteria and build search conditions list
     * @param initialQuery initial query
     * @param search search criteria string
     * @return search conditions list
     */
    public static List<Condition> buildSearchConditions(String initialQuery, String search) {
        List<Condition> conditions = new ArrayList<>();
        // An empty search gives no conditions and skips alias parsing.
        if (search.isEmpty()){
            return conditions;
        }

        Map<String, String> aliasMap = new HashMap<>();
        // Maps an alias to the word before "as": " Client as c" maps c to Client. A search field
        // equal to an alias is replaced by that word, and the first mapping wins.
        Pattern aliasPattern = Pattern.compile("\\s([a-zA-Z]+)\\sas\\s([a-zA-Z0-9]+)");
        Matcher aliasMatcher = aliasPattern.matcher(initialQuery);
        while (aliasMatcher.find()) {
            if (!aliasMap.containsKey(aliasMatcher.group(2).trim()))
                aliasMap.put(aliasMatcher.group(2).trim(), aliasMatcher.group(1).trim());
        }
        // Each term is field, operator, value. The appended comma ends the last term. "<=" and
        // ">=" are tried before "<" and ">", and neither field nor value may contain ":".
        // "name:ab,age>=3" yields (name, :, ab) and (age, >=, 3).
        Pattern pattern= Pattern.compile("([^:]+?)(:|<=|<|>=|>)([^:]+?),");
        Matcher matcher = pattern.matcher(search + ",");

        int i = 1;
        while (matcher.find()) {
            String field = aliasMap.containsKey(matcher.group(1)) ? aliasMap.get(matcher.group(1)) : matcher.group(1);
            // the field name is put into the query text, so only plain identifiers are accepted
            if (!field.matches("[A-Za-z0-9_]+")) {
                throw new IllegalArgumentException("Invalid search field");
            }
            String operation = matcher.group(2);
            String value = matcher.group(3);
            // The running index keeps parameter names unique when a field repeats: "age>1,age<5"
            // yields age_1 and age_2.
            conditions.add(new Condition(field, operation, value, field + "_" + i));
            i++;
        }

        return conditions;
    }

    public static class Condition {
        private String field;
        private String operation;
        private String value;
        private String name;

        public Condition(String field, String operation, String value, String name) {
            this.field = field;
            this.operation = operation;
            this.value = value;
            this.name = name;
        }

        public String getField() {
            return field;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            switch(this.operation) {
                case ":":
                    // Yields "%abc%" for a case-insensitive substring match against lower(field).
                    return String.format("%%%s%%", value.toLowerCase());
                case ">":
                case "<=":
                    // For a yyyy-MM-dd value D, the bound moves to the start of the next day in
                    // the system zone, which getQueryPart compares with < and >=, so "<= D"
                    // includes all of D and "> D" excludes all of D but not the next midnight.
                    // The regex checks only the shape, so an impossible date makes LocalDate.parse
                    // throw. Other values stay strings.
                    if (isDate()) {
                        LocalDate localDate = LocalDate.parse(value).plusDays(1);
                        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    }
                    return value;
                case ">=":
                case "<":
                    // ">= D" and "< D" compare against the start of D itself.
                    if (isDate()) {
                        LocalDate localDate = LocalDate.parse(value);
                        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    }
                    return value;
                default:
                    // Only the five operators produced by buildSearchConditions are valid here and
                    // in getQueryPart.
                    throw new RuntimeException("Invalid query operation");
            }
        }

        public String getQueryPart() {
            String queryPart = "";
            switch(this.operation) {
                case ":":
                    queryPart = String.format("lower(%s) like :%s", field, name);
                    break;
                case ">":
                    queryPart = String.format(isDate() ? "%s >= :%s" : "%s > :%s", field, name);
                    break;
                case "<":
                    queryPart = String.format("%s < :%s", field, name);
                    break;
                case ">=":
                    queryPart = String.format("%s >= :%s", field, name);
                    break;
                case "<=":
                    queryPart = String.format(isDate() ? "%s < :%s" : "%s <= :%s", field, name);
                    break;
                default:
                    throw new RuntimeException("Invalid query operation");
            }
            return queryPart;
        }

        /**
         * A yyyy-MM-dd value, which the date bounds of getValue and getQueryPart apply to.
         */
        private boolean isDate() {
            return value.matches("^\\d{4}-\\d{2}-\\d{2}$");
        }

    }
}
