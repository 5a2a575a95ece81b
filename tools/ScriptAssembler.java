import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Build tool: assembles the readable script sources (*.egs) into the gzip'd "EGL" program images
 * that the VM in unnamed.Callback loads, one resource per script, named like the source without
 * its extension. Run by the build as `java tools/ScriptAssembler.java SRC_DIR OUT_DIR`.
 *
 * Source lines (';' starts a comment):
 *   global a, b        names globals          const NAME value   names a number
 *   func name [a b]    starts a function with its arguments; the entries start, message,
 *                      resume, tick, paint and release become functions 0 to 5
 *   local x, y         names locals of the current function
 *   label:             a jump target inside the current function
 *   push 5 | push "text" | push NAME      a number, a string constant or a const
 *   ref NAME           pushes the reference of a variable
 *   get NAME / set NAME   reads a variable / stores the top into it
 *   jmp L, jz L, jnz L, ret, retv, add sub mul div rem and or band bor shl shr eq gt lt,
 *   aload astore newarr T free newint N iload istore, drop
 *   call NAME          a native named in natives.txt (its number, argument count, and whether
 *                      it leaves a result) or a function of the script
 * natives.txt in the source folder holds `native NAME number argc [void]` and `const NAME value`.
 */
public class ScriptAssembler {
    static final String[] ENTRIES = {"start", "message", "resume", "tick", "paint", "release"};
    static final Map<String, Integer> OPS = new HashMap<>();
    static {
        String[] names = {"add", "sub", "mul", "div", "rem", "and", "or", "band", "bor", "shl", "shr"};
        for (int i = 0; i < names.length; i++) OPS.put(names[i], i + 1);
        OPS.put("eq", 17); OPS.put("gt", 18); OPS.put("lt", 19);
        OPS.put("ret", 37); OPS.put("retv", 38); OPS.put("load", 49); OPS.put("store", 50);
        OPS.put("aload", 54); OPS.put("astore", 55); OPS.put("free", 57); OPS.put("iload", 59); OPS.put("istore", 60);
    }

    static class Native { int id, argc; boolean keep; }
    static class Func {
        String name; List<String> vars = new ArrayList<>(); int args;
        List<String[]> lines = new ArrayList<>(); List<Integer> lineNos = new ArrayList<>();
    }

    final Map<String, Native> natives = new HashMap<>();
    final Map<String, Integer> consts = new HashMap<>();
    final List<String> globals = new ArrayList<>();
    final List<String> strings = new ArrayList<>();
    final Map<String, Func> funcs = new LinkedHashMap<>();
    String file;

