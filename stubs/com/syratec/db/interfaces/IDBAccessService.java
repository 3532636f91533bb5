/*
 * Stand-in for the company's foundation library, which no registry serves.
 */
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

import java.sql.SQLException;

public interface IDBAccessService {

	F9JdbcDao getSccMainDao(int partition, DBConnType connType) throws SQLException;
}
