// Stands in for the host platform: the start; reads commands from a script file or standard input and prints what the forms recorded.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.list.ListView;

/**
 * Commands, one a line ("#" starts a comment; a value with spaces goes in double quotes):
 * data FILE · open FORMID [pk] [param=value ...] · openchild FORMID [pk] [param=value ...] (a child of the
 * current form) · list ENTITY [param=value ...] · set FIELD VALUE [ROW] ·
 * op KEY · click KEY · item KEY · f7 FIELD [ROW] · select [ENTRY|TREE] ROW|NODE ... · answer yes|no ·
 * node ID · link FIELD ROW · attach PANEL FILE · close [VALUE] · search · show; the spreadsheet's client
 * events: cell ROW COL VALUE · menu ITEM ROW COL [ROW2 COL2] · deleterows ROW ... · lookup ROW COL TEXT ·
 * f7cell ROW COL · fillback ROW COL ID NUMBER NAME (rows and columns count from 0).
 * A param or close value that looks like JSON, a number or a boolean is read as one; in single
 * quotes it stays text.
 */
public class Console {

    private final Session session = new Session();
    private final PrintStream out;
    private final Path base;

    public Console(PrintStream out, Path base) {
        this.out = out;
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        if (args.length > 0) {
            Path script = Paths.get(args[0]);
            try (Reader reader = Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
                new Console(out, script.toAbsolutePath().getParent()).run(reader, true);
            }
        } else {
            new Console(out, Paths.get("")).run(new InputStreamReader(System.in, StandardCharsets.UTF_8), false);
        }
    }

