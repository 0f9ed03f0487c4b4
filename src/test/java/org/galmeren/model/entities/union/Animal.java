/*
 * An abstract entity root using TABLE_PER_CLASS inheritance, whose Long id is inherited by
 * subclasses such as Dog.
 */
package org.galmeren.model.entities.union;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/** A union root: Hibernate 4 makes no table for it and no foreign key to it. */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class Animal {
    @Id
    Long id;
}
