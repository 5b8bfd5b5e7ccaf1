/*
 * Checks WordReader's printed output, alone and inside the running topology. Name order makes
 * test1 run first, since test2's topology is never shut down and would keep port 5555 held.
 */
package com.jalvifen.storm.examples.zmq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvifen.storm.examples.zmq.spouts.WordReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.zeromq.ZMQ;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TopologyMainTest {

  /**
   * A new test instance gets a new buffer, so each test sees only output printed after its own
   * setOut.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Test(timeout = 20000)
  public void test1FailIsReportedAndCloseFreesThePort() throws Exception {
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(out, true));
    WordReader reader = new WordReader();
    reader.open(null, null, null);
    reader.nextTuple();
    reader.fail("/test_level lost");
    reader.close();
    assertTrue(out.toString().contains("FAIL: /test_level lost"));
    // Tries up to 51 binds, 100 ms apart, because the port may not be free the instant close
    // returns; the last failure is rethrown.
    for (int i = 0; ; i++) {
      try (ServerSocket socket = new ServerSocket(5555)) {
        break;
      } catch (java.io.IOException e) {
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    assertFalse(out.toString().contains("Exception"));
  }

  @Test
  public void test2TopologyAcksScopedLinesOnly() throws Exception {
    System.setOut(new PrintStream(out, true));
    TopologyMain.main(new String[0]);
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket publisher = context.socket(ZMQ.PUB);
    publisher.connect("tcp://localhost:5555");
    // Resends the batch every 100 ms, at most 600 times, since a PUB socket drops what it sends
    // before the subscription arrives.
    for (int i = 0; i < 600 && !out.toString().contains("Received: /test_level two"); i++) {
      publisher.send("/other_level three");
      publisher.send("/test_level one");
      publisher.send("/test_level two");
      Thread.sleep(100);
    }
    publisher.close();
    context.term();
    assertTrue(out.toString().contains("Received: /test_level one"));
    assertTrue(out.toString().contains("Received: /test_level two"));
    assertFalse(out.toString().contains("/other_level three"));
  }

}
