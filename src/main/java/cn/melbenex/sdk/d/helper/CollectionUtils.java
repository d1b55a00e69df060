/*
 * Static helpers for collections, maps and Android Bundles that do not share any state. List
 * helpers cover ranges via subList views, first and last elements, adding absent items, merging
 * two lists sorted by the same comparator, and in-place removal by predicate. removeIf dispatches
 * on the concrete type. Map helpers cover factory methods, a null-tolerant default lookup and
 * visitor-style walking, and two to-string helpers format key:value pairs in iteration order.
 */
package cn.melbenex.sdk.d.helper;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL")
public class CollectionUtils {
    /**
     * arr and every element in it must be non-null because each element's equals is called; obj
     * may be null, which simply never matches.
     */
    public static <T> boolean contains(T[] arr, T obj) {
        boolean ok = false;
        for (T tar : arr) {
            if (tar.equals(obj)) {
                ok = true;
                break;
            }
        }
        return ok;
    }

    public static boolean isEmpty(Collection<?> container){
        return container == null || container.isEmpty();
    }

    /**
     * Unlike Arrays.asList, returns a new growable ArrayList; a null array yields an empty list.
     */
    public static <E> List<E> asList(E[] array) {
        ArrayList<E> ret = new ArrayList<>();
        if (array != null) {
            for (E e : array) {
                ret.add(e);
            }
        }
        return ret;
    }
    public static void removeRange(List<?> list, int fromIndex, int toIndex){
        // fromIndex is inclusive and toIndex exclusive; clearing the subList view removes those
        // elements from list itself, and bad indices throw IndexOutOfBoundsException.
        list.subList(fromIndex, toIndex).clear();
    }

    /**
     * Example: source [a,b,c,d] with range 1..3 appends b,c to target and leaves source [a,d].
     * Copying before clearing matters, because the view is empty once cleared.
     */
    public static <T> List<T> moveRange(List<T> source, int fromIndex, int toIndex, List<T> target){
        List<T> subList = source.subList(fromIndex, toIndex);
        target.addAll(subList);
        subList.clear();
        return target;
    }

    /**
     * 取collection的第一个元素。
     */
    public static <E> E getFirstElement(Collection<E> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        if (collection instanceof List) {
            return getFirst((List<E>) collection);
        }
        // For non-List collections, "first" is whatever the iterator yields first, which for a
        // HashSet has no defined order.
        return collection.iterator().next();
    }

    /**
     * 获取list的第一个元素
     * 
     */
    public static <E> E getFirst(List<E> list) {
        if(isEmpty(list)) {
            return null;
        }
        if (list instanceof LinkedList) {
            return ((LinkedList<E>) list).getFirst();
        }
        return list.get(0);
    }

    /** 
     * 获取list的最后一个元素
     * 
     */
    public static <E> E getLast(List<E> list) {
        // Unlike getFirst, a null list throws here instead of returning null.
        if (list.isEmpty()) {
            return null;
        }
        if (list instanceof LinkedList) {
            return ((LinkedList<E>) list).getLast();
        }
        return list.get(list.size() - 1);
    }

    /**
     * 往owner中添加items中owner还没有的元素，返回owner的大小
     * 
     */
    public static <T> int addAllAbsent(List<T> owner, List<T> items) {
        if (owner == null) {
            return 0;
        }
        if (isEmpty(items)) {
            return owner.size();
        }
        List<T> tempList = new ArrayList<T>(items.size());
        for (T item : items) {
            int index = owner.indexOf(item);
            if (index < 0) {
                tempList.add(item);
            }
        }
        owner.addAll(tempList);
        return owner.size();
    }

    /**
     *合并两个有序的List
     *    @param  sortedTarget    有序的目标List。实参必须是可变的ArrayList/LinkedList。
     *    @param  sortedSource    也是有序的。实参可以是immutable（例如sublist）
     *    @param  comp    将sortedSource中元素添加到sortedTarget中时使用的比较器
     */
    public static <T> void mergeSorted(List<T> sortedTarget, List<T> sortedSource, Comparator<T> comp) {
        if (sortedSource.isEmpty()) {
            return;
        }
        int targetIndex = 0;
        int targetEnd = sortedTarget.size();

        int sourceIndex = 0;
        int sourceEnd = sortedSource.size();

        // Merging into a separate buffer keeps indexes into sortedTarget stable; the target is
        // only rewritten after the loop.
        List<T> temp = new ArrayList<T>(targetEnd + sourceEnd);

        for (;;) {
            // Once one side is exhausted, the rest of the other side is already sorted and is
            // appended in one step.
            if (targetIndex == targetEnd) {
                temp.addAll(temp.size(), sortedSource.subList(sourceIndex, sourceEnd));
                break;
            }
            if (sourceIndex == sourceEnd) {
                temp.addAll(temp.size(), sortedTarget.subList(targetIndex, targetEnd));
                break;
            }
            T left = sortedTarget.get(targetIndex);
            T right = sortedSource.get(sourceIndex);
            int compareResult = comp.compare(left, right);
            if (compareResult < 0) {
                temp.add(left);
                ++targetIndex;
            } else if (compareResult > 0) {
                temp.add(right);
                ++sourceIndex;
            } else {
                temp.add(right);
                //移除重复项
                ++targetIndex;
                ++sourceIndex;
            }
        }
        sortedTarget.clear();
        sortedTarget.addAll(temp);
    }

    /**
     * 判定函数 
     */
    public interface Predicate<T> {
        /**
         * 测试obj是否满足某个条件
         * 
         */
        public boolean test(T obj);
    }

