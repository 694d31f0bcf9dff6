// Stand-in for the maker's connector SDK: a connector's row reader.
package com.ralvaza.connectors

trait ConnectorDataReader {
  /** Moves to the next row; false once there is none. */
  def next(): Boolean

  /** The values of the current row, in column order. */
  def getValues: Array[AnyRef]
}
