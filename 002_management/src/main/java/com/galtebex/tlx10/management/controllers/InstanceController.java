/*
 * Serves the REST endpoints under /api/instance that list, create, change, delete, start, stop and
 * restart instance configurations, and that manage each instance's private key. Instance data
 * lives as ConfigurationProperty rows in the settings session. Listing pages the rows whose name
 * is Port through PagedResult from Paging, then adds further properties and key status to each DTO
 * on the page. The lifecycle endpoints treat an instance as running when its port is in use
 * locally and hand the work to InstanceRunner or InstanceRepository. They report the outcome by
 * throwing ResponseStatusException, including with status OK, so these methods never return
 * normally. The key endpoints delegate to CertificateRepository and send stored material back as
 * file attachments.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.util.PortUtil;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.controllers.extensions.ApiPageable;
import com.galtebex.tlx10.management.controllers.extensions.Paging;
import com.galtebex.tlx10.management.instances.InstanceRunner;
import com.galtebex.tlx10.management.models.InstanceDTO;
import com.galtebex.tlx10.management.models.InstancePOJO;
import com.galtebex.tlx10.management.repositories.CertificateRepository;
import com.galtebex.tlx10.management.repositories.InstanceRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.persistence.Query;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/instance")
public class InstanceController implements Paging {

    @ApiPageable
    @Operation(summary = "Get a list of all TL instances")
    @GetMapping(value = "getAll")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public Page<InstanceDTO> getAll(Pageable pageable) {
        // One row is produced for each distinct pair of instance id and Port value. The aliases
        // identifier and port name the columns that PagedResult maps into InstanceDTO.
        StringBuilder queryBuilder = new StringBuilder("SELECT DISTINCT applicationInstanceId as identifier, value as port FROM ConfigurationProperty WHERE name = 'Port'");
        // Only the first requested sort order is used, and any further orders are ignored. With no
        // sort requested, the query keeps no order by clause.
        Optional<Sort.Order> sorter = pageable.getSort().get().findFirst();
        // only plain property names may be appended to the query
        if(sorter.isPresent() && sorter.get().getProperty().matches("[A-Za-z_][A-Za-z0-9_.]*")){
            // The direction is appended as the enum name. For example, sort=port,desc produces
            // "... order by port DESC".
            queryBuilder.append(" order by ")
                    .append(sorter.get().getProperty())
                    .append(" ")
                    .append(sorter.get().getDirection());
        }

        // The total comes from a separate count of distinct instance ids, so paging metadata does
        // not depend on the page query itself.
        Page<InstanceDTO> pagedResult = PagedResult(UnitOfWork.getSettingsSession().createQuery(queryBuilder.toString()),
                pageable, getTotalInstancesCount(), InstanceDTO.class);


        // after fetching the paged result, enrich the instances with auth type, autoStart, SSL and JWT info
        Map<String, InstanceDTO> identifiers = pagedResult.getContent().stream()
                .collect(Collectors.toMap(InstanceDTO::getIdentifier, Function.identity()));


        // The page's DTOs are now keyed by identifier, which lets each property row find its DTO.
        // Collectors.toMap throws IllegalStateException if the page holds the same identifier
        // twice. A single query fetches all three properties for every instance on the page,
        // instead of one query per instance.
        Query query = UnitOfWork.getSettingsSession().createQuery("SELECT applicationInstanceId as identifier, name, value FROM ConfigurationProperty WHERE applicationInstanceId in :identifiers and name in :names");
        query.setParameter("identifiers", identifiers.keySet());
        query.setParameter("names", Set.of("AuthenticationType", "autoStart", "useSSL"));
        // An instance that lacks one of these properties gets no row for it, so that DTO field
        // keeps its default value.
        List<Object[]> result = query.getResultList();

        // Each row is an array of instance id, property name and value, in the order of the select
        // clause.
        for (Object[] object : result) {
            String id = object[0].toString();
            String name = object[1].toString();
            Object value = object[2];

            if("AuthenticationType".equals(name)) {
                identifiers.get(id).setAuthenticationType(value.toString());
            }
            if("autoStart".equals(name)) {
                // Boolean.parseBoolean returns true only for "true" in any letter case. For
                // example, "TRUE" yields true, while "yes" or "1" yields false.
                identifiers.get(id).setAutoStart(Boolean.parseBoolean(value.toString()));
            }
            if("useSSL".equals(name)) {
                identifiers.get(id).setUseSSL(Boolean.parseBoolean(value.toString()));
            }
        }

        // This step makes one repository call per instance, so a page of 20 instances makes 20
        // calls.
        for (InstanceDTO instance : pagedResult.getContent()) {
            // useJWT reflects whether a private key is stored for the instance, and it is the same
            // check that getJDEPrivateKey exposes.
            instance.setUseJWT(CertificateRepository.jdePrivateKeyExists(instance.getIdentifier()));
        }

        return pagedResult;
    }

    /**
     * The count covers distinct instance ids that have a Port property, to match the rows listed
     * by getAll. The query returns a Long, which is narrowed to int for PagedResult.
     */
    private int getTotalInstancesCount() {
        return ((Long) UnitOfWork.getSingleResultOrNull(UnitOfWork.getSettingsSession().createQuery("SELECT count(distinct c.applicationInstanceId) FROM ConfigurationProperty c WHERE c.name = :portProperty ")
                        .setParameter("portProperty", "Port")))
                .intValue();
    }

    @Operation(summary = "Create a new TL instance configuration", description = "This will automatically assign the next available port is the specified port is in use")
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully created"),
            @ApiResponse(responseCode = "400", description = "An error occurred while creating instance")})
    @PostMapping
    @AllowGroups(AllowGroupsValue.ADMIN)
    public InstanceDTO create(@RequestBody InstancePOJO instance) {
        InstanceDTO result = null;

        // Any exception from createNew, checked or unchecked, becomes a 400 response that carries
        // the exception's message.
        try {
            result = InstanceRepository.createNew(instance.getIdentifier(), instance.getPort());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }

        return result;
    }

    @Operation(summary = "Delete a specific TL instance configuration", description = "Will stop instance if running")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier to delete")})
    @DeleteMapping(value = "/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void delete(@PathVariable("instanceIdentifier") String identifier){
        try {
            // Only IOException is mapped to 500 here. Runtime exceptions from the repository
            // propagate unchanged.
            InstanceRepository.deleteByIdentifier(identifier);
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }
    }

    @Operation(summary = "Update a specific TL instance configuration", description = "Will restart instance if running")
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully updated"),
            @ApiResponse(responseCode = "400", description = "An error occurred while updating instance")})
    @PutMapping(value = "/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public InstanceDTO update(@PathVariable("instanceIdentifier") String identifier,
                              @RequestBody InstancePOJO instance){
        try {
            // The path identifier selects the stored instance. The identifier and port from the
            // body are passed on as the values to apply.
            return InstanceRepository.updateAndRestartInstance(identifier,
                    instance.getIdentifier(),
                    instance.getPort());
        }
        catch (IllegalStateException | UnknownHostException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }
        catch (IOException e) {
            // Every other IOException is reported as a 500 response.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }
    }

    @Operation(summary = "Stop a specific TL instance configuration")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier to stop")})
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully stopped or 'Already stopped' when instance is already stopped"),
            @ApiResponse(responseCode = "400", description = "An error occurred while stopping instance")})
    @PostMapping(value = "stop/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void stop(@PathVariable("instanceIdentifier") String identifier){
        InstanceDTO instance = InstanceRepository.getInstance(identifier);
        // Running state is inferred only from the port being in use on the local host, so any
        // process bound to that port counts as the instance running.
        boolean isRunning = PortUtil.isLocalPortInUse(instance.getPort());
        if(isRunning) {
            InstanceRunner.InstanceState result = InstanceRunner.getTLInstance(identifier, instance.getPort()).shutdown(false);

            // If the state after shutdown still reports running, the stop failed, and the runner's
            // error message is returned with 400.
            if(result.isRunning()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, result.getErrorMsg());
            }

            // Throwing with status OK makes Spring answer 200 with this text as the reason,
            // because the method returns void.
            throw new ResponseStatusException(HttpStatus.OK, "Instance stopped");
        }
        throw new ResponseStatusException(HttpStatus.OK, "Already stopped");
    }

    @Operation(summary = "Start a specific TL instance configuration")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier to start")})
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully started or 'Already running' when instance is already running"),
            @ApiResponse(responseCode = "400", description = "An error occurred while starting instance")})
    @PostMapping(value = "start/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void start(@PathVariable("instanceIdentifier") String identifier){
        InstanceDTO instance = InstanceRepository.getInstance(identifier);
        boolean isRunning = PortUtil.isLocalPortInUse(instance.getPort());
        if(!isRunning) {
            // Starting happens only when the port is free. A result that is not running means the
            // start failed.
            InstanceRunner.InstanceState result = InstanceRunner.getTLInstance(identifier, instance.getPort()).run();
            if(!result.isRunning())
            {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, result.getErrorMsg());
            }

            // As in stop, success is signalled by an OK-status exception that carries the message.
            throw new ResponseStatusException(HttpStatus.OK, "Instance started");
        }
        throw new ResponseStatusException(HttpStatus.OK, "Already running");
    }

    @Operation(summary = "Restart a specific TL instance configuration or use '/all' to restart all (running) instances")
    @Parameters(value = {@Parameter(name = "instanceIdentifier", required = true, description = "The TL instance identifier to restart or 'all' to restart all")})
    @ApiResponses( value = {
            @ApiResponse(responseCode = "200", description = "Successfully restarted"),
            @ApiResponse(responseCode = "400", description = "An error occurred while restarting instance")})
    @PostMapping(value = "restart/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void restart(@PathVariable("instanceIdentifier") String identifier) throws IOException {
        // The check ignores letter case, so "ALL" or "All" also restarts every instance. An
        // instance whose identifier is "all" in any case cannot be restarted on its own through
        // this endpoint.
        if(identifier.equalsIgnoreCase("all")) {
            InstanceRepository.restartAllInstances();
            throw new ResponseStatusException(HttpStatus.OK, "All running instances restarted");
        }

        InstanceDTO instance = InstanceRepository.getInstance(identifier);
        // A null result means nothing was restarted, which the final branch reports as "Instance
        // not running".
        InstanceRunner.InstanceState result = InstanceRepository.restartInstanceIfRunning(instance);
        if(result != null) {
            // A non-null result that is not running means the restart was attempted but the
            // instance did not come back up.
            if(!result.isRunning())
            {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, result.getErrorMsg());
            }

            throw new ResponseStatusException(HttpStatus.OK, "Instance restarted");
        }

        throw new ResponseStatusException(HttpStatus.OK, "Instance not running");
    }

    @Operation(summary = "Upload JDE Private Key", description = "Used for generating JWT, only supports PEM. use 'keyFile' as field name for the file post")
    @PostMapping(
            path = "/privateKey/{instanceIdentifier}"
    )
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void uploadJDEPrivateKey(@PathVariable("instanceIdentifier") String identifier, @RequestParam("keyFile") MultipartFile certFile) throws IOException {
        String originalFilename = certFile.getOriginalFilename();
        // A missing file name becomes an empty string, which then fails the extension check with
        // 400. Lowercasing lets names such as "KEY.PEM" pass.
        originalFilename = originalFilename != null ? originalFilename.toLowerCase() : "";

        // Only the file name is checked here. The key content is validated, if at all, by
        // processJdePrivateKey.
        if(!originalFilename.endsWith(".pem") && !originalFilename.endsWith(".key")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Incompatible key extension");
        }

        CertificateRepository.processJdePrivateKey(certFile, identifier);
    }

    @Operation(summary = "Generate JDE Private Key", description = "Used for generating JWT")
    @PostMapping(
            path = "/privateKey/{instanceIdentifier}/generate"
    )
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void generateJDEPrivateKey(@PathVariable("instanceIdentifier") String identifier) throws IOException {
        // Any IOException from key generation propagates to the caller unchanged.
        CertificateRepository.generateJdePrivateKey(identifier);
    }

    @Operation(summary = "Check if JDE Private Key is set", description = "Will return 'true' or 'false'")
    @GetMapping("/privateKey/{instanceIdentifier}")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public boolean getJDEPrivateKey(@PathVariable("instanceIdentifier") String identifier) {
        return CertificateRepository.jdePrivateKeyExists(identifier);
    }

    @Operation(summary = "Get JDE trust store", description = "Will return a trust store with the public key")
    @GetMapping("/privateKey/{instanceIdentifier}/truststore")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public ResponseEntity<ByteArrayResource> getJDETrustStore(@PathVariable("instanceIdentifier") String identifier) {
        // The bytes from the repository are sent as-is as a download named tl-public.pkcs12.
        byte[] bytes = CertificateRepository.getJDETrustStore(identifier);
        ByteArrayResource resource = new ByteArrayResource(bytes);

        ContentDisposition contentDisposition = ContentDisposition.attachment()
                .filename("tl-public.pkcs12")
                .build();

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .body(resource);
    }

    @Operation(summary = "Get JDE Certificate", description = "Will return a certificate with the public key")
    @GetMapping("/privateKey/{instanceIdentifier}/certificate")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public ResponseEntity<ByteArrayResource> getJDECertificate(@PathVariable("instanceIdentifier") String identifier) {
        String certificate = CertificateRepository.getJDECertificate(identifier);
        // The certificate text is encoded as UTF-8 before it is wrapped as a downloadable
        // resource.
        ByteArrayResource resource = new ByteArrayResource(certificate.getBytes(StandardCharsets.UTF_8));

        ContentDisposition contentDisposition = ContentDisposition.attachment()
                .filename("tl-jde-certificate.pem")
                .build();

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .body(resource);
    }

    @Operation(summary = "Delete Private Key", description = "Will delete private key record if exists")
    @DeleteMapping("/privateKey/{instanceIdentifier}")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void deleteJDEPrivateKey(@PathVariable("instanceIdentifier") String identifier) {
        // Per the endpoint description, a missing key is not treated as an error. The method
        // always returns 200 unless the repository throws.
        CertificateRepository.removeJdePrivateKey(identifier);
    }
}
