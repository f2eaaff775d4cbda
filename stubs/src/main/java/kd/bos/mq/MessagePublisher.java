// Stand-in of the Kingdee Cosmic platform: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object body);

    void close();
}
