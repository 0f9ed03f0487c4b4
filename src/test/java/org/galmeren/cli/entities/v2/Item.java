package org.galmeren.cli.entities.v2;

import org.springframework.data.annotation.Id;

/** v1 with note dropped and price added. */
public record Item(@Id Long id, String name, Integer price) {
}
