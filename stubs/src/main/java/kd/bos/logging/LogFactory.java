// Stand-in of the Kingdee Cosmic platform: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println("[" + level + "] " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }

        private static String fill(String msg, Object... args) {
            if (msg == null || args == null) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = msg.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(msg, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(msg.substring(from)).toString();
        }

        public void info(String msg) {
            print("INFO", msg, null);
        }

        public void info(String msg, Object... args) {
            Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            print("INFO", fill(msg, args), t);
        }

        public void warn(String msg) {
            print("WARN", msg, null);
        }

        public void warn(String msg, Object... args) {
            print("WARN", fill(msg, args), null);
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(Throwable t) {
            print("ERROR", t == null ? null : t.getMessage(), t);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }
    }
}
