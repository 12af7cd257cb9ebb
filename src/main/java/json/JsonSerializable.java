package json;

/**
 * This interface should be implemented by JSON serializable objects.
 */
public interface JsonSerializable {

    /**
     * Converts the object to JSON.
     *
     * @return JSON text.
     */
    String toJsonString();
}
