/*
 * An entity whose id is drawn through the table strategy from generator table ticket_ids, with a
 * required subject of at most 60 characters.
 */
package org.galmeren.model.entities.openjpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.TableGenerator;

@Entity
public class Ticket {
    @Id
    @TableGenerator(name = "tickets", table = "ticket_ids")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tickets")
    long id;

    @Column(length = 60, nullable = false)
    String subject;
}
