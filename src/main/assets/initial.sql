-- The law database: sqlite3 initial.jpg < initial.sql
CREATE TABLE cat (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);
CREATE TABLE law (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, info TEXT, file TEXT,
	articlecount TEXT, number TEXT, numbertosort TEXT, filename TEXT,
	FK_cat_ID INTEGER REFERENCES cat (ID));
INSERT INTO cat (ID, name) VALUES (1, 'Direito Constitucional');
INSERT INTO cat (ID, name) VALUES (2, 'Direito Civil');
INSERT INTO cat (ID, name) VALUES (3, 'Direito do Trabalho');
INSERT INTO law VALUES (1, 'Constituição Federal', 'Constituição da República, promulgada em 5 de outubro de 1988.',
	'http://www.vademecum-app.example/leis/constituicao.html', '3',
	'Constituição da República Federativa do Brasil de 1988', '1988', 'constituicao.html', 1);
INSERT INTO law VALUES (2, 'Código Civil', 'Institui o Código Civil.',
	'http://www.vademecum-app.example/leis/codigocivil.html', '3',
	'Lei nº 10.406, de 10 de janeiro de 2002', '10406', 'codigocivil.html', 2);
INSERT INTO law VALUES (3, 'Código de Defesa do Consumidor', 'Dispõe sobre a proteção do consumidor e dá outras providências.',
	'http://www.vademecum-app.example/leis/cdc.html', '3',
	'Lei nº 8.078, de 11 de setembro de 1990', '8078', 'cdc.html', 2);
INSERT INTO law VALUES (4, 'Consolidação das Leis do Trabalho', 'Aprova a Consolidação das Leis do Trabalho.',
	'http://www.vademecum-app.example/leis/clt.html', '3',
	'Decreto-Lei nº 5.452, de 1º de maio de 1943', '5452', 'clt.html', 3);
INSERT INTO law VALUES (5, NULL, 'Dispõe sobre os Juizados Especiais Cíveis e Criminais.',
	'http://www.vademecum-app.example/leis/lei9099.html', '3',
	'Lei nº 9.099, de 26 de setembro de 1995', '9099', 'lei9099.html', 2);
