// Stand-in of the Kingdee Cosmic platform: the form commands of the console host (a user driving form and list pages).
package kd.bos.standin;

/*
 * The pages the console host has open, numbered in the order they opened; one of them is the current page that
 * the commands act on. After each command the host prints what the page showed (messages, confirmations), and
 * follows the pages: a form opened by a plug-in (showForm) becomes the current page, a closed page gives way to
 * its parent. Everything goes through the form runtime (FormView, ListView) and so through the plug-ins.
 */

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

class ConsolePages {
    private final PrintStream out;
    private final List<FormView> pages = new ArrayList<>();
    private final List<FormView> closed = new ArrayList<>();
    private final Map<FormView, int[]> seen = new LinkedHashMap<>();
    private final List<Object> seenConfirms = new ArrayList<>();
    private FormView current;
    private static final Map<String, String> USAGE = Map.of("set", "set <field>[#<row>] <value>", "click", "click <control> [<node>]",
            "item", "item <toolbar> <item>", "op", "op <operation>", "pick", "pick <field>[#<row>] <pk>...",
            "select", "select <entry> <row>... (list: select <pk>...)", "upload", "upload <toolbar> <file path>",
            "event", "event <control> <event name> [<args>]", "answer", "answer OK|Cancel|Yes|No", "page", "page <n>");

    ConsolePages(PrintStream out) {
        this.out = out;
    }

    /** Runs a form command; false when the word is not one. */
    boolean execute(String command, String rest) {
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (USAGE.containsKey(command) && w.length < (List.of("item", "event", "upload").contains(command) ? 2 : 1)) {
            throw new KDBizException("usage: " + USAGE.get(command));
        }
        switch (command) {
            case "open":
            case "list":
                open(command.equals("list"), rest);
                break;
            case "set":
                act(v -> set(enabled(v, w[0]), rest));
                break;
            case "click":
                act(v -> click(enabled(v, w[0]), w));
                break;
            case "item":
                act(v -> enabled(v, w[1]).itemClick(w[0], w[1]));
                break;
            case "op":
                act(v -> v.invokeOperation(rest));
                break;
            case "pick":
                act(v -> pick(v, w));
                break;
            case "select":
                act(v -> select(v, w));
                break;
            case "upload":
                act(v -> upload(v, w[0], rest.split("\\s+", 2)[1]));
                break;
            case "export":
                act(v -> Arrays.stream(((ListView) v).export())
                        .forEach(row -> out.println("  " + row.getPkValue() + ": " + fields(row))));
                break;
            case "event":
                act(v -> v.customEvent(w[0], w[1], w.length > 2 ? rest.split("\\s+", 3)[2] : null));
                break;
            case "answer":
                act(v -> v.answerConfirm(answer(rest)));
                break;
            case "close":
                act(FormView::close);
                break;
            case "show":
                show(page());
                break;
            case "pages":
                for (FormView v : pages) {
                    if (!v.isClosed()) {
                        out.println((v == current ? "* " : "  ") + name(v));
                    }
                }
                break;
            case "page": {
                int n = Integer.parseInt(rest);
                if (n < 1 || n > pages.size() || pages.get(n - 1).isClosed()) {
                    throw new KDBizException("no open page " + rest + " (see pages)");
                }
                FormView v = pages.get(n - 1);
                current = v;
                out.println("current page " + name(v));
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private FormView page() {
        if (current == null) {
            throw new KDBizException("no page is open: open <form id> or list <entity>");
        }
        return current;
    }

    /** open <form id> [<pk>] [<json custom params>]; list <entity> [<json custom params>] */
    private void open(boolean list, String rest) {
        String[] w = rest.split("\\s+", 3);
        if (w[0].isEmpty()) {
            throw new KDBizException("usage: open <form id> [<pk>] [<json custom params>] | list <entity> [<json>]");
        }
        FormShowParameter p;
        String params = rest.substring(w[0].length()).trim();
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(w[0]);
            p = lp;
        } else if (w.length > 1 && !w[1].startsWith("{")) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(value(w[1]));
            params = w.length > 2 ? w[2] : "";
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        if (!list) {
            p.setFormId(w[0]);
        }
        if (!params.isEmpty()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> custom = (Map<String, Object>) ConsoleHost.arg(JSON.parseObject(params));
            p.setCustomParams(custom);
        }
        FormView v = FormView.open(p);
        if (v.getRefusal() != null) {
            out.println("refused: " + v.getRefusal());
            return;
        }
        pages.add(v);
        current = v;
        out.println("opened " + name(v));
        printNews();
        follow();
    }

    /** A user action on the current page, then what the pages showed and the pages it opened or closed. */
    private void act(Consumer<FormView> action) {
        action.accept(page());
        printNews();
        follow();
    }

    /** set <field>[#<row>] <value>; a filter grid takes a FilterCondition as JSON. */
    private static void set(FormView v, String rest) {
        String[] w = rest.split("\\s+", 2);
        String[] key = w[0].split("#");
        Object value = w.length > 1 ? value(w[1]) : null;
        boolean field = v.getModel() != null && ((AbstractFormDataModel) v.getModel()).getDataEntityType().findProperty(key[0]) != null;
        if (!field && v.getControl(key[0]) instanceof FilterGrid) {
            ((FilterGrid) v.getControl(key[0])).SetValue(((JSONObject) JSON.parse(w[1])).toJavaObject(FilterCondition.class));
        } else if (key.length > 1) {
            v.setValue(key[0], value, Integer.parseInt(key[1]));
        } else {
            v.setValue(key[0], value);
        }
    }

    /** The page, if the user can act on the control or field (key, or key#row of an entry field): not disabled. */
    private static FormView enabled(FormView v, String key) {
        Map<String, Boolean> states = v.getEnableStates();
        if (Boolean.FALSE.equals(states.get(key)) || Boolean.FALSE.equals(states.get(key.split("#")[0]))) {
            throw new KDBizException(key + " is disabled");
        }
        return v;
    }

    /** click <control> [<node>]: a tree's node; on a list, btnok gives the selected rows back to the page that opened it. */
    private static void click(FormView v, String[] w) {
        if (w.length > 1) {
            v.treeNodeClick(w[0], w[1]);
        } else if (v instanceof ListView && w[0].equals("btnok")) {
            ((ListView) v).returnSelected();
        } else {
            v.click(w[0]);
        }
    }

    /**
     * pick <field>[#<row>] <pk>...: base data picked in the field's F7 lookup (through beforeF7Select). On a list, pick
     * <field> opens the F7 lookup of a filter panel field; pick <filter grid>#<row> clicks the F7 of the row's value.
     */
    private void pick(FormView v, String[] w) {
        String[] key = w[0].split("#");
        int row = key.length > 1 ? Integer.parseInt(key[1]) : -1;
        if (v instanceof ListView) {
            ((ListView) v).filterF7(w[0]);
        } else if (v.getControl(key[0]) instanceof FilterGrid) {
            if (!((FilterGrid) v.getControl(key[0])).fireF7Click(row)) {
                out.println("F7 cancelled");
            }
        } else {
            v.f7Select(key[0], row, Arrays.stream(w, 1, w.length).map(ConsolePages::value).toArray());
        }
    }

    /** upload <toolbar> <file path>: the file goes to the temporary file store, its url to the toolbar's upload. */
    private static void upload(FormView v, String toolbar, String path) {
        try {
            v.upload(toolbar, CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(
                    Paths.get(path).getFileName().toString(), Files.readAllBytes(Paths.get(path)), 3600));
        } catch (IOException e) {
            throw new KDBizException("cannot read " + path);
        }
    }

    /** select <pk>... on a list; select <entry> <row>... on a form. */
    private static void select(FormView v, String[] w) {
        if (v instanceof ListView) {
            ((ListView) v).selectListRows((Object[]) w);
        } else {
            v.selectRows(w[0], Arrays.stream(w, 1, w.length).mapToInt(Integer::parseInt).toArray());
        }
    }

    private static MessageBoxResult answer(String text) {
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(text)) {
                return r;
            }
        }
        throw new KDBizException("answer one of " + Arrays.toString(MessageBoxResult.values()));
    }

