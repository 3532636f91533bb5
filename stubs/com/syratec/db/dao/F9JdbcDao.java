/*
 * Stand-in for the company's foundation library, which no registry serves.
 * Runs statements on one JDBC connection, closed with the dao.
 */
package com.syratec.db.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

public class F9JdbcDao implements AutoCloseable {

	private final Connection connection;

	public F9JdbcDao(Connection connection) {
		this.connection = connection;
	}

	public <T> T query(String query, Object[] params, ResultSetExtractor<T> extractor) throws SQLException {
		try (PreparedStatement statement = prepare(query, params); ResultSet rs = statement.executeQuery()) {
			return extractor.extractData(rs);
		}
	}

	public int update(String query, Object[] params) throws SQLException {
		try (PreparedStatement statement = prepare(query, params)) {
			return statement.executeUpdate();
		}
	}

	public void insert(String query, Object[] params) throws SQLException {
		update(query, params);
	}

	private PreparedStatement prepare(String query, Object[] params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
