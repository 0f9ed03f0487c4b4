/*
 * A Micronaut Data record entity with a generated id, a name, and a many-to-one relation to Owner.
 */
package org.galmeren.model.entities.micronaut;

import io.micronaut.data.annotation.GeneratedValue;
import io.micronaut.data.annotation.Id;
import io.micronaut.data.annotation.MappedEntity;
import io.micronaut.data.annotation.Relation;

@MappedEntity
public record Pet(@Id @GeneratedValue Long id, String name, @Relation(Relation.Kind.MANY_TO_ONE) Owner owner) {
}
