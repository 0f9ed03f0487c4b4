/*
 * A Micronaut Data record entity with a generated Long id and a name column of at most 50
 * characters.
 */
package org.galmeren.model.entities.micronaut;

import io.micronaut.data.annotation.GeneratedValue;
import io.micronaut.data.annotation.Id;
import io.micronaut.data.annotation.MappedEntity;
import jakarta.persistence.Column;

@MappedEntity
public record Owner(@Id @GeneratedValue Long id, @Column(length = 50) String name) {
}
