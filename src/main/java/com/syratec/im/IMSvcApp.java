/*
 * Starts the service as a Spring Boot application with scheduling enabled and the SccFoundation
 * configuration imported; component scanning from this package picks up ApplicationStartup and
 * StartupProperties.
 */
package com.syratec.im;

import com.syratec.foundation.SccFoundation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@Import(SccFoundation.class)
public class IMSvcApp {
	public static void main(String[] args) {
		SpringApplication.run(IMSvcApp.class, args);
	}
}
