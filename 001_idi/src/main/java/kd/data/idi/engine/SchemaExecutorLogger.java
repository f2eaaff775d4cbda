/*
 * Static logging facade. Info messages are formatted and written only while the public isDebug
 * flag is true; error messages are always written.
 */
package kd.data.idi.engine;

import java.util.Arrays;
import java.util.IllegalFormatException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图灵执行日志：调试参数（debug）打开时才输出过程信息，错误总是输出
 */
public class SchemaExecutorLogger {

    private static final Log logger = LogFactory.getLog(SchemaExecutorLogger.class);

    public static boolean isDebug = false;

    private SchemaExecutorLogger() {
    }

    public static void info(String msg, Object... args) {
        if (isDebug) {
            logger.info(format(msg, args));
        }
    }

    public static void error(String msg) {
        logger.error(msg);
    }

    public static void error(Throwable e) {
        logger.error(e);
    }

    public static void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is returned untouched, so a literal percent sign is
        // harmless. A format mismatch falls back to the message followed by the argument array.
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
