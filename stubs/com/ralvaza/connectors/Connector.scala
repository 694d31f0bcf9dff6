// Stand-in for the maker's connector SDK: the part of Connector that the container calls.
package com.ralvaza.connectors

trait Connector {
  /** Opens a connection to the data source from the session parameters; throws when they are refused. */
  def openConnection(parameters: collection.Map[String, String]): AnyRef

  /** The columns that the query text gives on this connection. */
  def getQuery(connection: AnyRef, query: String): Query

  def executeQuery(connection: AnyRef, query: String): ConnectorDataReader

  def closeConnection(connection: AnyRef): Unit
}
