package org.galmeren.model.entities.micronaut.odd;

import io.micronaut.data.annotation.Id;
import io.micronaut.data.annotation.MappedEntity;

/** An id of a type Galmeren writes no column for. */
@MappedEntity
public record Odd(@Id Object id, String name) {
}
