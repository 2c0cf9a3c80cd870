-- The empty personal database: sqlite3 personal.jpg < personal.sql
-- Its sequence makes the first law a user adds get ID 10000.
CREATE TABLE law (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, info TEXT, file TEXT,
	articlecount TEXT, number TEXT, numbertosort TEXT, filename TEXT);
INSERT INTO sqlite_sequence (name, seq) VALUES ('law', 9999);
