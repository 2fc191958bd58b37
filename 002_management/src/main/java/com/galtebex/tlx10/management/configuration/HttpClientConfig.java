/*
 * Exposes one default Apache HttpClient as a singleton bean; Spring's inferred close method shuts
 * it down when the context closes.
 */
package com.galtebex.tlx10.management.configuration;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientConfig {

    @Bean
    public CloseableHttpClient createClient() {
        return HttpClients.createDefault();
    }

}
