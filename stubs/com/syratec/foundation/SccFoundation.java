/*
 * Stand-in for the company's foundation library, which no registry serves.
 * Makes the IDBAccessService over Spring Boot's DataSource and connects RabbitMqService
 * to the broker set in application.properties.
 */
package com.syratec.foundation;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.foundation.rmq.RabbitMqService;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SccFoundation {

	@Value("${spring.rabbitmq.host}") private String rabbitHost;

	@Value("${spring.rabbitmq.port}") private int rabbitPort;

	@Value("${spring.rabbitmq.username}") private String rabbitUsername;

	@Value("${spring.rabbitmq.password}") private String rabbitPassword;

	@Bean
	public IDBAccessService dbAccessService(DataSource dataSource) {
		// one database serves every partition, for reads and writes alike
		return (partition, connType) -> new F9JdbcDao(dataSource.getConnection());
	}

	@PostConstruct
	public void connect() throws IOException, TimeoutException {
		RabbitMqService.connect(rabbitHost, rabbitPort, rabbitUsername, rabbitPassword);
	}

	@PreDestroy
	public void disconnect() throws IOException {
		RabbitMqService.close();
	}
}
