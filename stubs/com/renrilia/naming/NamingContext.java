package com.renrilia.naming;

import java.util.List;

/**
 * Stand-in for the host framework: a context that holds named objects.
 * @param <T> the type of the objects
 */
public interface NamingContext<T> {

    /**
     * Adds the objects held here to the list and returns it.
     */
    List<T> list(List<T> list);
}
