/*
 * Runs the reader service over Thrift against an in-memory H2 database through JdbcConnector. It
 * checks the whole path from openSession through the getData blocks to closeSession, error
 * replies, the manifest, port selection and shutdown. The companion object creates and fills the
 * items table and starts one shared service before the tests, and most tests use its client. Some
 * tests start their own service and close it themselves. rowsInPool is 2, so three rows span two
 * blocks.
 */
package com.ralvaza.container.server

import java.io.File
import java.net.ServerSocket
import java.math.BigDecimal
import java.sql.{DriverManager, Timestamp}
import java.util.concurrent.atomic.AtomicInteger

import com.google.protobuf.CodedInputStream
import com.ralvaza.connectors.jdbc.JdbcConnector
import com.ralvaza.container.ProtobufBlocks
import com.ralvaza.container.readers.AsyncReader
import com.ralvaza.container.thrift.api.{ConnectionErrorCode, EtlQuery, InvalidParametersException, LiveSession, ReaderService => ThriftReaderService}
import com.ralvaza.shared.configuration.{ConnectorDescriptor, ContainerConfiguration, ServerParameters}
import com.twitter.finagle.Thrift
import com.twitter.util.{Await, Future}
import org.apache.commons.io.FileUtils
import org.apache.curator.retry.RetryOneTime
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import scalaz.zio.DefaultRuntime

import scala.collection.JavaConverters._

class ReaderServiceTest {
  import ReaderServiceTest._

  @Test def readsQueryRowsAsProtobufBlocks(): Unit = {
    val session = await(client.openSession(Map("url" -> url)))
    // getData is called with the same query until a result says hasNext false. takeWhile drops
    // that final empty result, and the session is then ready for another query.
    val results = Iterator.iterate(await(client.getData(LiveSession(session, EtlQuery(query)))))(_ =>
      await(client.getData(LiveSession(session, EtlQuery(query))))).takeWhile(_.hasNext).toList
    await(client.closeSession(session))

    val blocks = results.map(result => ProtobufBlocks.read(result.data))
    // two rows a pool: the three rows come in two blocks
    assertEquals(List(2, 1), blocks.map(_.rowCount))
    // H2 returns unquoted column names in upper case.
    assertEquals(List("ID" -> 11L, "NAME" -> 14L, "PRICE" -> 7L, "CREATED" -> 6L, "NOTE" -> 14L), blocks.head.columns)
    val rows = blocks.flatMap(_.rows)
    // Fields are numbered from 1 in column order: id, name, price, created, note.
    assertEquals(List(1L, 2L, 3L), rows.map(_(1)))
    assertEquals(List("apple", "pear", "plum"), rows.map(_(2)))
    // -3.50: magnitude 350, sign bit set and scale 2
    assertEquals(Map(1 -> 350L, 3 -> 5L), rows(1)(3))
    val created = rows.head(4).asInstanceOf[Map[Int, Any]]
    // Timestamp.valueOf reads in the default zone, as the JDBC insert did, so the expected millis
    // match in any zone.
    assertEquals(Timestamp.valueOf("2020-01-02 03:04:05").getTime, CodedInputStream.decodeZigZag64(created(1).asInstanceOf[Long]))
    // Row 1's null note is absent from its record, while row 2's note is present.
    assertFalse(rows.head.contains(5))
    assertEquals("ripe", rows(1)(5))
    // The session is gone after closeSession, so a second close is refused and names the session.
    assertEquals(Some(session), intercept(client.closeSession(session)).wrongParameter)
  }

  @Test def closeSessionEndsTheFetchThreadOfAnUnfinishedQuery(): Unit = {
    // Threads are found by a stack frame inside AsyncReader. The ones present before the session
    // are set aside, which leaves the one fetch thread this query started.
    def fetchThreads = Thread.getAllStackTraces.keySet.asScala.filter(
      _.getStackTrace.exists(_.getClassName.startsWith(classOf[AsyncReader[_]].getName)))
    val before = fetchThreads
    val session = await(client.openSession(Map("url" -> url)))
    // two rows a pool: 50 pools, more than the queue holds, so the fetch thread waits for the consumer
    assertTrue(await(client.getData(LiveSession(session, EtlQuery("SELECT X FROM SYSTEM_RANGE(1, 100)")))).hasNext)
    val fetching = (fetchThreads -- before).toList
    assertEquals(1, fetching.size)
    // Closing the session closes its reader, which has to end the fetch thread even though it
    // waits on a full queue. join waits at most 5 s.
    await(client.closeSession(session))
    fetching.head.join(5000)
    assertFalse(fetching.head.isAlive)
  }

  @Test def refusesWrongUrlAndUnknownSessions(): Unit = {
    // The driver manager's error names the URL and comes back in dbSourceErrorMessage, together
    // with the stack trace.
    val wrongUrl = intercept(client.openSession(Map("url" -> "jdbc:nowhere:db")))
    assertEquals(ConnectionErrorCode.InvalidParameter, wrongUrl.errorCode)
    assertTrue(wrongUrl.dbSourceErrorMessage.exists(_.contains("jdbc:nowhere:db")))
    assertTrue(wrongUrl.trace.isDefined)
    // getData and closeSession both refuse an unknown id and put the id in wrongParameter.
    assertEquals(Some("unknown"), intercept(client.getData(LiveSession("unknown", EtlQuery(query)))).wrongParameter)
    assertEquals(Some("unknown"), intercept(client.closeSession("unknown")).wrongParameter)
  }

