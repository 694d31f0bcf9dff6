/*
 * Caps how many source arrays are read. getValues concatenates arrays from the wrapped reader, and
 * each array counts as one toward limitOfRows across calls. With a limit of 3, only three arrays
 * are ever returned in total, and hasNext is false afterwards.
 */
package com.ralvaza.container.readers

import com.ralvaza.container.serialization.DataReader

import scala.collection.mutable.ListBuffer

class DataReaderWithLimit(reader: DataReader[Array[AnyRef]], limitOfRows: Int) extends DataReader[Array[AnyRef]] {

  var readNumberOfRows = 0

  override def hasNext(): Boolean = {
    if (readNumberOfRows < limitOfRows) {
      reader.hasNext()
    }
    else {
      false
    }
  }

  override def next(): Boolean = reader.next()

  override def getValues: Array[AnyRef] = {
    val objectsBuffer = new ListBuffer[AnyRef]()
    while (hasNext()) {
      objectsBuffer ++= reader.getValues
      readNumberOfRows += 1
      next()
    }
    objectsBuffer.toArray
  }

  override def close(): Unit = {}
}
