/*
 * Turns each byte block from an inner reader into a DataResult that records whether more blocks
 * follow and whether this block holds any bytes. hasNext and next pass straight through to the
 * inner reader, and close clears the recycling queue before closing the inner reader.
 */
package com.ralvaza.container.readers

import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

import com.ralvaza.container.serialization._
import com.ralvaza.container.thrift.api.DataResult
import org.apache.logging.log4j.LogManager

class DataResultReader(reader: DataReader[Array[Byte]],
                       recyclingBuffers: LinkedBlockingQueue[Array[Byte]] = new LinkedBlockingQueue[Array[Byte]]()) extends DataReader[DataResult] {
  private var vHasNext: Boolean = false
  private val logger = LogManager.getLogger
  private var currBlock: Array[Byte] = null
  private var iteration: Int = 0

  override def hasNext(): Boolean = {
    reader.hasNext()
  }

  override def next(): Boolean = {
    reader.next()
  }

  override def getValues: DataResult = {

    val dataBlock = reader.getValues
    vHasNext = reader.hasNext()
    // The first call has no earlier block to hand back, so it queues a copy of the current one;
    // from then on each block goes to the queue one call later, after the next block has been
    // read.
    if (currBlock == null) {
      currBlock = new Array[Byte](dataBlock.length)
      System.arraycopy(dataBlock, 0, currBlock, 0, dataBlock.length)
    }

    val dataResult = DataResult(vHasNext, !dataBlock.isEmpty, ByteBuffer.wrap(dataBlock))

    recyclingBuffers.add(currBlock)
    currBlock = dataBlock
    iteration = iteration + 1
    printSizeOfRecyclingBuffersQueue(iteration)

    dataResult
  }

  def emptyResult: DataResult = {
    DataResult(false, false, ByteBuffer.wrap(Array.empty[Byte]))
  }

  override def close(): Unit = {
    recyclingBuffers.clear()
    reader.close()
  }

  private def printSizeOfRecyclingBuffersQueue(iteration: Int): Unit ={
    if(iteration % 100 == 0)
      logger.info(s"[DataResultReader size of recycling buffers queue after adding new data block : ${recyclingBuffers.size()}")
  }
}