    /** A typed value: JSON when it opens with { [ or ", else the text (the field converts it to its type). */
    private static Object value(String text) {
        return "{[\"".indexOf(text.charAt(0)) >= 0 ? ConsoleHost.arg(JSON.parse(text)) : text;
    }

    /** The messages, confirmations, opened urls and downloads that the pages showed since the last command. */
    private void printNews() {
        for (FormView v : pages) {
            String prefix = v == current ? "" : name(v) + " ";
            int[] seen = this.seen.computeIfAbsent(v, k -> new int[3]);
            List<List<String>> lists = Arrays.asList(v.getMessages(), v.getOpenedUrls(), v.getDownloads());
            for (int i = 0; i < 3; i++) {
                List<String> list = lists.get(i);
                for (String m : list.subList(Math.min(seen[i], list.size()), list.size())) {
                    out.println(prefix + (i == 1 ? "url: " : i == 2 ? "download: " : "") + m);
                }
                seen[i] = list.size();
            }
            for (FormView.Confirm c : v.getConfirms()) {
                if (!seenConfirms.contains(c)) {
                    seenConfirms.add(c);
                    out.println(prefix + "confirm: " + c + " -> answer OK|Cancel|Yes|No");
                }
            }
        }
    }

    /** Takes in the child pages the plug-ins opened (the newest becomes current) and leaves closed pages. */
    private void follow() {
        for (int i = 0; i < pages.size(); i++) {
            for (FormView child : pages.get(i).getChildren()) {
                if (!pages.contains(child)) {
                    pages.add(child);
                    if (!child.isClosed()) {
                        current = child;
                        out.println("opened " + name(child) + " from " + name(pages.get(i)));
                        printNews();
                    }
                }
            }
        }
        for (FormView v : pages) {
            if (v.isClosed() && !closed.contains(v)) {
                closed.add(v);
                out.println("closed " + name(v) + (v.getReturnData() == null ? "" : ", returned: " + text(v.getReturnData())));
            }
        }
        if (current != null && current.isClosed()) {
            FormView next = current;
            while (next != null && next.isClosed()) {
                next = (FormView) next.getParentView();
            }
            for (int i = pages.size() - 1; next == null && i >= 0; i--) {
                next = pages.get(i).isClosed() ? null : pages.get(i);
            }
            current = next;
            if (next != null) {
                out.println("current page " + name(next));
                printNews();
            }
        }
    }

