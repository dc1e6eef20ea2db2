CREATE TABLE THuiguList (id TEXT PRIMARY KEY, actyId TEXT, title TEXT, ability TEXT, adress TEXT, startTime INTEGER, enrolled INTEGER, reviewPicFileIds TEXT, comments TEXT, updateTime INTEGER)