    /**
     * 移除符合条件的元素
     * @param    pred  移除判定函数
     * @return  被移除了几个元素
     */
    public static <T> int removeIfArrayList(ArrayList<T> container, Predicate<T> pred) {
        if (container == null || pred == null || container.isEmpty()) {
            return 0;
        }
        int keepCount = 0;
        ListIterator<T> first = container.listIterator();
        ListIterator<T> result = container.listIterator();
        while (first.hasNext()) {
            T cur = first.next();
            if (!pred.test(cur)) {
                result.next();
                result.set(cur);
                ++keepCount;
            }
        }
        int containerSize = container.size();
        if (keepCount != containerSize) {
            container.subList(keepCount, containerSize).clear();
        }
        return containerSize - keepCount;
    }

    /**
     * Uses Iterator.remove, which unlinks each node in constant time, so no compaction is needed
     * for a LinkedList.
     */
    public static <T> int removeIfLinkedList(LinkedList<T> container, Predicate<T> pred) {
        if (container == null || pred == null || container.isEmpty()) {
            return 0;
        }
        int removeCount = 0;
        for (Iterator<T> iter = container.iterator(); iter.hasNext();) {
            T obj = iter.next();
            if (pred.test(obj)) {
                ++removeCount;
                iter.remove();
            }
        }
        return removeCount;
    }

    /**
     * Only ArrayList (including subclasses) and LinkedList are handled; any other List type is
     * left unchanged and 0 is returned.
     */
    public static <T> int removeIf(List<T> container, Predicate<T> pred) {
        if (container instanceof ArrayList) {
            return removeIfArrayList((ArrayList<T>) container, pred);
        } else if (container instanceof LinkedList) {
            return removeIfLinkedList((LinkedList<T>) container, pred);
        } else {
            return 0;
        }
    }

    /**
     * A null return means either that nothing matched or that the matching element was itself
     * null; container must be non-null.
     */
    public static <T> T findFirst(List<T> container, Predicate<T> pred) {
        T ret = null;
        for (Iterator<T> iter = container.iterator(); iter.hasNext();) {
            T obj = iter.next();
            if (pred.test(obj)) {
                ret = obj;
                break;
            }
        }
        return ret;
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    /**
     * The wrapper synchronises single calls only; iterating its views still needs a synchronized
     * block on the returned map.
     */
    public static <K, V> Map<K, V> newSynchronizedHashMap() {
        return Collections.synchronizedMap(new HashMap<K, V>());
    }

    public static <K, V> Map<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }

    public static <K, V> Map<K, V> newSynchronizedLinkedHashMap() {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>());
    }

    /**
     * 如果map中找到key对应的value就返回，否则返回def
     * 
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V def) {
        V ret = map.get(key);
        return ret != null ? ret : def;
    }

    /**
     * 返回一个key为weak类型的set
     * 
     */
    public static <T> Set<T> newWeakHashSet() {
        // Elements drop out once nothing else strongly references them, so the size can shrink
        // without any call to remove.
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }

    public static <T> Set<T> newConcurrentHashSet() {
        // Backed by ConcurrentHashMap, so null elements are rejected and iteration does not throw
        // on concurrent changes.
        return Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
    }

    public static <K, V> boolean isEmpty(Map<K, V> map){
        return map == null || map.isEmpty();
    }
    /**
     * 遍历Map时对每一项的回调
     */
    public interface MapWalker {
        public void visit(Map<?, ?> map, Object key, Object value);
    }

    /**
     * Visits each entry in the map's iteration order; the walker must not structurally change a
     * map such as a HashMap while the walk is running.
     */
    public static <K, V> void walk(Map<K, V> map, MapWalker walker) {
        Set<Map.Entry<K, V>> entries = map.entrySet();
        for(Iterator<Map.Entry<K, V>> iter = entries.iterator(); iter.hasNext();) {
            Map.Entry<K, V> item = iter.next();
            walker.visit(map, item.getKey(), item.getValue());
        }
    }

    /**
     * 遍历Map时的回调，返回true时提前退出
     */
    public interface MapBreakWalker {
        public boolean visit(Map<?, ?> map, Object key, Object value);
    }

    /**
     * Same as walk, but stops right after the first visit that returns true.
     */
    public static <K, V> void walkUntilBreak(Map<K, V> map, MapBreakWalker walker) {
        Set<Map.Entry<K, V>> entries = map.entrySet();        
        for(Iterator<Map.Entry<K, V>> iter = entries.iterator(); iter.hasNext();) {
            Map.Entry<K, V> item = iter.next();            
            if (walker.visit(map, item.getKey(), item.getValue())) {
                break;
            }
        }
    }

    /**
     * A null bundle gives "" and an empty bundle gives "{}". Values are read with getString, so a
     * value that is not a String prints as null.
     */
    public static String bundleToString(Bundle bundle) {
        String ret = "";
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String key : keys) {
                if (!first) {
                    sb.append(", ");
                }
                String value = bundle.getString(key);
                sb.append(key);
                sb.append(":");
                sb.append(value);
                first = false;
            }
            sb.append("}");
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Unlike bundleToString, an empty map gives "" rather than "{}". Example: a map with a→1 and
     * b→2 gives "{a:1, b:2}", in the map's own order.
     */
    public static <K, V> String mapToString(Map<K, V> map) {
        String ret = "";
        if (map != null && !map.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Set<K> keys = map.keySet();            
            boolean first = true;
            sb.append("{");
            for (K key : keys) {
                if (!first) {
                    sb.append(", ");
                }
                V value = map.get(key);
                sb.append(key);
                sb.append(":");
                sb.append(value);
                first = false;
            }
            sb.append("}");
            ret = sb.toString();
        }
        return ret;
    }
}
