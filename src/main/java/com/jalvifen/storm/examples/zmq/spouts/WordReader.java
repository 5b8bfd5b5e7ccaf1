/*
 * Storm spout that binds a ZeroMQ SUB socket on port 5555 and emits each received message as a
 * one-field "line" tuple. open creates the context and socket and starts a background thread that
 * blocks on recv, decodes each message as UTF-8 and puts the text on a shared queue. nextTuple
 * drains that queue one message per call. close terminates the context, which makes the blocked
 * recv throw so the thread closes its socket and ends.
 */
package com.jalvifen.storm.examples.zmq.spouts;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class WordReader extends BaseRichSpout {

  private SpoutOutputCollector collector;
  private ZMQ.Socket subscriber;
  private ZMQ.Context zmqContext;

  private static final String SOCKET_ID = "WordReaderSocketID";
  private static final String EVENT_SCOPE = "/test_level";

  /**
   * Unbounded hand-off between the receiver thread and the spout thread, so put never waits for
   * space.
   */
  private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

  private final class ReceiverThread extends Thread {

    private final ZMQ.Socket socket;

    public ReceiverThread(ZMQ.Socket socket) {
      this.socket = socket;
    }

    public void run() {
      // recv blocks until a message arrives or the context is terminated.
      while (true) {
        try {
          String msg = new String(socket.recv(), "UTF-8");
          queue.put(msg);
        } catch (UnsupportedEncodingException ex) {
          ex.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ZMQException e) {
          // Context termination surfaces here, and closing the socket lets the waiting term call
          // finish.
          socket.close();
          return;
        }
      }
    }
  }

  @Override
  public void ack(Object msgId) {
    System.out.println("Received: " + msgId);
  }

  @Override
  public void close() {
    zmqContext.term();
  }

  @Override
  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("line"));
  }

  @Override
  public void fail(Object msgId) {
    System.out.println("FAIL: " + msgId);
  }

  @Override
  public void nextTuple() {
    try {
      // Takes a queued message, waiting 1 ms at most. The message text doubles as the tuple
      // id, so ack and fail get the text back and equal messages share an id.
      String newMessage = queue.poll(1, TimeUnit.MILLISECONDS);
      if (newMessage != null) {
        collector.emit(new Values(newMessage), newMessage);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
    ZMQ.Context zmqContext = ZMQ.context(1);

    // On a repeated open, the previous context still held in the field is terminated, so its
    // receiver thread exits.
    if (subscriber != null) {
      this.zmqContext.term();
    }

    subscriber = zmqContext.socket(ZMQ.SUB);
    subscriber.setIdentity(SOCKET_ID.getBytes());
    // ZeroMQ subscriptions match by prefix, so only messages whose bytes begin with "/test_level"
    // arrive.
    subscriber.subscribe(EVENT_SCOPE.getBytes());
    subscriber.bind("tcp://0.0.0.0:5555");

    // create the receiver thread
    ReceiverThread receiver = new ReceiverThread(subscriber);
    receiver.start();

    // Assigned only after the check above, so that check still sees the earlier context.
    this.zmqContext = zmqContext;
    this.collector = collector;
  }

}
