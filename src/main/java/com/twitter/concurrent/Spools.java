package com.twitter.concurrent;

import com.twitter.util.Future;

import java.util.Collection;
import java.util.Collections;

import scala.collection.immutable.List;

/**
 * Java API for [[com.twitter.concurrent.Spool]].
 *
 * Convenience for the Java user who otherwise would need to deal with
 * scala.collection.immutable.List.
 */
public final class Spools {
  private Spools() { }

  // fully parametrized empty spool
  @SuppressWarnings("unchecked")
  public static final Spool<?> EMPTY = Spool$.MODULE$.empty();

  /**
   * Creates a new Spool with the contents of the input java.util.Collection
   */
  public static <T> Spool<T> newSpool(Collection<T> c) {
    // Prepending reverses the input: [a, b, c] becomes c::b::a.
    List<T> scalaSeq = List.empty();
    for (T item : c) {
      scalaSeq = scalaSeq.$colon$colon(item);
    }

    // The shared empty spool is cast to the caller's element type, which is fine because it holds
    // no elements.
    Spool<T> spool = (Spool<T>) EMPTY;
    // Consing from that reversed head outward restores the order: c, then b->c, then a->b->c.
    while (!scalaSeq.isEmpty()) {
      spool = new Spool.Cons<>(scalaSeq.head(), Future.value(spool));
      scalaSeq = (List<T>) scalaSeq.tail();
    }
    return spool;
  }

  /**
   * Returns a new empty Spool
   */
  public static <T> Spool<T> newEmptySpool() {
    return newSpool(Collections.emptyList());
  }
}
