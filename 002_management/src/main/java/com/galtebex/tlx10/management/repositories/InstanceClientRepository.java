/*
 * Maps the OAuth client rows of one application instance to and from InstanceClientDTO. Writes go
 * through updateClientFields, which fills defaults into the DTO and flattens its lists into
 * comma-separated columns on Client. Reads go through updateInstanceField, which splits those
 * columns back into lists. Every client query filters by the instance identifier, and all work
 * uses the settings session from UnitOfWork.
 */
package com.galtebex.tlx10.management.repositories;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.oauth.Client;
import com.galtebex.tlx10.management.models.InstanceClientDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.TypedTupleTransformer;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;

public class InstanceClientRepository {

    private static final String REQUIRE_PROOF_KEY = "settings.client.require-proof-key";
    /**
     * Shared mapper used only to serialize the client settings map to JSON.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    public static int getTotalClientsCount(@PathVariable("instanceIdentifier") String identifier) {
        // A count query returns one row, so the result is a Long that is narrowed to int. It
        // counts distinct client ids for the instance.
        return ((Long) UnitOfWork.getSingleResultOrNull(getSession().createQuery("SELECT count(distinct c.id) FROM Client c WHERE applicationInstanceId = :applicationInstanceId")
                .setParameter("applicationInstanceId", identifier)
        )).intValue();
    }

    // Add a new client
    public static InstanceClientDTO createNew(String identifier, InstanceClientDTO instance) {
        Client client = new Client();
        // The entity id and the client id both come from the DTO's client id, so the client id
        // also serves as the entity key.
        client.setId(instance.getClientId());
        client.setApplicationInstanceId(identifier);
        client.setClientId(instance.getClientId());
        // The issue time is stamped only here; updateInstance leaves it unchanged.
        client.setClientIdIssuedAt(Instant.now());
        updateClientFields(instance, client);
        getSession().persist(client);
        // Returns the same DTO, which updateClientFields may have filled with default grant types
        // and scopes.
        return instance;
    }

    public static void deleteByIdentifier(String identifier, String clientIdentifier) {
        // An unknown client id simply deletes nothing.
        Query deleteQuery = getSession().createQuery("DELETE FROM Client c WHERE c.applicationInstanceId = :identifier AND clientId = :clientId")
                .setParameter("identifier", identifier)
                .setParameter("clientId", clientIdentifier);
        deleteQuery.executeUpdate();
    }

    public static InstanceClientDTO updateInstance(String identifier, InstanceClientDTO instance) {
        // Loads the existing client, so updating a client that does not exist fails with the
        // query's exception instead of creating it.
        Client client = getClient(identifier, instance.getClientId());
        updateClientFields(instance, client);
        getSession().persist(client);
        return instance;
    }

    public static InstanceClientDTO getById(String identifier, String clientId) {
        Client client = getClient(identifier, clientId);
        var instance = new InstanceClientDTO();
        instance.setClientId(clientId);

        updateInstanceField(client, instance);

        return instance;
    }

    private static Client getClient(String identifier, String clientId) {
        // getSingleResult throws NoResultException when no client matches, and
        // NonUniqueResultException when several do.
        return getSession().createQuery("SELECT c FROM Client c WHERE c.applicationInstanceId = :identifier AND clientId = :clientId", Client.class)
                .setParameter("identifier", identifier)
                .setParameter("clientId", clientId).getSingleResult();
    }

    private static EntityManager getSession(){
        return UnitOfWork.getSettingsSession();
    }


    private static void updateInstanceField(Client client, InstanceClientDTO instance) {
        instance.setClientName(client.getClientName());
        // Splits comma-separated columns, so "authorization_code,refresh_token" becomes a
        // two-element list; a null column gives an empty list.
        instance.setAuthorizationGrantTypes(List.of(StringUtils.commaDelimitedListToStringArray(client.getAuthorizationGrantTypes())));
        // Any authentication method other than "none" counts as confidential.
        instance.setConfidential(!"none".equals(client.getClientAuthenticationMethods()));
        instance.setClientSecret(client.getClientSecret());
        instance.setClientSecretExpiresAt(client.getClientSecretExpiresAt());
        instance.setRedirectUris(List.of(StringUtils.commaDelimitedListToStringArray(client.getRedirectUris())));
        instance.setScopes(List.of(StringUtils.commaDelimitedListToStringArray(client.getScopes())));
    }

    private static void updateClientFields(InstanceClientDTO instance, Client client) {
        client.setClientName(instance.getClientName());
        List<String> authorizationGrantTypes = instance.getAuthorizationGrantTypes();

        Map<String, Object> clientSettings = new HashMap<>();

        // The new list is written back to the DTO, so the caller sees the defaults added below.
        if (authorizationGrantTypes == null) {
            authorizationGrantTypes = new ArrayList<>();
            instance.setAuthorizationGrantTypes(authorizationGrantTypes);
        }

        // Confidential clients use basic authentication with the DTO's secret and expiry. An empty
        // grant list defaults to three types.
        if (instance.isConfidential()) {
            client.setClientAuthenticationMethods("client_secret_basic");
            client.setClientSecret(instance.getClientSecret());
            client.setClientSecretExpiresAt(instance.getClientSecretExpiresAt());

            if (authorizationGrantTypes.isEmpty()) {
                authorizationGrantTypes.add("authorization_code");
                authorizationGrantTypes.add("refresh_token");
                authorizationGrantTypes.add("client_credentials");
            }
        } else {
            // Public clients get an empty secret and no expiry, default only to
            // authorization_code, and have the proof-key setting turned on.
            client.setClientAuthenticationMethods("none");
            client.setClientSecret("");
            client.setClientSecretExpiresAt(null);

            if (authorizationGrantTypes.isEmpty()) {
                authorizationGrantTypes.add("authorization_code");
            }

            clientSettings.put(REQUIRE_PROOF_KEY, Boolean.TRUE);
        }

        client.setAuthorizationGrantTypes(StringUtils.collectionToCommaDelimitedString(authorizationGrantTypes));
        client.setRedirectUris(StringUtils.collectionToCommaDelimitedString(instance.getRedirectUris()));

        List<String> scopes = instance.getScopes();
        if (scopes == null) {
            scopes = new ArrayList<>();
            instance.setScopes(scopes);
        }
        // An empty scope list defaults to openid and profile, stored as "openid,profile".
        if (scopes.isEmpty()) {
            scopes.add("openid");
            scopes.add("profile");
        }

        client.setScopes(StringUtils.collectionToCommaDelimitedString(scopes));
        // The settings JSON is {} for confidential clients and
        // {"settings.client.require-proof-key":true} for public ones. It replaces whatever
        // settings the client had before.
        client.setClientSettings(writeMap(clientSettings));
    }

    private static String writeMap(Map<String, Object> data) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (Exception ex) {
            // Serialization failures are rethrown as IllegalArgumentException with the same
            // message and cause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds DTOs from query rows. A row holding a single Client entity is used directly; other
     * rows are mapped onto a new Client by alias name. Both then go through the same field mapping
     * as getById.
     */
    public static TypedTupleTransformer<InstanceClientDTO> instanceClientTransformer() {
        TypedTupleTransformer<Client> aliasToBean = new AliasToBeanResultTransformer(Client.class);
        return new TypedTupleTransformer<InstanceClientDTO>() {
            @Override
            public InstanceClientDTO transformTuple(Object[] tuple, String[] aliases) {
                Client client;
                if (tuple.length == 1 && tuple[0] instanceof Client) {
                    client = (Client)tuple[0];
                } else {
                    client = aliasToBean.transformTuple(tuple, aliases);
                }
                InstanceClientDTO instance = new InstanceClientDTO();
                instance.setClientId(client.getClientId());
                InstanceClientRepository.updateInstanceField(client, instance);

                return instance;
            }

            @Override
            public Class<InstanceClientDTO> getTransformedType() {
                return InstanceClientDTO.class;
            }
        };
    }
}
