CREATE TABLE item (id integer PRIMARY KEY, name varchar(${name_length}));
INSERT INTO item (id, name) VALUES (1, 'one');
