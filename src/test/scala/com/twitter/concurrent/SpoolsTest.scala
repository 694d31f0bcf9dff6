/*
 * Checks that Spools.newSpool turns a Java list into a spool whose elements come out in list
 * order.
 */
package com.twitter.concurrent

import com.twitter.util.Await
import org.junit.Assert.assertEquals
import org.junit.Test

class SpoolsTest {
  @Test def newSpoolKeepsTheOrderOfItsCollection(): Unit =
    assertEquals(Seq("a", "b", "c"), Await.result(Spools.newSpool(java.util.Arrays.asList("a", "b", "c")).toSeq))
}
