CREATE TABLE TMineConsultList (id TEXT PRIMARY KEY, actId TEXT, actTitle TEXT, content TEXT, consultTime INTEGER, updateTime INTEGER, reply TEXT, replyTime INTEGER)
