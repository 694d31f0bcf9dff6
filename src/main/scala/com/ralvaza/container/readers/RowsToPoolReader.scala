/*
 * Groups rows from a row-by-row DataReader into pools of up to numRowsInPool rows, one pool per
 * getValues call. The caller uses next() then getValues as with any DataReader. getValues itself
 * advances the inner reader between rows, and once vhasNext is false no further reads happen.
 */
package com.ralvaza.container.readers

import com.ralvaza.container.serialization.DataReader
import org.apache.logging.log4j.LogManager

import scala.collection.mutable.ListBuffer

/**
  * Class to read records from provided reader and return Array[Array[Object]] - array of records.
  * @param reader - DataReader instance
  */
class RowsToPoolReader(reader: DataReader[Array[Object]], rowsInPool: Int, uuid: String = "") extends DataReader[Array[Array[Object]]] {
  private val logger = LogManager.getLogger
  private var vhasNext = true
  @volatile var numRowsInPool = rowsInPool
  var iteration = 0

  logger.info(s"[$uuid] RowsToPoolReader created with the rows # in pool ${rowsInPool}")

  override def hasNext(): Boolean = {
    vhasNext
  }

  override def next(): Boolean = {
    if (vhasNext) {
      vhasNext = reader.next()
      vhasNext
    }
    else
      false
  }

  override def getValues: Array[Array[Object]] = {
    var pool = ListBuffer[Array[Object]]()
    // With numRowsInPool 3 and five rows, the first call reads rows 1 to 3 and advances only after
    // rows 1 and 2; the caller's next() then moves to row 4, and the second call returns rows 4
    // and 5 once next() turns false.
    while ((pool.length < numRowsInPool) && vhasNext) {
      pool.append(reader.getValues)
      // the last row of a full pool is advanced by the caller's next()
      if (pool.length < numRowsInPool)
        vhasNext = next()
      iteration += 1
      logNumberOfRowsRead(iteration)
    }
    pool.toArray
  }

  def setNumberOfRows(numRows: Int): Unit = {
    logger.info(s"[$uuid] RowsToPoolReader number of rows has been set to $numRows")
    numRowsInPool = numRows;
  }

  private def logNumberOfRowsRead(iteration: Int): Unit = {
    val msg = s"[$uuid] Number of rows read by the framework from the connector: " + iteration
    Logging.printPeriodically(logger, msg, iteration, 10000000L, 10000L)
  }
}
