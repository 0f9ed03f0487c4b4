/*
 * A Spring Data record with an @Id and a set of nested Item records.
 */
package org.galmeren.model.entities.spring;

import java.util.Set;

import org.springframework.data.annotation.Id;

public record Shop(@Id Long id, String name, Set<Item> items) {

    public record Item(String sku, int quantity) {
    }
}
