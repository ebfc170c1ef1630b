// Stand-in for the host platform: parses a DataSet where() expression into a row test.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Grammar: or := and ("or" and)*; and := atom ("and" atom)*; atom := "(" or ")" | col "is" ["not"] "null"
 * | col "in" "(" lit ("," lit)* ")" | col "like" 'pattern' | col op lit, with op one of = != <> > >= < <=
 * and lit a number or a quoted text ('' inside quotes is one quote). A null cell fails every comparison.
 */
final class Where {

    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=");

    private final String src;
    private final RowMeta meta;
    private final List<Object> toks = new ArrayList<>();
    private int p;

    private static final class Lit {
        final Object v;
        final String text;

        Lit(Object v, String text) {
            this.v = v;
            this.text = text;
        }
    }

    static Predicate<Object[]> parse(String src, RowMeta meta) {
        Where w = new Where(src, meta);
        Predicate<Object[]> e = w.or();
        if (w.p < w.toks.size()) {
            throw w.bad();
        }
        return e;
    }

    private Where(String s, RowMeta meta) {
        this.src = s;
        this.meta = meta;
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (++i >= n) {
                        throw bad();
                    }
                    if (s.charAt(i) != c) {
                        b.append(s.charAt(i));
                    } else if (i + 1 < n && s.charAt(i + 1) == c) {
                        b.append(s.charAt(++i));
                    } else {
                        break;
                    }
                }
                i++;
                toks.add(new Lit(b.toString(), b.toString()));
            } else if (word(c) || c == '-' && i + 1 < n && word(s.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && word(s.charAt(j))) {
                    j++;
                }
                String w = s.substring(i, j);
                i = j;
                try {
                    toks.add(new Lit(new BigDecimal(w), w));
                } catch (NumberFormatException e) {
                    toks.add(w);
                }
            } else {
                int l = i + 1 < n && OPS.contains(s.substring(i, i + 2)) ? 2 : 1;
                toks.add(s.substring(i, i + l));
                i += l;
            }
        }
    }

    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> e = and();
        while (kw("or")) {
            e = e.or(and());
        }
        return e;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> e = atom();
        while (kw("and")) {
            e = e.and(atom());
        }
        return e;
    }

    private Predicate<Object[]> atom() {
        if (kw("(")) {
            Predicate<Object[]> e = or();
            need(")");
            return e;
        }
        Object t = next();
        int c = meta.index(t instanceof Lit ? ((Lit) t).text : (String) t, true);
        if (kw("is")) {
            boolean not = kw("not");
            need("null");
            return r -> (r[c] == null) != not;
        }
        if (kw("in")) {
            need("(");
            List<Object> vs = new ArrayList<>();
            do {
                vs.add(lit());
            } while (kw(","));
            need(")");
            return r -> vs.stream().anyMatch(v -> test(r[c], "=", v));
        }
        if (kw("like")) {
            StringBuilder re = new StringBuilder();
            for (char ch : Row.str(lit()).toCharArray()) {
                re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
            Pattern pt = Pattern.compile(re.toString(), Pattern.DOTALL);
            return r -> r[c] != null && pt.matcher(Row.str(r[c])).matches();
        }
        Object op = next();
        if (!OPS.contains(op)) {
            throw bad();
        }
        Object v = lit();
        return r -> test(r[c], (String) op, v);
    }

    private static boolean test(Object a, String op, Object v) {
        if (a == null) {
            return false;
        }
        int c = Row.compare(a, v);
        switch (op) {
            case "=":
                return c == 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                return c != 0;
        }
    }

    private boolean kw(String k) {
        if (p < toks.size() && toks.get(p) instanceof String && k.equalsIgnoreCase((String) toks.get(p))) {
            p++;
            return true;
        }
        return false;
    }

    private void need(String k) {
        if (!kw(k)) {
            throw bad();
        }
    }

    private Object next() {
        if (p >= toks.size()) {
            throw bad();
        }
        return toks.get(p++);
    }

    private Object lit() {
        Object t = next();
        if (!(t instanceof Lit)) {
            throw bad();
        }
        return ((Lit) t).v;
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("Bad where expression: " + src);
    }
}
