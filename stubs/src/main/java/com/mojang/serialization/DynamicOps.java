// Stand-in for DataFixerUpper's DynamicOps (not available here): the format a codec reads and writes.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    T emptyMap();

    /** A list holding the values in order. */
    T createList(Stream<T> values);

    /** The elements of a list; an error when the input isn't one. */
    DataResult<Stream<T>> getStream(T input);

    /** A copy of the map with the key set; an error when the map isn't one. */
    DataResult<T> mergeToMap(T map, String key, T value);

    /** The value under the key, or null when the map lacks it; an error when the input isn't a map. */
    DataResult<T> getMapValue(T map, String key);

    /** The entries of a map, keys as values of this format; an error when the input isn't a map. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Rewrites a value of this format into another one. */
    <U> U convertTo(DynamicOps<U> out, T input);

    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(Stream::toList);
    }
}
