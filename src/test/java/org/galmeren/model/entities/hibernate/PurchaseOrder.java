/*
 * An entity mapped to table orders rather than to its class name. Its id comes from sequence
 * order_seq with allocation size 20, and it has a required many-to-one Customer and a total of
 * precision 10, scale 2.
 */
package org.galmeren.model.entities.hibernate;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "orders")
public class PurchaseOrder {
    @Id
    @SequenceGenerator(name = "orders", sequenceName = "order_seq", allocationSize = 20)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "orders")
    Long id;

    @ManyToOne(optional = false)
    Customer customer;

    @Column(precision = 10, scale = 2)
    BigDecimal total;
}
