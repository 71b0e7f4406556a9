package geocoding;

/**
 * Result of a reverse-geocoding lookup: the address found, or the error text.
 */
public interface AddressFetchListener {
    void onAddressFetched(String address);

    void onError(String error);
}
