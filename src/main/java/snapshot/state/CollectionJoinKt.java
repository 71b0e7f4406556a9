package snapshot.state;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * All helpers read the list by index, so non-random-access lists make them quadratic.
 */
public abstract class CollectionJoinKt {
    /**
     * Appends the string from all the elements separated using {@code separator} and using the given {@code prefix} and {@code postfix} if supplied.
     *
     * If the collection could be huge, you can specify a non-negative value of {@code limit}, in which case only the first {@code limit} elements will be appended, followed by the {@code truncated} string.
     */
    private static final Appendable joinTo(List list, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform) {
        try {
            int count = 0;
            buffer.append(prefix);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Object element = list.get(i);

                // count rises before the separator is written, so a separator also precedes the
                // cut-off point. For example, [a, b, c] with limit 2 gives "a, b, ...".
                count++;
                if (count > 1) {
                    buffer.append(separator);
                }
                // A negative limit means no limit. Limit 0 on a non-empty list gives prefix,
                // truncated and postfix. An empty list always gives just prefix and postfix.
                if (limit < 0 || count <= limit) {
                    appendElement(buffer, element, transform);
                } else {
                    break;
                }
            }
            if (limit >= 0 && count > limit) {
                buffer.append(truncated);
            }
            buffer.append(postfix);
            return buffer;
        } catch (Throwable thrown) {
            // Any throwable, including an IOException from the Appendable, propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a string from all the elements separated using {@code separator} and using the given {@code prefix} and {@code postfix} if supplied.
     *
     * If the collection could be huge, you can specify a non-negative value of {@code limit}, in which case only the first {@code limit} elements will be appended, followed by the {@code truncated} string.
     */
    public static final String joinToString(List list, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform) {

        // The cast holds because joinTo returns the same buffer it received.
        return ((StringBuilder) joinTo(list,
                new StringBuilder(),
                separator,
                prefix,
                postfix,
                limit,
                truncated,
                transform)).toString();

    }

    /**
     * Each mask bit restores a default: 1 separator ", ", 2 prefix "", 4 postfix "", 8 no limit,
     * 16 truncated "...", 32 no transform. Mask 63 uses all defaults. marker is ignored.
     */
    public static String joinToStringDefault(List list, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return joinToString(list, separator, prefix, postfix, limit, truncated, transform);
    }

    /**
     * Returns a set containing all elements of the original list without duplicates.
     */
    public static final Set toSet(List list) {

        // Duplicates collapse by equals and hashCode. The list order is not kept.
        HashSet destination = new HashSet(list.size());
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object element = list.get(i);
            destination.add(element);
        }
        return destination;

    }

    /**
     * Appends the string representation of the specified element to this {@link Appendable}.
     */
    private static final void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        if (transform != null) {
            // The transform result is cast to CharSequence, so any other result type throws
            // ClassCastException.
            appendable.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            // Appendable.append(null) writes the four characters "null".
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append(((Character) element).charValue());
        } else {
            appendable.append(element.toString());
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so checked exceptions escape undeclared. The return type lets
        // callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
