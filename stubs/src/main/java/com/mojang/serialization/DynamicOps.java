// Stand-in for DataFixerUpper's DynamicOps (not available here): the format a codec reads and writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    T createInt(int value);

    T createFloat(float value);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    T emptyMap();

    /** A copy of the map with the key set; an error when the map isn't one. */
    DataResult<T> mergeToMap(T map, String key, T value);

    /** The value under the key, or null when the map lacks it; an error when the input isn't a map. */
    DataResult<T> getMapValue(T map, String key);
}
