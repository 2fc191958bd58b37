/*
 * Serves certificate endpoints under /api, keyed to this machine's host name: upload, listing the
 * aliases inside an uploaded keystore, checking whether a certificate exists, and deleting it.
 * Upload first checks the file name against the accepted extensions and then hands the file,
 * password and optional alias to CertificateRepository.processCertificate. Each endpoint looks up
 * the host name again through InetAddress, so the create, check and delete calls all use the same
 * key when they run on the same machine. The alias listing reads the uploaded stream with the
 * given password through SSLHelper and stores nothing.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.common.security.ssl.SSLHelper;
import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;
import com.galtebex.tlx10.management.repositories.CertificateRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api")
public class SSLController {
    /**
     * Extensions are compared as case-sensitive file name suffixes with a leading dot, so
     * "server.p12" passes while "server.P12" or "server.pem" is rejected with 400.
     */
    private final static String[] COMPATIBLE_CERTIFICATE_EXTENSIONS = {"pfx", "p12", "jks"};

    @Operation(summary = "Upload SSL Certificates", description = "The certificate files, can be either with or without a separate key file (needs to be the second file). This will also restart the instances if needed")
    @PostMapping(path = "/certificate")
    @Parameters({
    @Parameter(name = "password", required = true, description = "The certificate password") })
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void UploadCertificate(@RequestHeader HttpHeaders headers, @RequestParam(value = "certFile") MultipartFile certFile, @RequestParam(value = "password") String password, String alias) throws Exception {
        if(!Arrays.asList(COMPATIBLE_CERTIFICATE_EXTENSIONS).stream().anyMatch(ext -> certFile.getOriginalFilename().endsWith("." + ext))){
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Incompatible certificate extension");
        }

        // The local host name is the key for the stored certificate, and getCertificate and
        // deleteCertificate resolve it the same way.
        String host = InetAddress.getLocalHost().getHostName();
        CertificateRepository.processCertificate(host, certFile, null, password, alias, true);
    }

    @Operation(summary = "Get Certificate Aliases", description = "Will return list of aliases")
    @Parameters({
    @Parameter(name = "password", required = true, description = "The certificate password") })
    @PostMapping(path = "/alias")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public List<String> getCertificateAlias(@RequestParam(value = "certFile") MultipartFile certFile, @RequestParam(value = "password") String password) throws IOException {
        // The null check turns a missing file into a 400 with a message instead of an exception
        // from getInputStream.
        if(certFile==null){
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "No certificate file to process");
        }

        // SSLHelper opens the uploaded stream with the given password and returns an Enumeration
        // of aliases, which is copied into a list in the same order.
        return Collections.list(SSLHelper.getAliases(certFile.getInputStream(), password));
    }

    @Operation(summary = "Check Certificate Exists", description = "Will return 'true' or 'false'")
    @GetMapping(path = "/certificate")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public boolean getCertificate() throws IOException {
        String host = InetAddress.getLocalHost().getHostName();
        // The result depends only on this host's name, so the same check on another machine can
        // answer differently.
        return CertificateRepository.certificateExists(host);
    }

    @Operation(summary = "Delete Certificate", description = "Will delete certificate record if exists, and restart instances if needed")
    @DeleteMapping(path = "/certificate")
    @AllowGroups(AllowGroupsValue.ADMIN)
    public void deleteCertificate() throws IOException {
        String host = InetAddress.getLocalHost().getHostName();
        CertificateRepository.deleteCertificate(host, true);
    }
}
