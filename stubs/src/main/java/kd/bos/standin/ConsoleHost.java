// Stand-in of the Kingdee Cosmic platform: the console host that starts the app and takes typed commands.
package kd.bos.standin;

/*
 * java kd.bos.standin.ConsoleHost <data file>
 * Loads the data file into the store (entity metadata comes from metadata/<number>.json on the classpath, the app's
 * service and MQ registrations are found when first used), then runs commands read from stdin, one a line:
 *   call <service> <method> [json array of arguments]   micro-service of cloud "data", app "idi"; an argument
 *        {"$bill":{"entity":"<number>","id":<pk>}} is the stored bill, {"$class":"<java class>", ...} that bean,
 *        whole JSON numbers are Longs
 *   publish [<region>/]<queue> <json>                   MQ message (region "data" by default)
 *   load <data file>                                    more data into the store
 *   servers [<data file>]   start the replacement outside servers of the file's "$outside" section and point the
 *        settings at them (default: the data files loaded so far)
 * Form commands (see ConsolePages), each through the plug-ins of the page:
 *   open <form id> [<pk>] [<json custom params>]   a form (new data, or the stored row <pk>)
 *   list <entity> [<json custom params>]           the entity's list
 *   set <field>[#<row>] <value>   a field of the head or of an entry row: text, or JSON if it opens with { [ or "
 *        (a filter grid takes a FilterCondition: {"filterRow":[...]})
 *   click <control> [<node> of a tree] | item <toolbar> <item> | op <operation> | event <control> <event name> [<args>]
 *   pick <field>[#<row>] <pk>...   base data picked in the field's F7 lookup; on a list, pick <field> opens the F7
 *        lookup of a filter panel field; pick <filter grid>#<row> clicks the F7 of the row's value
 *   (click btnok on a list gives its selected rows back to the page that opened it)
 *   select <entry> <row>...  (on a list: select <pk>...)  | answer OK|Cancel|Yes|No  (the oldest confirmation)
 *   upload <toolbar> <file path> | export  (the rows a list exports)
 *   show | close | pages | page <n>   (print the page; close it; list the open pages; switch to page n)
 *   A form that a plug-in opens becomes the current page; closing it goes back to its parent.
 *   quit
 * Blank lines and lines starting with # are skipped. An error is printed as "error: <message>" and the host goes on.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.outside.OutsideServers;

public class ConsoleHost {
    private final PrintStream out;
    private final List<String> dataFiles = new ArrayList<>();
    private final ConsolePages pages;

    public ConsoleHost(PrintStream out) {
        this.out = out;
        this.pages = new ConsolePages(out);
    }

    public static void main(String[] args) throws IOException {
        ConsoleHost host = new ConsoleHost(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        if (args.length > 0) {
            host.execute("load " + args[0]);
        }
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                host.out.println("> " + line);
            }
            if (!host.execute(line)) {
                break;
            }
        }
        System.exit(0);
    }

    /** Runs one command line; false when the host is to stop. */
    public boolean execute(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "call":
                    call(rest);
                    break;
                case "publish":
                    publish(rest);
                    break;
                case "load":
                    load(rest);
                    break;
                case "servers":
                    servers(rest);
                    break;
                case "quit":
                case "exit":
                    return false;
                default:
                    if (!pages.execute(words[0], rest)) {
                        throw new KDBizException("unknown command: " + words[0]);
                    }
            }
        } catch (RuntimeException e) {
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return true;
    }

    private void load(String path) {
        DataStore.loadFile(path);
        dataFiles.add(path);
        StringBuilder counts = new StringBuilder();
        for (String number : DataStore.get().entityNumbers()) {
            counts.append(counts.length() == 0 ? "" : ", ").append(number).append(' ').append(DataStore.get().rows(number).size());
        }
        out.println("loaded " + path + " (" + counts + ")");
    }

    private void servers(String path) {
        for (String file : path.isEmpty() ? new ArrayList<>(dataFiles) : List.of(path)) {
            JSONObject outside;
            try {
                outside = JSON.parseObject(Files.readString(Paths.get(file), StandardCharsets.UTF_8)).getJSONObject("$outside");
            } catch (IOException e) {
                throw new KDBizException("cannot read data file " + file);
            }
            if (outside == null) {
                out.println("no $outside section in " + file);
                continue;
            }
            OutsideServers.startAll(outside).forEach((name, url) -> out.println("server " + name + " " + url));
        }
    }

    private void call(String text) {
        String[] words = text.split("\\s+", 3);
        if (words.length < 2) {
            throw new KDBizException("usage: call <service> <method> [json array of arguments]");
        }
        Object[] args = words.length > 2 ? ((List<?>) arg(JSON.parseArray(words[2]))).toArray() : new Object[0];
        Object answer = DispatchServiceHelper.invokeBizService("data", "idi", words[0], words[1], args);
        out.println(answer instanceof String ? answer
                : JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
    }

    private void publish(String text) {
        String[] words = text.split("\\s+", 2);
        if (words.length < 2) {
            throw new KDBizException("usage: publish [<region>/]<queue> <json>");
        }
        int slash = words[0].indexOf('/');
        String region = slash < 0 ? "data" : words[0].substring(0, slash);
        String queue = words[0].substring(slash + 1);
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            publisher.publish(JSON.parse(words[1]));
        } finally {
            publisher.close();
        }
        out.println("published to " + region + "/" + queue + ", unsettled messages: "
                + MQFactory.get().getBacklog(region, queue).size());
    }

    /** A JSON value as a service argument: stored bills, beans, lists and maps of them, Long for whole numbers. */
    static Object arg(Object value) {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(arg(item));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.get("$bill") instanceof JSONObject) {
                JSONObject bill = json.getJSONObject("$bill");
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(arg(bill.get("id")), bill.getString("entity"));
                if (obj == null) {
                    throw new KDBizException("no " + bill.getString("entity") + " with id " + bill.get("id") + " in the store");
                }
                return obj;
            }
            if (json.containsKey("$class")) {
                try {
                    return json.toJavaObject(Class.forName((String) json.remove("$class")));
                } catch (ClassNotFoundException e) {
                    throw new KDBizException("class not found: " + e.getMessage());
                }
            }
            Map<String, Object> map = new LinkedHashMap<>();
            json.forEach((k, v) -> map.put(k, arg(v)));
            return map;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
