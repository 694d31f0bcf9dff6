package com.ralvaza.container.readers

import com.ralvaza.container.serialization.DataReader
import org.apache.logging.log4j.LogManager

import scala.collection.mutable.ListBuffer

/**
  * Groups results from input reader into larger blocks
  * Note: A block may contain in the end a different number of results (the rest of the results)
  *
  * @param reader    reader to read from. Its blocks are collected until at least half of the block size
  *                  has been gathered
  * @param blockSize block size of the results to return
  */
class BlockDataReader(reader: DataReader[Array[AnyRef]], blockSize: Int) extends DataReader[Array[AnyRef]] {

  private val logger = LogManager.getLogger

  logger.info(s"BlockDataReader created with the block size $blockSize")

  /**
   * Used only by getValuesImproved; getValues shadows it with a local buffer.
   */
  val objectsBuffer: Array[AnyRef] = new Array[AnyRef](blockSize)

  override def hasNext(): Boolean = reader.hasNext()

  override def next(): Boolean = reader.next()

  /**
   * Source arrays are never split, so the result can exceed blockSize. With blockSize 10 and
   * arrays of 4, it returns 8 values. next() is skipped once enough is gathered, so the caller's
   * next() moves past the last array taken.
   */
  override def getValues : Array[AnyRef] = {
    val objectsBuffer = new ListBuffer[AnyRef]()

    while (objectsBuffer.length < blockSize / 2 && hasNext()) {
      objectsBuffer ++= reader.getValues

      if (objectsBuffer.length < blockSize / 2) {
        next()
      }
    }
    objectsBuffer.toArray
  }

  // Copies whole source arrays one after another into the fixed-size buffer while another array of
  // the same length still fits, and returns the values copied
  def getValuesImproved: Array[AnyRef] = {
    var currentObjectIndex = 0
    var hasRoom = true
    while (hasRoom && hasNext()) {
      val values = reader.getValues
      var currentValueIndex = 0
      while (currentValueIndex < values.length) {
        objectsBuffer.update(currentObjectIndex + currentValueIndex, values(currentValueIndex))
        currentValueIndex += 1
      }
      currentObjectIndex += values.length
      // As in getValues, the last array taken is left for the caller's next() to move past.
      hasRoom = currentObjectIndex + values.length <= blockSize
      if (hasRoom) next()
    }
    objectsBuffer.take(currentObjectIndex)
  }
}
