// Stand-in for the program that publishes the events: sends each argument to the spout on port 5555.
import org.zeromq.ZMQ;

public class Publisher {

  public static void main(String[] args) throws InterruptedException {
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket publisher = context.socket(ZMQ.PUB);
    publisher.connect("tcp://localhost:5555");
    // A subscription takes a moment to reach a new connection; what is sent before it is dropped.
    Thread.sleep(1000);
    for (String message : args) {
      publisher.send(message);
    }
    publisher.close();
    context.term();
  }

}
