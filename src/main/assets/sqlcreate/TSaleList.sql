CREATE TABLE TSaleList (id TEXT PRIMARY KEY, title TEXT, ability TEXT, adress TEXT, status INTEGER, price INTEGER, startTime INTEGER, enrolled INTEGER, coverPicFileId TEXT, updateTime INTEGER)
