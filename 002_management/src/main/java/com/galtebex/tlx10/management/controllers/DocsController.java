/*
 * Forwards GET requests under /docs/ to an external documentation server and streams the answer
 * back. The captured path is appended to the configured base URL, and the injected HTTP client
 * fetches it. The upstream status code and body are then copied onto the servlet response. I/O
 * failures are logged and turned into a 500.
 */
package com.galtebex.tlx10.management.controllers;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Simple proxy controller for our documentation
 */
@Controller
public class DocsController {
    private static Logger logger = LoggerFactory.getLogger(DocsController.class);

    /**
     * The SpEL default makes the field null when docs.baseUrl is not configured.
     */
    @Value("${docs.baseUrl:#{null}}")
    private String docsBaseUrl;

    @Autowired
    private CloseableHttpClient httpClient;

    /**
     * Proxies the request to an external docs server
     * @param path the path of the requested document
     * @param response the response to give to the requester
     */
    @GetMapping("/docs/{*path}")
    public void docs(@PathVariable("path") String path, HttpServletResponse response) {
        try {
            // The {*path} pattern keeps the leading slash, e.g. /docs/guide/intro.html gives
            // "/guide/intro.html", which is appended to the base URL as is.
            ClassicHttpRequest httpGet = ClassicRequestBuilder.get(docsBaseUrl + path).build();

            httpClient.execute(httpGet, docsResponse -> {
                // The status is set before any body bytes are written, because it cannot change
                // once the response is committed.
                response.setStatus(docsResponse.getCode());
                writeToResponse(docsResponse.getEntity(), response);
                // The handler's return value is unused, so null is enough.
                return null;
            });
        } catch (IOException e) {
            logger.error("Failed to download docs: {} with error: {}", path, e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void writeToResponse(final HttpEntity entity, HttpServletResponse response) throws IOException {
        final InputStream inStream = entity.getContent();
        // With no upstream content, nothing is written and only the copied status reaches the
        // client.
        if (inStream == null) {
            return;
        }
        try {
            OutputStream outputStream = response.getOutputStream();
            inStream.transferTo(outputStream);
            outputStream.flush();
        } finally {
            // The upstream stream is closed even when writing to the client fails; the servlet
            // output stream is left to the container.
            inStream.close();
        }
    }
}
