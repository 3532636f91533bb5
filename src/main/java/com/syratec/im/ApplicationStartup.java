/*
 * Once the Spring application is ready, this component creates a fixed thread pool sized from
 * StartupProperties and subscribes to a RabbitMQ queue. Each received message is handed to a new
 * WorkerThread on that pool, together with the database service.
 */
package com.syratec.im;

import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationStartup.class);
	
	private static final String APP_NAME = "Instant Messaging Service";

	@Autowired private IDBAccessService dbSvc;
	
    @Autowired private StartupProperties startupProperties;
	
    private ExecutorService executor; 
    
	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		LOGGER.info("Starting {}", APP_NAME);
		
        // The pool is created before subscribing so the callback never runs with a null executor;
        // getPoolSize has already clamped the size to 1..50.
        executor = Executors.newFixedThreadPool(startupProperties.getPoolSize());
		RabbitMqService.subscribe("five9.IM_SERVER", m -> { 
			LOGGER.debug("got message {}", m);
			// Messages are submitted rather than handled inline, so the subscriber callback
			// returns at once; at most poolSize messages run together and the rest wait in the
			// executor's queue.
			executor.submit(new WorkerThread(m, dbSvc));
		});
	}

}
