// Stand-in of the Kingdee Cosmic platform: a queue consumer registered by an application.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