    private String name(FormView v) {
        String caption = v.getFormConfig().getCaption() == null ? "" : " " + v.getFormConfig().getCaption().getLocaleValue();
        return "[" + (pages.indexOf(v) + 1) + "] " + (v instanceof ListView ? "list " + v.getEntityId() : v.getFormShowParameter().getFormId())
                + caption;
    }

    /** show: the page's values, entries or list rows, states, messages, open confirmations and child pages. */
    private void show(FormView v) {
        out.println("page " + name(v) + (v.isClosed() ? " (closed)" : ""));
        if (v instanceof ListView) {
            List<Object> selected = Arrays.asList(((ListView) v).getSelectedRows().getPrimaryKeyValues());
            for (DynamicObject row : ((ListView) v).getRows()) {
                out.println((selected.contains(row.getPkValue()) ? "* " : "  ") + row.getPkValue() + ": " + fields(row));
            }
        } else if (v.getModel() != null && v.getModel().getDataEntity() != null) {
            DynamicObject data = v.getModel().getDataEntity();
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                Object value = data.get(p.getName());
                if (p instanceof EntryProp) {
                    out.println("  " + p.getName() + ":");
                    int i = 0;
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        out.println("    " + i++ + ": " + fields(row));
                    }
                } else if (!text(value).isEmpty() && !(p == data.getDataEntityType().getPrimaryKey() && "0".equals(text(value)))) {
                    out.println("  " + p.getName() + ": " + text(value));
                }
            }
        }
        v.getControls().forEach((key, c) -> {
            String shown = shown(c);
            if (shown != null && !shown.isEmpty()) {
                out.println("  " + key + " shows: " + shown);
            }
        });
        states("visible", v.getVisibleStates());
        states("enabled", v.getEnableStates());
        v.getMessages().forEach(m -> out.println("  " + m));
        v.getConfirms().forEach(c -> out.println("  confirm: " + c));
        for (FormView child : v.getChildren()) {
            out.println("  child " + name(child) + (child.isClosed() ? " (closed)" : ""));
        }
        if (v.getReturnData() != null) {
            out.println("  returned: " + text(v.getReturnData()));
        }
        v.getOpenedUrls().forEach(u -> out.println("  url: " + u));
        v.getDownloads().forEach(d -> out.println("  download: " + d));
        seen.put(v, new int[]{v.getMessages().size(), v.getOpenedUrls().size(), v.getDownloads().size()});
        seenConfirms.addAll(v.getConfirms());
    }

    /** What a label, image, frame or custom control shows (the last data sent to it), or null. */
    private static String shown(Control c) {
        if (c instanceof Label) {
            return ((Label) c).getText();
        }
        if (c instanceof Image) {
            return ((Image) c).getUrl();
        }
        if (c instanceof IFrame) {
            return ((IFrame) c).getSrc();
        }
        List<Object> sent = c instanceof CustomControl ? ((CustomControl) c).getSentData() : List.of();
        return sent.isEmpty() ? null : text(sent.get(sent.size() - 1));
    }

    private void states(String label, Map<String, Boolean> states) {
        if (!states.isEmpty()) {
            StringJoiner s = new StringJoiner(", ", "  " + label + ": ", "");
            states.forEach((k, b) -> s.add(k + "=" + b));
            out.println(s.toString());
        }
    }

    /** A row as "field=value, ..." (empty values left out, entries of the row as their row count). */
    private static String fields(DynamicObject row) {
        StringJoiner s = new StringJoiner(", ");
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = row.get(p.getName());
            String text = p instanceof EntryProp ? ((DynamicObjectCollection) value).size() + " rows" : text(value);
            if (!text.isEmpty() && !p.getName().equals("id") && !p.getName().equals("seq")) {
                s.add(p.getName() + "=" + (text.length() > 60 ? text.substring(0, 60) + "..." : text));
            }
        }
        return s.toString();
    }

    /** A value as the page shows it: base data by number and name, multi-language text in the user's language. */
    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner s = new StringJoiner(", ", "[", "]");
            for (DynamicObject item : (DynamicObjectCollection) v) {
                s.add(text(item.containsProperty("fbasedataid") ? item.get("fbasedataid") : item.getPkValue()));
            }
            return s.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String number = o.containsProperty("number") ? o.getString("number") : null;
            String name = o.containsProperty("name") ? text(o.get("name")) : "";
            return number == null && name.isEmpty() ? String.valueOf(o.getPkValue()) : (number == null ? "" : number + " ") + name;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue() == null ? "" : ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return (String) Values.convert(v, String.class);
        }
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : JSON.toJSONString(v);
    }
}
