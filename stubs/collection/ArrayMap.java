// The map that the code imports as collection.ArrayMap: androidx.collection's ArrayMap.
package collection;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {}
