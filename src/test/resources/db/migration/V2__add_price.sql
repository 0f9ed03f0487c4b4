ALTER TABLE item ADD COLUMN price integer;
