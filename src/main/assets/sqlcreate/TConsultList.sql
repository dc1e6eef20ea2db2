CREATE TABLE TConsultList (id TEXT PRIMARY KEY, actId TEXT, nickname TEXT, nickPicId TEXT, content TEXT, consultTime INTEGER, updateTime INTEGER, reply TEXT, replyTime INTEGER)
