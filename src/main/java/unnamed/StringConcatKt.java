package unnamed;

/** String templates. */
public final class StringConcatKt {

    private StringConcatKt() {
    }

    public static String joinParts(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b, String c) {
        return joinParts(a, b, c);
    }

    public static String appendParts(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
