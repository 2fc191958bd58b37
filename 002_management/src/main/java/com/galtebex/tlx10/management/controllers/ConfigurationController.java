package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.configuration.ConfigurationProperties;
import com.galtebex.tlx10.common.configuration.OptionsHelper;
import com.galtebex.tlx10.common.configuration.annotations.TLConfigurationProperty;
import com.galtebex.tlx10.common.persistence.Configuration;
import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.security.context.ThreadSingleSecurityContext;
import com.galtebex.tlx10.common.util.ReflectionUtil;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.models.PropertyDTO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controller to do all configuration related things.
 */

@RestController
@RequestMapping(path = "/api/configuration")
public class ConfigurationController {

    /**
     * REST API call to update one or more property values for an instance of the TL.
     *
     * @param identifier      The identifier of the TL instance
     * @param propertyValues  Map containing the property name and value
     * @throws IOException when IO exception occurs in the TL application
     */
    @Operation(summary = "Update one or more property values for a specific TL instance")
    @Parameters(
            @Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier")
    )
    @PutMapping(value = "updatePropertyValues/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void updatePropertyValue(@PathVariable(value = "instanceIdentifier") String identifier, @RequestBody Map<String, String> propertyValues) throws IOException {
        // Only the global call passes null, since the path variable is otherwise required. Global
        // values therefore live under the DEFAULT instance.
        if (identifier == null) {
            identifier = "DEFAULT";
        }
        Configuration configInstance = Configuration.getInstance(identifier);

        // Keys are applied one by one and not as a unit. If an IOException occurs partway, earlier
        // keys stay changed. An empty map changes nothing.
        for (String prop : propertyValues.keySet()) {
            // A JSON null value deletes the property instead of storing an empty value.
            if (propertyValues.get(prop) == null) {
                configInstance.deletePropertyValue(prop);
            } else {
                configInstance.updatePropertyValue(prop, propertyValues.get(prop));
            }
        }
    }

    /**
     * REST API call to update one or more global property values.
     *
     * @param propertyValues  Map containing the property name and value
     * @throws IOException when IO exception occurs in the TL application
     */
    @Operation(summary = "Update one or more global property values")
    @PutMapping(value = "updatePropertyValues")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void updateGlobalPropertyValue(@RequestBody Map<String, String> propertyValues) throws IOException {
        // Passing null makes updatePropertyValue write to the DEFAULT instance.
        updatePropertyValue(null, propertyValues);
    }

    /**
     * REST API call to get the value for a property for an instance of the TL.
     * @param propertyName The name of the property
     * @param identifier The identifier of the TL instance
     * @return The value of the property
     */
    @Operation(summary = "Get the value for a specific property for a specific TL instance")
    @Parameters({
            // instanceIdentifier comes from the path, while propertyName is a query parameter.
            @Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier"),
            @Parameter(name = "propertyName", required = true, description = "The property to get")
    })
    @GetMapping(value = "getPropertyValue/{instanceIdentifier}")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public String getPropertyValue(@RequestParam(required = true) String propertyName, @PathVariable(value = "instanceIdentifier") String identifier) {
        // DefaultAdvice has already answered 404 for an unknown identifier before this runs. The
        // value "all" is not checked there.
        return Configuration.getInstance(identifier).getPropertyValue(propertyName);
    }

