CREATE TABLE price (id integer);
CREATE TABLE galmeren_backup_2_item (id integer);
