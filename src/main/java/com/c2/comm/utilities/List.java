package com.c2.comm.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * An ArrayList with the predicate helpers the app uses (each, filter, find, first, map...).
 */
public class List<T> extends ArrayList<T> {

    public interface GenericFunction<T> {
        void call(T item);
    }

    public interface Predicate<T> {
        boolean test(T item);
    }

    public interface Function<T, R> {
        R apply(T item);
    }

    public List() {
        super();
    }

    public List(Collection<? extends T> items) {
        super(items);
    }

    public void each(GenericFunction<T> function) {
        for (T item : new ArrayList<>(this)) {
            function.call(item);
        }
    }

    public List<T> filter(Predicate<T> predicate) {
        List<T> result = new List<>();
        for (T item : this) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The first element that matches, or null. */
    public T find(Predicate<T> predicate) {
        for (T item : this) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** The first element, or null when empty. */
    public T first() {
        return isEmpty() ? null : get(0);
    }

    public T first(Predicate<T> predicate) {
        return find(predicate);
    }

    /** The index of the first element that matches, or null. */
    public Integer firstIndex(Predicate<T> predicate) {
        for (int i = 0; i < size(); i++) {
            if (predicate.test(get(i))) {
                return i;
            }
        }
        return null;
    }

    public int count() {
        return size();
    }

    public int count(Predicate<T> predicate) {
        int count = 0;
        for (T item : this) {
            if (predicate.test(item)) {
                count++;
            }
        }
        return count;
    }

    public boolean contains(Predicate<T> predicate) {
        return firstIndex(predicate) != null;
    }

    public <R> List<R> map(Function<T, R> function) {
        List<R> result = new List<>();
        for (T item : this) {
            result.add(function.apply(item));
        }
        return result;
    }

    /** Removes later copies of equal elements, keeping the first of each. */
    public List<T> removeDuplicates() {
        List<T> seen = new List<>();
        Iterator<T> it = iterator();
        while (it.hasNext()) {
            T item = it.next();
            if (seen.contains(item)) {
                it.remove();
            } else {
                seen.add(item);
            }
        }
        return this;
    }

    /** True when both lists hold equal elements in the same order. */
    public boolean elementsEqual(java.util.List<T> other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(get(i), other.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean removeAll(Predicate<T> predicate) {
        boolean removed = false;
        Iterator<T> it = iterator();
        while (it.hasNext()) {
            if (predicate.test(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** The largest element (elements must be Comparable), or null when empty. */
    @SuppressWarnings("unchecked")
    public T max() {
        T best = null;
        for (T item : this) {
            if (item != null && (best == null || ((Comparable<T>) item).compareTo(best) > 0)) {
                best = item;
            }
        }
        return best;
    }

    /** The smallest element (elements must be Comparable), or null when empty. */
    @SuppressWarnings("unchecked")
    public T min() {
        T best = null;
        for (T item : this) {
            if (item != null && (best == null || ((Comparable<T>) item).compareTo(best) < 0)) {
                best = item;
            }
        }
        return best;
    }

    /** The first n elements (all of them when there are fewer). */
    public List<T> prefix(int n) {
        return new List<>(subList(0, Math.min(Math.max(n, 0), size())));
    }
}
