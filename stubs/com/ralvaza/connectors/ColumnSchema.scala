// Stand-in for the maker's connector SDK: one column of a query.
package com.ralvaza.connectors

class ColumnSchema(name: String, sqlDbType: SqlDbType) {
  def getName: String = name

  def getSqlDbtype: SqlDbType = sqlDbType
}