    public static void main(String[] a) throws IOException {
        File src = new File(a[0]), out = new File(a[1]);
        out.mkdirs();
        File[] files = src.listFiles();
        for (File f : files) {
            if (!f.getName().endsWith(".egs")) continue;
            ScriptAssembler asm = new ScriptAssembler();
            asm.readTable(new File(src, "natives.txt"));
            byte[] image = asm.assemble(f);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(gz)) { z.write(image); }
            String name = f.getName().substring(0, f.getName().length() - 4);
            try (FileOutputStream o = new FileOutputStream(new File(out, name))) { o.write(gz.toByteArray()); }
        }
    }

    void readTable(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] t = strip(line).split("\\s+");
            if (t[0].equals("native")) {
                Native n = new Native();
                n.id = Integer.parseInt(t[2]); n.argc = Integer.parseInt(t[3]);
                n.keep = !(t.length > 4 && t[4].equals("void"));
                Native old = natives.put(t[1], n);
                if (old != null && (old.id != n.id || old.argc != n.argc || old.keep != n.keep))
                    throw new IllegalArgumentException("natives.txt: " + t[1] + " is defined twice, differently");
            } else if (t[0].equals("const")) {
                consts.put(t[1], Integer.decode(t[2]));
            }
        }
    }

    static String strip(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) return line.substring(0, i).trim();
        }
        return line.trim();
    }

    RuntimeException error(int lineNo, String msg) {
        return new IllegalArgumentException(file + ":" + lineNo + ": " + msg);
    }

    byte[] assemble(File f) throws IOException {
        file = f.getName();
        Func cur = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String line = strip(raw);
            if (line.isEmpty()) continue;
            String[] t = line.startsWith("push \"") ? new String[] {"push", line.substring(5)} : line.split("[\\s,]+");
            if (t[0].equals("global")) {
                for (int i = 1; i < t.length; i++) globals.add(t[i]);
            } else if (t[0].equals("const")) {
                consts.put(t[1], Integer.decode(t[2]));
            } else if (t[0].equals("func")) {
                cur = new Func();
                cur.name = t[1];
                for (int i = 2; i < t.length; i++) cur.vars.add(t[i]);
                cur.args = t.length - 2;
                if (funcs.put(cur.name, cur) != null) throw error(lineNo, "function defined twice: " + t[1]);
            } else if (cur == null) {
                throw error(lineNo, "outside a function: " + line);
            } else if (t[0].equals("local")) {
                for (int i = 1; i < t.length; i++) cur.vars.add(t[i]);
            } else {
                cur.lines.add(t);
                cur.lineNos.add(lineNo);
            }
        }
        List<Func> order = new ArrayList<>();
        for (String e : ENTRIES) {
            Func fn = funcs.remove(e);
            if (fn == null) { fn = new Func(); fn.name = e; }
            order.add(fn);
        }
        order.addAll(funcs.values());
        for (Func fn : order) fn.vars.add("$drop");
        funcs.clear();
        for (Func fn : order) funcs.put(fn.name, fn);

        List<byte[]> bodies = new ArrayList<>();
        for (Func fn : order) bodies.add(code(fn, order));

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0x45474C00);
        o.write(new byte[8]);
        o.writeShort(Math.max(globals.size(), 1));
        o.writeShort(512);
        writeString(o, "");
        writeString(o, "");
        o.writeInt(0);
        if (!strings.isEmpty()) {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            DataOutputStream so = new DataOutputStream(sb);
            for (String s : strings) writeString(so, s);
            o.writeShort(0x5354);
            o.writeShort(strings.size());
            o.writeShort(sb.size());
            o.write(sb.toByteArray());
        }
        o.writeShort(0x4354);
        o.writeShort(order.size());
        int len = 0;
        for (int i = 0; i < order.size(); i++) len += 1 + order.get(i).name.length() + 2 + 4 + bodies.get(i).length;
        o.writeInt(len);
        for (int i = 0; i < order.size(); i++) {
            Func fn = order.get(i);
            o.writeByte(fn.name.length());
            o.writeBytes(fn.name);
            o.writeShort(fn.vars.size() - fn.args);
            o.writeInt(bodies.get(i).length);
            o.write(bodies.get(i));
        }
        return bo.toByteArray();
    }

    static void writeString(DataOutputStream o, String s) throws IOException {
        if (s.length() < 128) o.writeByte(s.length());
        else o.writeShort(0x8000 | s.length());
        o.writeChars(s);
    }

    /** Two passes over a function: the first finds the label offsets, the second writes the code. */
    byte[] code(Func fn, List<Func> order) throws IOException {
        Map<String, Integer> labels = new HashMap<>();
        ByteArrayOutputStream bo = null;
        for (int pass = 0; pass < 2; pass++) {
            bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            for (int k = 0; k < fn.lines.size(); k++) {
                String[] t = fn.lines.get(k);
                int lineNo = fn.lineNos.get(k);
                String op = t[0];
                if (op.endsWith(":") && t.length == 1) {
                    labels.put(op.substring(0, op.length() - 1), bo.size());
                    continue;
                }
                switch (op) {
                case "push":
                    if (t[1].startsWith("\"")) {
                        String s = t[1].substring(1, t[1].lastIndexOf('"')).replace("\\n", "\n");
                        int i = strings.indexOf(s);
                        if (i < 0) { strings.add(s); i = strings.size() - 1; }
                        o.writeByte(51); o.writeInt(0x80000000 | i);
                    } else {
                        pushInt(o, number(t[1], lineNo));
                    }
                    break;
                case "ref": case "get": case "set":
                    o.writeByte(51); o.writeInt(ref(fn, t[1], lineNo));
                    if (!op.equals("ref")) o.writeByte(op.equals("get") ? 49 : 50);
                    break;
                case "drop":
                    o.writeByte(51); o.writeInt(ref(fn, "$drop", lineNo));
                    o.writeByte(50);
                    break;
                case "jmp": case "jz": case "jnz":
                    o.writeByte(op.equals("jmp") ? 33 : op.equals("jz") ? 35 : 34);
                    Integer at = labels.get(t[1]);
                    if (at == null && pass == 1) throw error(lineNo, "no label " + t[1]);
                    o.writeShort(at == null ? 0 : at);
                    break;
                case "newarr":
                    o.writeByte(56); o.writeByte(number(t[1], lineNo));
                    break;
                case "newint":
                    o.writeByte(58); o.writeShort(number(t[1], lineNo));
                    break;
                case "call": {
                    // the script's own functions come before the natives of the same name
                    int idx = order.indexOf(funcs.get(t[1]));
                    Native n = natives.get(t[1]);
                    if (idx < 0 && n != null) {
                        o.writeByte(39); o.writeShort(n.id); o.writeByte(n.argc); o.writeByte(n.keep ? 1 : 0);
                        break;
                    }
                    if (idx < 0) throw error(lineNo, "no native or function " + t[1]);
                    if (idx < ENTRIES.length) throw error(lineNo, "an entry cannot be called: " + t[1]);
                    o.writeByte(36); o.writeByte(funcs.get(t[1]).args); o.writeShort(idx);
                    break;
                }
                default:
                    Integer code = OPS.get(op);
                    if (code == null) throw error(lineNo, "unknown instruction " + op);
                    o.writeByte(code);
                }
            }
        }
        return bo.toByteArray();
    }

    void pushInt(DataOutputStream o, int v) throws IOException {
        if (v >= -128 && v < 128) { o.writeByte(53); o.writeByte(v); }
        else if (v >= -32768 && v < 32768) { o.writeByte(52); o.writeShort(v); }
        else { o.writeByte(51); o.writeInt(v); }
    }

    int number(String s, int lineNo) {
        Integer c = consts.get(s);
        if (c != null) return c;
        try {
            return Integer.decode(s);
        } catch (NumberFormatException e) {
            throw error(lineNo, "not a number or const: " + s);
        }
    }

    /** Globals are plain indexes; arguments and locals have bit 31 set, relative to the frame. */
    int ref(Func fn, String name, int lineNo) {
        int i = fn.vars.indexOf(name);
        if (i >= 0) return 0x80000000 | i;
        i = globals.indexOf(name);
        if (i >= 0) return i;
        throw error(lineNo, "no variable " + name);
    }
}
