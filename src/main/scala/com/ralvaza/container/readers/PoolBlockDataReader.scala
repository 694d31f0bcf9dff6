/*
 * Adapts a reader of row pools into one that yields each pool as one flat array, so a pool
 * [[a,b],[c]] becomes [a,b,c]; hasNext, next and close go to the inner reader.
 */
package com.ralvaza.container.readers

import com.ralvaza.container.serialization.DataReader
import org.apache.logging.log4j.LogManager

class PoolBlockDataReader(reader: DataReader[Array[Array[Object]]]) extends DataReader[Array[Object]]{

  private val logger = LogManager.getLogger()
  logger.info("PoolBlockDataReader created")

  override def hasNext(): Boolean = {
    reader.hasNext()
  }

  override def next(): Boolean = {
    reader.next()
  }

  override def getValues: Array[Object] = {
    val pool = reader.getValues
    pool.flatten
  }

  override def close(): Unit = {
    reader.close()
  }
}