  @Test def servesManifestOfWorkingFolder(): Unit =
    assertEquals(FileUtils.readFileToString(new File("stubs/manifest.json"), "UTF-8"), await(client.getManifest()))

  @Test def retriesTheAssignedPortUntilItIsFree(): Unit = {
    // Port 0 gives a free port, which the socket holds for 1.5 s before the thread releases it.
    // The service started on it meanwhile must end up bound to that port, not another.
    val busy = new ServerSocket(0)
    new Thread(() => { Thread.sleep(1500); busy.close() }).start()
    val service = start(() => new JdbcConnector, ServerParameters(connectorsPorts = Map(descriptor.provider -> busy.getLocalPort)))
    assertEquals(busy.getLocalPort, service.addr.port)
    runtime.unsafeRun(RPCService.close(service))
  }

  @Test def startsOnPortListAndCloseEndsSessions(): Unit = {
    val port = Util.getFreePort
    val closed = new AtomicInteger()
    // Counts connector closeConnection calls, to show that shutdown closes the pooled connection
    // of a session left open.
    val service = start(() => new JdbcConnector {
      override def closeConnection(connection: AnyRef): Unit = { closed.incrementAndGet(); super.closeConnection(connection) }
    }, ServerParameters(ports = List(port)))
    assertEquals(port, service.addr.port)
    // A separate client on the new service's port, so the shared client and service stay
    // untouched.
    val otherClient = Thrift.client.build[ThriftReaderService.MethodPerEndpoint](s"localhost:$port")
    await(otherClient.openSession(Map("url" -> url)))
    runtime.unsafeRun(RPCService.close(service))
    // the pooled connection of the open session is closed, and the port is let go
    val deadline = System.currentTimeMillis() + 5000
    // Closing completes in the background, so the test polls for up to 5 s for both the close and
    // the port's release.
    while ((closed.get() == 0 || !Util.isPortAvailable(port)) && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(1, closed.get())
    assertTrue(Util.isPortAvailable(port))
  }
}

object ReaderServiceTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table created
   * here is still there for the service's own connections.
   */
  val url = "jdbc:h2:mem:readerservice;DB_CLOSE_DELAY=-1"
  val query = "SELECT id, name, price, created, note FROM items ORDER BY id"
  /**
   * unsafeRun blocks until an effect completes and throws if it fails.
   */
  val runtime = new DefaultRuntime {}
  private val descriptor = ConnectorDescriptor("jdbc")
  private var connectorService: RPCService = _
  private var client: ThriftReaderService.MethodPerEndpoint = _

  def start(connectorInstanceMaker: () => JdbcConnector, serverParameters: ServerParameters): RPCService =
    // Both ways of choosing a port come in through ServerParameters: connectorsPorts maps the
    // provider to a port, and ports gives a list.
    runtime.unsafeRun(RPCService.start(connectorInstanceMaker, descriptor, CommunicationConfig("", new RetryOneTime(10), ""),
      ContainerConfiguration(serverParameters = serverParameters, rowsInPool = 2)).provide(LiveThriftService))

  def await[T](future: Future[T]): T = Await.result(future)

  def intercept(future: Future[_]): InvalidParametersException =
    // A success maps to null, so assertions on the result fail. Any other kind of failure is
    // rethrown by await.
    await(future.map(_ => null: InvalidParametersException).handle { case e: InvalidParametersException => e })

  @BeforeClass def startService(): Unit = {
    val connection = DriverManager.getConnection(url)
    connection.createStatement().execute(
      "CREATE TABLE items(id INT, name VARCHAR(20), price DECIMAL(10, 2), created TIMESTAMP, note VARCHAR(20))")
    val insert = connection.prepareStatement("INSERT INTO items VALUES (?, ?, ?, ?, ?)")
    // Row 1 has a null note and row 2 a negative price, which the service test checks.
    List[(Int, String, String, String, String)]((1, "apple", "1.25", "2020-01-02 03:04:05", null),
      (2, "pear", "-3.50", "2021-05-06 07:08:09", "ripe"), (3, "plum", "0", "2022-10-11 12:13:14", "sour")).foreach {
      case (id, name, price, created, note) =>
        insert.setInt(1, id)
        insert.setString(2, name)
        insert.setBigDecimal(3, new BigDecimal(price))
        insert.setTimestamp(4, Timestamp.valueOf(created))
        insert.setString(5, note)
        insert.executeUpdate()
    }
    val port = Util.getFreePort
    // The shared service gets its port through connectorsPorts, and the assertion confirms it
    // bound there.
    connectorService = start(() => new JdbcConnector, ServerParameters(connectorsPorts = Map(descriptor.provider -> port)))
    assertEquals(port, connectorService.addr.port)
    client = Thrift.client.build[ThriftReaderService.MethodPerEndpoint](s"localhost:$port")
  }

  @AfterClass def stopService(): Unit = runtime.unsafeRun(RPCService.close(connectorService))
}
