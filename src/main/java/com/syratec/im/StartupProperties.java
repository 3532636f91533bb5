/*
 * Binds the app.services.im settings, a server id and a worker pool size defaulting to 20, and
 * logs the bound object once after construction. ApplicationStartup reads the pool size through
 * getPoolSize.
 */
package com.syratec.im;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("app.services.im")
public class StartupProperties {
	private static final Logger LOGGER = LoggerFactory.getLogger(StartupProperties.class);

	@Min(1)
	private int serverId;

	@Min(1)
	private int poolSize = 20;
	
    @PostConstruct
    public void init() {
        LOGGER.info(toString());
    }

   
    public void setServerId(int serverId) {
		this.serverId = serverId;
	}

    public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

    public int getPoolSize() {
    	// The pool size is clamped to 1..50 whatever was configured: 0 gives 1, 80 gives 50, and
    	// 20 is returned unchanged.
    	if (poolSize < 1) {
    		return 1;
    	}
    	
    	if (poolSize > 50) {
    		return 50;
    	}
    	
		return poolSize;
	}
}
