/*
 * An entity with a many-to-one link to the abstract root Animal.
 */
package org.galmeren.model.entities.union;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Kennel {
    @Id
    Long id;

    @ManyToOne
    Animal animal;
}