    public void run(Reader input, boolean echo) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            int logged = session.getLog().size();
            try {
                execute(tokens(line));
            } catch (RuntimeException | IOException e) {
                out.println("  error: " + e);
            }
            List<String> log = session.getLog();
            for (String entry : log.subList(Math.min(logged, log.size()), log.size())) {
                out.println("  " + entry);
            }
        }
    }

    private void execute(List<String> tokens) throws IOException {
        String command = tokens.get(0);
        switch (command) {
            case "data":
                out.println("  loaded " + Store.get().loadData(base.resolve(tokens.get(1))) + " records");
                break;
            case "open":
            case "openchild":
                Object pk = tokens.size() > 2 && !tokens.get(2).contains("=") ? parse(tokens.get(2)) : null;
                session.open(tokens.get(1), pk, params(tokens.subList(pk == null ? 2 : 3, tokens.size())),
                        "open".equals(command) ? null : session.current());
                break;
            case "list":
                session.list(tokens.get(1), params(tokens.subList(2, tokens.size())));
                break;
            case "set":
                session.set(tokens.get(1), tokens.get(2).startsWith("[") ? parse(tokens.get(2)) : tokens.get(2), tokens.size() > 3 ? Integer.parseInt(tokens.get(3)) : 0);
                break;
            case "op":
                session.op(tokens.get(1));
                break;
            case "click":
                session.click(tokens.get(1));
                break;
            case "f7":
                session.f7(tokens.get(1), tokens.size() > 2 ? Integer.parseInt(tokens.get(2)) : 0);
                break;
            case "select":
                if ("tree".equals(session.current().getMetadata().getControlType(tokens.get(1)))) {
                    session.check(tokens.get(1), tokens.subList(2, tokens.size()).toArray(new String[0]));
                    break;
                }
                boolean named = !tokens.get(1).matches("\\d+");
                session.select(named ? tokens.get(1) : null,
                        tokens.subList(named ? 2 : 1, tokens.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "item":
                session.item(tokens.get(1));
                break;
            case "answer":
                session.answer("yes".equals(tokens.get(1)));
                break;
            case "node":
                session.node(tokens.get(1));
                break;
            case "link":
                session.link(tokens.get(1), Integer.parseInt(tokens.get(2)));
                break;
            case "attach":
                session.current().upload(tokens.get(1), base.resolve(tokens.get(2)));
                break;
            case "close":
                session.close(tokens.size() > 1 ? parse(tokens.get(1)) : null);
                break;
            case "search":
                session.search();
                break;
            case "show":
                show(session.current());
                break;
            case "cell":
                session.spread("updateValue", Collections.singletonList(cell(tokens, "v", tokens.get(3))));
                break;
            case "menu":
                Map<String, Object> selection = new LinkedHashMap<>();
                selection.put("startRow", Integer.valueOf(tokens.get(2)));
                selection.put("startCol", Integer.valueOf(tokens.get(3)));
                selection.put("endRow", Integer.valueOf(tokens.get(tokens.size() > 5 ? 4 : 2)));
                selection.put("endCol", Integer.valueOf(tokens.get(tokens.size() > 5 ? 5 : 3)));
                session.spread("selectionChanged", selection);
                session.spread("menuItemClick", Collections.singletonMap("item", tokens.get(1)));
                break;
            case "deleterows":
                Map<String, Object> ask = new LinkedHashMap<>();
                ask.put("cmd", "deleteRows");
                ask.put("params", tokens.subList(1, tokens.size()).stream().map(Integer::valueOf).collect(Collectors.toList()));
                session.spread("askExecute", ask);
                break;
            case "lookup":
                session.spread("lookUpData", cell(tokens, "value", tokens.size() > 3 ? tokens.get(3) : ""));
                break;
            case "f7cell":
                session.spread("f7Click", cell(tokens, null, null));
                break;
            case "fillback":
                Map<String, Object> item = cell(tokens, "id", parse(tokens.get(3)));
                item.put("number", tokens.get(4));
                item.put("name", tokens.size() > 5 ? tokens.get(5) : "");
                session.spread("setF7Item", item);
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private void show(FormView view) {
        if (view == null) {
            out.println("  no form is open");
            return;
        }
        out.println("  " + view.getFormShowParameter());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getRows().size(); i++) {
                DynamicObject row = list.getRows().get(i);
                List<String> fields = new ArrayList<>();
                fields.add("id=" + row.getPkValue());
                list.getColumns().stream().filter(row::containsProperty).forEach(key -> fields.add(key + "=" + Values.text(row.get(key))));
                out.println("  row " + i + ": " + String.join(", ", fields));
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        out.println("  " + fields(data));
        view.getMetadata().getControlKeys("filtergrid").forEach(key -> out.println("  " + key + ": " + view.getControl(key)));
        for (DynamicObjectType entry : data.getDynamicObjectType().getEntries().values()) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                out.println("  " + entry.getName() + " " + i + ": " + fields(rows.get(i)));
            }
        }
        view.getSpreads().forEach((key, spread) -> spread.lines().forEach(line -> out.println("  " + key + " " + line)));
    }

    /** A cell given by the tokens after the command, row then column, with one more value. */
    private static Map<String, Object> cell(List<String> tokens, String key, Object value) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", Integer.valueOf(tokens.get(1)));
        cell.put("c", Integer.valueOf(tokens.get(2)));
        if (key != null) {
            cell.put(key, value);
        }
        return cell;
    }

    private static String fields(DynamicObject object) {
        List<String> fields = new ArrayList<>();
        for (String key : object.getDynamicObjectType().getFieldTypes().keySet()) {
            fields.add(key + "=" + Values.text(object.get(key)));
        }
        return String.join(", ", fields);
    }

    /** Custom params given as param=value tokens. */
    private static Map<String, Object> params(List<String> tokens) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String token : tokens) {
            params.put(token.substring(0, token.indexOf('=')), parse(token.substring(token.indexOf('=') + 1)));
        }
        return params;
    }

    static Object parse(String text) {
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return longs(JSON.parse(text));
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** The value with its whole numbers (ids, on this host) as Long, in lists and maps too. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(Console::longs);
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((key, item) -> longs(item));
        }
        return value;
    }

    /** Splits a line at spaces; double quotes keep spaces in a token, and JSON in braces or brackets (also after "=") stays whole. */
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int depth = 0;
        for (char c : line.toCharArray()) {
            if (depth > 0 || ((c == '{' || c == '[') && (token.length() == 0 || token.charAt(token.length() - 1) == '=') && !quoted)) {
                depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
                token.append(c);
                any = true;
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
                any = false;
            } else {
                token.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
