package values;

/**
 * The value an EntryRegistry.Entry holds for its type; the registry only stores and hands it on.
 */
public interface EntryValue {
}
