// Stand-in of the Kingdee Cosmic platform: message queues inside this JVM.
// Consumers are registered by the applications in the classpath resources "mq/consumers.properties",
// one line per queue: <region>/<queue name>=<MessageConsumer class>, read at the first use.
// A published message is handed to its queue's consumer at once, in the publisher's thread; a denied
// message is delivered again with resend=true (at most MAX_DELIVERIES times); unsettled or undeliverable
// messages stay in the queue's backlog.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    public static final String REGISTRATION = "mq/consumers.properties";
    static final int MAX_DELIVERIES = 3;
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new HashMap<>();
    private final Map<String, List<Object[]>> backlog = new HashMap<>();
    private boolean loaded;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = region + "/" + queue;
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object body) {
                if (closed) {
                    throw new KDBizException("publisher of " + key + " is closed");
                }
                deliver(key, UUID.randomUUID().toString(), body);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /** The messages of a queue that no consumer has acked or discarded yet. */
    public synchronized List<Object> getBacklog(String region, String queue) {
        List<Object> bodies = new ArrayList<>();
        for (Object[] m : backlog.getOrDefault(region + "/" + queue, new ArrayList<>())) {
            bodies.add(m[1]);
        }
        return bodies;
    }

    private void deliver(String key, String messageId, Object body) {
        MessageConsumer consumer = consumer(key);
        if (consumer == null) {
            LOG.warn("no consumer registered for queue " + key + ", message " + messageId + " kept");
            keep(key, messageId, body);
            return;
        }
        for (int delivery = 0; delivery < MAX_DELIVERIES; delivery++) {
            String[] state = new String[1];
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String id) {
                    state[0] = "ack";
                }

                @Override
                public void deny(String id) {
                    state[0] = "deny";
                }

                @Override
                public void discard(String id) {
                    state[0] = "discard";
                }
            };
            try {
                consumer.onMessage(body, messageId, delivery > 0, acker);
            } catch (RuntimeException e) {
                LOG.error("consumer of " + key + " failed on message " + messageId, e);
                state[0] = "deny";
            }
            LOG.info("MQ " + key + " message " + messageId + ": " + (state[0] == null ? "not settled" : state[0]));
            if (!"deny".equals(state[0])) {
                if (state[0] == null) {
                    keep(key, messageId, body);
                }
                return;
            }
        }
        keep(key, messageId, body);
    }

    private synchronized void keep(String key, String messageId, Object body) {
        backlog.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[]{messageId, body});
    }

    private synchronized MessageConsumer consumer(String key) {
        if (!loaded) {
            loaded = true;
            loadRegistrations();
        }
        return consumers.get(key);
    }

    private void loadRegistrations() {
        try {
            Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources(REGISTRATION);
            while (urls.hasMoreElements()) {
                Properties props = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }
                for (String queue : props.stringPropertyNames()) {
                    String className = props.getProperty(queue).trim();
                    consumers.put(queue.trim(), (MessageConsumer) Class.forName(className).getConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load MQ consumer registrations: " + e.getMessage(), e);
        }
    }
}
