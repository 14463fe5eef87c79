/*
 * Builds a stateful predicate that passes only the first element for each extracted key. It uses
 * putIfAbsent on a concurrent map, so use from parallel streams stays consistent.
 */
package za.co.lannelor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.function.Function;
import java8.util.function.Predicate;

public abstract class CollectionUtil {

    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return telement -> seen.putIfAbsent(keyExtractor.apply(telement), Boolean.TRUE) == null;
    }
}
