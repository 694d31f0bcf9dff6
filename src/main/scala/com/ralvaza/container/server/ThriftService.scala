/*
 * Wraps starting a Finagle Thrift server in a ZIO-style environment module; the live
 * implementation serves the handler at an address under a concurrency limit and returns the server
 * with that address.
 */
package com.ralvaza.container.server

import com.ralvaza.discovery.InetAddr
import com.twitter.finagle.{ListeningServer, Thrift}
import com.twitter.util.Closable
import scalaz.zio.clock.Clock
import scalaz.zio.random.Random
import scalaz.zio.Task

trait ThriftService {
  def thriftService: ThriftService.Service
}
object ThriftService {
  trait Service {
    def serveIface(addr: InetAddr, handler: Closable, maxClients: Int): Task[(ListeningServer, InetAddr)]
  }
}

object LiveThriftService extends ThriftService with Clock.Live with Random.Live {
  override def thriftService: ThriftService.Service = new ThriftService.Service {
    override def serveIface(addr: InetAddr, handler: Closable, maxClients: Int): Task[(ListeningServer, InetAddr)] = {
      // Task defers the bind until the effect runs, and a startup exception becomes a failed Task.
      Task {(
          Thrift.server
            .withAdmissionControl.concurrencyLimit(maxClients)
            .serveIface(InetAddr.toString(addr), handler),
          addr
      )}
    }
  }
}
