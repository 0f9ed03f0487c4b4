/*
 * Declares nullability and length in two ways: fullName through @Column (not null, unique, length
 * 80) and email only through Bean Validation's @NotNull and @Size(max 40).
 */
package org.galmeren.model.entities.hibernate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/** Hibernate 4 entities, also usable on HSQLDB for validation (see ModelExtractorTest). */
@Entity
public class Customer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @Column(nullable = false, unique = true, length = 80)
    String fullName;

    @NotNull
    @Size(max = 40)
    String email;
}
