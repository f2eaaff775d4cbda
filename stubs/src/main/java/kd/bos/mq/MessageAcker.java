// Stand-in of the Kingdee Cosmic platform: how a consumer settles a delivered message.
package kd.bos.mq;

public interface MessageAcker {
    /** The message is done with. */
    void ack(String messageId);

    /** The message failed; it is delivered again, marked as a resend. */
    void deny(String messageId);

    /** The message is dropped without being processed. */
    void discard(String messageId);
}
