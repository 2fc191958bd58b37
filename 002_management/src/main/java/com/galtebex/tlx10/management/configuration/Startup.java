/*
 * When the application is ready, reads the instances marked for auto start inside one unit of work
 * and then runs each of them. The unit of work is completed before any instance runs, and a
 * failing instance is logged without stopping the rest.
 */
package com.galtebex.tlx10.management.configuration;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.management.instances.InstanceRunner;
import com.galtebex.tlx10.management.models.InstanceDTO;
import com.galtebex.tlx10.management.repositories.InstanceRepository;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Configuration
public class Startup {

    private static final Logger log = LoggerFactory.getLogger(Startup.class);

    @EventListener(ApplicationReadyEvent.class)
    public void afterStartup() {
        try {
            UnitOfWork.start();

            Collection<InstanceDTO> instancesToStart = InstanceRepository.getAutoStartInstances();

            UnitOfWork.complete();

            for (InstanceDTO instance : instancesToStart) {
                try {
                    InstanceRunner.getTLInstance(instance.getIdentifier(), instance.getPort()).run();
                }
                catch (Exception e) {
                    log.error("Instance {} failed to start", instance.getIdentifier(), e);
                }
            }

            if (!instancesToStart.isEmpty()) {
                log.info("---- AutoStart Instances Started ----");
            }

        } catch (Exception e) {
            // Reached when reading the list or completing the unit of work throws; per-instance
            // failures are caught inside the loop and never get here.
            UnitOfWork.rollback();
            log.error("Failed to auto start instances", e);
        }
    }

}
