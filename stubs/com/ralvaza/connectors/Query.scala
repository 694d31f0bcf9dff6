// Stand-in for the maker's connector SDK: the columns of a query.
package com.ralvaza.connectors

class Query(columns: java.util.List[ColumnSchema]) {
  def getColumns: java.util.List[ColumnSchema] = columns
}
