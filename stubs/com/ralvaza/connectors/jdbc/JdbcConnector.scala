// Stand-in connector (the connector application's part): reads any JDBC source, H2 here,
// from the session parameters url, user and password.
package com.ralvaza.connectors.jdbc

import java.sql.{Connection, DriverManager, ResultSetMetaData, Types}

import com.ralvaza.connectors.{ColumnSchema, Connector, ConnectorDataReader, Query, SqlDbType}

import scala.collection.JavaConverters._

class JdbcConnector extends Connector {
  override def openConnection(parameters: collection.Map[String, String]): AnyRef =
    DriverManager.getConnection(parameters.getOrElse("url", ""),
      parameters.getOrElse("user", ""), parameters.getOrElse("password", ""))

  override def getQuery(connection: AnyRef, query: String): Query = {
    val statement = connection.asInstanceOf[Connection].prepareStatement(query)
    try {
      val metaData = statement.getMetaData
      new Query((1 to metaData.getColumnCount).map(i =>
        new ColumnSchema(metaData.getColumnLabel(i), JdbcConnector.sqlDbType(metaData, i))).asJava)
    } finally statement.close()
  }

  override def executeQuery(connection: AnyRef, query: String): ConnectorDataReader = {
    val resultSet = connection.asInstanceOf[Connection].createStatement().executeQuery(query)
    val columnCount = resultSet.getMetaData.getColumnCount
    new ConnectorDataReader {
      override def next(): Boolean = resultSet.next()

      override def getValues: Array[AnyRef] =
        (1 to columnCount).map(i => resultSet.getObject(i)).toArray
    }
  }

  override def closeConnection(connection: AnyRef): Unit = connection.asInstanceOf[Connection].close()
}

object JdbcConnector {
  def sqlDbType(metaData: ResultSetMetaData, column: Int): SqlDbType = metaData.getColumnType(column) match {
    case Types.INTEGER => SqlDbType.Int
    case Types.SMALLINT => SqlDbType.SmallInt
    case Types.TINYINT => SqlDbType.TinyInt
    case Types.BIGINT => SqlDbType.BigInt
    case Types.FLOAT | Types.DOUBLE => SqlDbType.Float
    case Types.REAL => SqlDbType.Real
    case Types.DECIMAL | Types.NUMERIC => SqlDbType.Decimal
    case Types.DATE => SqlDbType.Date
    case Types.TIME | Types.TIME_WITH_TIMEZONE => SqlDbType.Time
    case Types.TIMESTAMP => SqlDbType.Timestamp
    case Types.TIMESTAMP_WITH_TIMEZONE => SqlDbType.DateTimeOffset
    case Types.BOOLEAN | Types.BIT => SqlDbType.Bit
    case Types.CHAR => SqlDbType.Char
    case Types.NCHAR => SqlDbType.NChar
    case Types.VARCHAR => SqlDbType.VarChar
    case Types.NVARCHAR => SqlDbType.NVarChar
    case Types.CLOB | Types.LONGVARCHAR => SqlDbType.Text
    case Types.NCLOB | Types.LONGNVARCHAR => SqlDbType.NText
    case Types.SQLXML => SqlDbType.Xml
    case _ => SqlDbType.Variant
  }
}
