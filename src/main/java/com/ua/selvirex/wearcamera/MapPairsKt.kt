package com.ua.selvirex.wearcamera

/**
 * Помещает все пары из заданной коллекции в destination и возвращает его
 */
public inline fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMapTo(
    destination: M,
): M {
    for (element in this) {
        destination.put(element.first, element.second)
    }
    return destination
}
