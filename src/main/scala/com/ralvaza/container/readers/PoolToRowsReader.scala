/*
 * Expands a reader of row pools into a reader of single rows, stepping an index through the
 * current pool and fetching a new pool from the inner reader only after the last row has been
 * passed.
 */
package com.ralvaza.container.readers

import com.ralvaza.container.serialization.DataReader
import org.apache.logging.log4j.LogManager

class PoolToRowsReader(reader: DataReader[Array[Array[Object]]], uuid: String="") extends DataReader[Array[Object]] {
  private val logger = LogManager.getLogger()
  logger.info(s"[$uuid] PoolToRowsReader created")

  private var vhasNext: Boolean = true

  private var poolIndex: Int = 0
  private var needNewPool: Boolean = true
  private var currentPool: Array[Array[Object]] = Array.empty[Array[Object]]

  override def hasNext(): Boolean = {
    vhasNext
  }

  override def next(): Boolean = {
    // With a 3-row pool, next moves poolIndex from 0 to 1 to 2; the call after that advances the
    // inner reader and flags a reload, which the next getValues performs.
    if(poolIndex < currentPool.length-1){
      poolIndex += 1
      vhasNext = true
    } else {
      needNewPool = true
      poolIndex = 0
      vhasNext = reader.next()
    }
    vhasNext
  }

  override def getValues: Array[Object] = {
    if(needNewPool){
      poolIndex = 0
      needNewPool = false
      val pool = reader.getValues
      currentPool = pool
      // An empty pool yields an empty row; the following next sees a length minus one of -1 and
      // moves on to a new pool.
      if(pool.isEmpty){
        logger.info(s"[$uuid] !!!! Returned pool is empty, return empty array")
        Array.empty[Object]
      } else {
        currentPool(poolIndex)
      }
    } else {
      currentPool(poolIndex)
    }
  }

  override def close(): Unit = {}
}
