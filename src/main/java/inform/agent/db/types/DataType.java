/*
 * The data type of a table column; code is the number written for it in table data streams.
 */
package inform.agent.db.types;

import java.sql.Types;

public enum DataType {
	UNKNOWN(0),
	BOOLEAN(1),
	INTEGER(2),
	DOUBLE(3),
	DATETIME(4),
	STRING(5),
	BLOB(6),
	/** A path under the agent's files root, kept in a text column. */
	FILE(7);

	public final int code;

	DataType(int code) {
		this.code = code;
	}

	/**
	 * The data type of a JDBC column type.
	 */
	public static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
			case Types.BOOLEAN:
			case Types.BIT:
				return BOOLEAN;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return INTEGER;
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return DOUBLE;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DATETIME;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				return STRING;
			case Types.CLOB:
			case Types.NCLOB:
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return BLOB;
			default:
				return UNKNOWN;
		}
	}
}
