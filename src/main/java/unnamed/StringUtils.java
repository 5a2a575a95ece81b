/*
 * Splits strings on a delimiter and rejoins the pieces with another separator.
 */
package unnamed;

import java.util.Vector;

// 字符串工具类
public class StringUtils {
    // 以指定分隔符连接字符串
    public static String join(final String text, final String delimiter, final String separator) {
        // Replaces each delimiter with the separator, e.g. join("a-b-c", "-", "+") gives "a+b+c".
        final Vector split = split(text, delimiter);  // 分割字符串
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < split.size(); ++i) {
            sb.append(split.elementAt(i));
            if (i != split.size() - 1) { // 如果不是最后一个元素，添加分隔符
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    // 使用分隔符分割字符串
    public static Vector split(final String text, final String delimiter) {
        // Each occurrence splits, and the remainder is always added, so the result has at least
        // one element and keeps empty pieces. E.g. split("a,,b,", ",") gives a, empty, b, empty.
        // The delimiter must be non-empty: indexOf of an empty string is 0, so rest would never
        // shrink.
        final Vector vector = new Vector();
        String rest = text;
        String part = "";
        // 当找到分隔符时
        while (rest.indexOf(delimiter) != -1) {
            part = rest.substring(0, rest.indexOf(delimiter));                  // 提取到分隔符之前的部分
            rest = rest.substring(rest.indexOf(delimiter) + delimiter.length()); // 移除已处理的部分
            vector.addElement(part);                                            // 添加到结果向量
            part = "";                                                          // 重置临时变量
        }
        vector.addElement(rest);                                                    // 添加最后一部分
        return vector;
    }
}
