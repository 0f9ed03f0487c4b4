/*
 * An entity whose id comes from sequence book_seq through generator books with allocation size 10.
 * It also has a plain title and a many-to-one Author.
 */
package org.galmeren.model.entities.eclipselink;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

@Entity
public class Book {
    @Id
    @SequenceGenerator(name = "books", sequenceName = "book_seq", allocationSize = 10)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "books")
    long id;

    String title;

    @ManyToOne
    Author author;
}
