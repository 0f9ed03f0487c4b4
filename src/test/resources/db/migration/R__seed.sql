DELETE FROM item WHERE id = 0;
INSERT INTO item (id, name) VALUES (0, 'seed');
