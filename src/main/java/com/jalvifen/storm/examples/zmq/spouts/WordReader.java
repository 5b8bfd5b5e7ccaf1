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

import org.zeromq.ZMQ;

public class WordReader extends BaseRichSpout {

  private SpoutOutputCollector collector;
  private ZMQ.Socket subscriber;

  private static final String SOCKET_ID = "WordReaderSocketID";
  private static final String EVENT_SCOPE = "/test_level";

  /**
   * Filled by ReceiverThread and drained by nextTuple. It is unbounded, so put never waits.
   */
  private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

  private final class ReceiverThread extends Thread {

    private final ZMQ.Socket socket;

    public ReceiverThread(ZMQ.Socket socket) {
      this.socket = socket;
    }

    public void run() {
      // recv blocks until a message arrives.
      while (true) {
        try {
          String msg = new String(socket.recv(), "UTF-8");
          queue.put(msg);
        } catch (UnsupportedEncodingException ex) {
          ex.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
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
    subscriber.close();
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
      // Blocks until the receiver thread queues a message. The message text doubles as the tuple
      // id, so ack and fail get the text back and equal messages share an id.
      String newMessage = queue.take();
      collector.emit(new Values(newMessage), newMessage);
    } catch (InterruptedException e) {
    }
  }

  @Override
  public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
    ZMQ.Context zmqContext = ZMQ.context(1);

    if (subscriber != null) {
      subscriber.close();
    }

    subscriber = zmqContext.socket(ZMQ.SUB);
    subscriber.setIdentity(SOCKET_ID.getBytes());
    // The subscription is a prefix match: only messages whose bytes start with EVENT_SCOPE are
    // delivered.
    subscriber.subscribe(EVENT_SCOPE.getBytes());
    subscriber.bind("tcp://0.0.0.0:5555");

    // create the receiver thread
    ReceiverThread receiver = new ReceiverThread(subscriber);
    receiver.start();

    this.collector = collector;
  }

}
