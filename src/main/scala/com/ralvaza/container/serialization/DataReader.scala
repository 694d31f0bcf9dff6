/*
 * Cursor over rows: next() advances, getValues reads the current row.
 */
package com.ralvaza.container.serialization

trait DataReader[T] {
  def hasNext(): Boolean
  def next(): Boolean
  def getValues: T
  def close(): Unit = {}
}
