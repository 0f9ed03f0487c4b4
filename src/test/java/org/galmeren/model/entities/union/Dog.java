/*
 * A concrete entity under Animal's table-per-class root, adding a name.
 */
package org.galmeren.model.entities.union;

import javax.persistence.Entity;

@Entity
public class Dog extends Animal {
    String name;
}
