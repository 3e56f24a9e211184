package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet: a plain set, backed by {@link HashSet}
 * (the framework's android.util.ArraySet is final).
 */
public class ArraySet<E> extends HashSet<E> {
}
