/*
 * Adapts a ConnectorDataReader by caching the result of the last next() call, so hasNext stays
 * false until next has been called once.
 */
package com.ralvaza.container.readers

import com.ralvaza.connectors.ConnectorDataReader
import com.ralvaza.container.serialization.DataReader

class ConnectorReaderAdapter(reader: ConnectorDataReader) extends DataReader[Array[AnyRef]]{

  var vHasNext = false

  override def hasNext(): Boolean = {
    vHasNext
  }

  override def next(): Boolean = {
    vHasNext = reader.next()
    vHasNext
  }

  override def getValues : Array[AnyRef] = {
    reader.getValues
  }
}