    /**
     * REST API call to get all properties related to an instance of the TL
     * @param identifier The identifier of the TL instance
     * @return List of properties and their value that are used for the application instance specified.
     */
    @Operation(summary = "Get all properties for a specific TL instance")
    @Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier")
    @GetMapping(value = "getProperties/{instanceIdentifier}")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public List<PropertyDTO> getProperties(@PathVariable(value = "instanceIdentifier") String identifier) {
        // getFields returns only public fields, including inherited ones. Reflection guarantees no
        // particular order.
        List<Field> allProperties = Arrays.asList(ConfigurationProperties.class.getFields());

        // Only fields carrying TLConfigurationProperty with isGlobal false are listed. Global ones
        // are served by getGlobalProperties.
        List<PropertyDTO> configurationProperties = allProperties.stream()
                .filter(field -> field.getAnnotation(TLConfigurationProperty.class) != null && !field.getAnnotation(TLConfigurationProperty.class).isGlobal())
                .map(field -> {
                    TLConfigurationProperty tlAnnotations = field.getAnnotation(TLConfigurationProperty.class);
                    // The field's string constant is the property key in storage, not the Java
                    // field name.
                    String propertyName = ReflectionUtil.getStringConstantValue(field);

                    return new PropertyDTO(propertyName, Configuration.getInstance(identifier).getPropertyValue(propertyName), tlAnnotations.category().getName(), tlAnnotations.isRequired(), tlAnnotations.isSubCategorySelector(), tlAnnotations.subCategory().getName(), tlAnnotations.parentPropertyName(), tlAnnotations.friendlyName(), tlAnnotations.fieldType().getName(), tlAnnotations.sortOrder(), OptionsHelper.getOptionsByProperty(field));
                }).collect(Collectors.toList());

        // The sort is stable, so properties within one category keep reflection order. sortOrder
        // is passed to the client and not used here.
        configurationProperties.sort(Comparator.comparing(PropertyDTO::getCategory));

        return configurationProperties;
    }

    /**
     * REST API call to get all global properties
     * @return List of global settings for the application
     */
    @Operation(summary = "Get all global TL properties")
    @GetMapping(value = "getProperties")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public List<PropertyDTO> getGlobalProperties() {
        List<Field> allProperties = Arrays.asList(ConfigurationProperties.class.getFields());

        List<PropertyDTO> configurationProperties = allProperties.stream()
                .filter(field -> field.getAnnotation(TLConfigurationProperty.class) != null && field.getAnnotation(TLConfigurationProperty.class).isGlobal())
                .map(field -> {
                    TLConfigurationProperty tlAnnotations = field.getAnnotation(TLConfigurationProperty.class);
                    String propertyName = ReflectionUtil.getStringConstantValue(field);

                    // Global values are read from DEFAULT, the same instance that
                    // updateGlobalPropertyValue writes to.
                    return new PropertyDTO(propertyName, Configuration.getInstance("DEFAULT").getPropertyValue(propertyName), tlAnnotations.category().getName(), tlAnnotations.isRequired(), tlAnnotations.isSubCategorySelector(), tlAnnotations.subCategory().getName(), tlAnnotations.parentPropertyName(), tlAnnotations.friendlyName(), tlAnnotations.fieldType().getName(), tlAnnotations.sortOrder(), OptionsHelper.getOptionsByProperty(field));
                }).collect(Collectors.toList());

        // Groups by category name only, and ties keep reflection order.
        configurationProperties.sort(Comparator.comparing(PropertyDTO::getCategory));

        return configurationProperties;
    }

    /**
     * REST API call to get all user groups
     * @return Returns a list of all the user groups available for the currently logged in user
     */
    @Operation(summary = "Get all available user groups for the current user")
    @GetMapping(value = "getUserGroups")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public List<String> getUserGroups() {
        // Returns the groups of the user bound to the current request thread.
        return ThreadSingleSecurityContext.getAllUserGroups();
    }

    /**
     * REST API call to reload database connection
     * @return Message indicating whether the database connection could be (re)established.
     */
    @Operation(summary = "Reload mapping database connection (will also test the connection first)")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully restarted"),
            @ApiResponse(responseCode = "500", description = "Failed to reload database connection")
    })
    @GetMapping(value = "reloadDatabaseConnection")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public Object reloadDatabaseConnection() {
        // The connection is tested first. When the test fails, reloadMappingSession is never
        // called and a 500 is returned.
        if (!UnitOfWork.testConnection()) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Connection could not be established");
        }

        try {
            // Any exception during the reload becomes a 500 that includes its message.
            UnitOfWork.reloadMappingSession();
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to reload database: " + e.getMessage());
        }
        return ResponseEntity.status(HttpStatus.OK).body("Database connection valid and restarted");
    }
}
